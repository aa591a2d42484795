/*
 * Builds fixed binary command frames for a GNSS receiver and passes each one to the forwarding
 * callback as a hex text line. A rate change patches two bytes of a template frame. The RTCM on
 * and off requests each send a set of prebuilt frames, one callback call per frame. encodeSentence
 * is the only encoder: it writes every byte as hex and appends a two-byte running checksum over
 * all bytes after the first two. No state is kept between calls, and closeRTCM ends by resetting
 * the rate while openRTCM sets the rate before enabling messages.
 */
package com.lanlanix.device

import android.location.Location
import com.lanlanix.device.device.DeviceInterval

internal class UbxConfigurator(private val callback: NmeaChannelForwarder) :
    GnssReceiver {

    override fun setInterval(interval: DeviceInterval) {
        sendMeasurementRate(interval.getValue())
    }

    /**
     * 配置上报频率: 200ms: 5HZ, 100ms: 10HZ
     */
    fun sendMeasurementRate(rate: Int) {
        // Template frame in which only indices 14 and 15 change; all other bytes are sent exactly
        // as written.
        val buffer = intArrayOf(0xb5, 0x62, 6, 0x8a, 10, 0, 0, 1, 0, 0, 1, 0, 0x21, 0x30, 0, 0)
        // The rate is stored low byte first. For 200, index 14 becomes 0xc8 and index 15 becomes
        // 0; for 1000, they become 0xe8 and 0x03. Only two bytes hold the rate, so the expected
        // range is 0 to 65535.
        buffer[14] = (rate and 0xff)
        buffer[15] = (rate shr 8)
        callback(buffer.encodeSentence())
    }

    override fun closeRTCM() {
        // 关闭1074信息
        val muteGps1074Payload =
            intArrayOf(0xb5, 0x62, 0x6, 0x8a, 0x9, 0x0, 0x0, 0x1, 0x0, 0x0, 0x5f, 0x3, 0x91, 0x20, 0x0)

        // 关闭1087信息
        val muteGlonass1087Payload =
            intArrayOf(0xb5, 0x62, 0x6, 0x8a, 0x9, 0x0, 0x0, 0x1, 0x0, 0x0, 0xd2, 0x2, 0x91, 0x20, 0x0)

        // 关闭1084信息
        val muteGlonass1084Payload =
            intArrayOf(0xb5, 0x62, 0x6, 0x8a, 0x9, 0x0, 0x0, 0x1, 0x0, 0x0, 0x64, 0x3, 0x91, 0x20, 0x0)

        // 关闭1094信息
        val muteGalileo1094Payload =
            intArrayOf(0xb5, 0x62, 0x6, 0x8a, 0x9, 0x0, 0x0, 0x1, 0x0, 0x0, 0x69, 0x3, 0x91, 0x20, 0x0)
        // 关闭1124信息
        val muteBeiDou1124Payload =
            intArrayOf(0xb5, 0x62, 0x6, 0x8a, 0x9, 0x0, 0x0, 0x1, 0x0, 0x0, 0x6e, 0x3, 0x91, 0x20, 0x0)

        // 关闭1230信息
        val muteGlonass1230Payload =
            intArrayOf(0xb5, 0x62, 0x06, 0x8a, 0x9, 0x0, 0x0, 0x1, 0x0, 0x0, 0x48, 0x0, 0x91, 0x20, 0x0)

        // 关闭1097信息
        val muteGalileo1097Payload =
            intArrayOf(0xb5, 0x62, 0x06, 0x8a, 0x9, 0x0, 0x0, 0x1, 0x0, 0x0, 0x32, 0x2, 0x91, 0x20, 0x0)

        val openGps1077Payload =
            intArrayOf(0xb5, 0x62, 0x06, 0x8a, 0x9, 0x0, 0x0, 0x1, 0x0, 0x0, 0xa4, 0x0, 0x11, 0x20, 0x0)

        // Every frame goes out in its own callback call, so the receiver gets them one at a time
        // in this order.
        muteGalileo1097Payload.let { callback(it.encodeSentence()) }
        openGps1077Payload.let { callback(it.encodeSentence()) }
        muteGps1074Payload.let { callback(it.encodeSentence()) }
        muteGlonass1084Payload.let { callback(it.encodeSentence()) }
        muteGlonass1087Payload.let { callback(it.encodeSentence()) }
        muteGalileo1094Payload.let { callback(it.encodeSentence()) }
        muteBeiDou1124Payload.let { callback(it.encodeSentence()) }
        muteGlonass1230Payload.let { callback(it.encodeSentence()) }

        // The rate is reset last, through sendMeasurementRate, so the receiver ends at HZ_5
        // whatever rate openRTCM set before.
        setInterval(DeviceInterval.HZ_5)
    }


    override fun openRTCM(type: Array<RTCM>, interval: RTCMInterval) {
        // The rate frame is sent at once, before any of the message frames below is encoded.
        sendMeasurementRate(interval.value)

        // Message frames are collected here and sent only after all of them are encoded, in
        // insertion order.
        val frame = mutableListOf<String>()

        // 开启1074信息
        val openGps1074Payload =
            intArrayOf(0xb5, 0x62, 0x6, 0x8a, 0x9, 0x0, 0x0, 0x1, 0x0, 0x0, 0x5f, 0x3, 0x91, 0x20, 0x1)
        val openGlonass1087Payload =
            intArrayOf(0xb5, 0x62, 0x6, 0x8a, 0x9, 0x0, 0x0, 0x1, 0x0, 0x0, 0xd2, 0x2, 0x91, 0x20, 0x1)
        // 开启1097信息
        val openGalileo1097Payload =
            intArrayOf(0xb5, 0x62, 0x06, 0x8a, 0x9, 0x0, 0x0, 0x1, 0x0, 0x0, 0x32, 0x2, 0x91, 0x20, 0x2)
        val openGlonass1084Payload =
            intArrayOf(0xb5, 0x62, 0x6, 0x8a, 0x9, 0x0, 0x0, 0x1, 0x0, 0x0, 0x64, 0x3, 0x91, 0x20, 0x1)
        // 开启1094信息
        val openGalileo1094Payload =
            intArrayOf(0xb5, 0x62, 0x6, 0x8a, 0x9, 0x0, 0x0, 0x1, 0x0, 0x0, 0x69, 0x3, 0x91, 0x20, 0x1)
        // 开启1124信息
        val openBeiDou1124Payload =
            intArrayOf(0xb5, 0x62, 0x6, 0x8a, 0x9, 0x0, 0x0, 0x1, 0x0, 0x0, 0x6e, 0x3, 0x91, 0x20, 0x1)
        // 开启1230信息
        val openGlonass1230Payload =
            intArrayOf(
                0xb5,
                0x62,
                0x6,
                0x8a,
                0x9,
                0x0,
                0x0,
                0x1,
                0x0,
                0x0,
                0x48,
                0x0,
                0x91,
                0x20,
                0x5
            )

        // 开启1077信息
        val openGps1077Payload =
            intArrayOf(0xb5, 0x62, 0x06, 0x8a, 0x9, 0x0, 0x0, 0x1, 0x0, 0x0, 0xa4, 0x0, 0x11, 0x20, 0xf)

        frame.add(
            openGps1077Payload.encodeSentence()
        )

        // Adds one frame per entry in type, in the caller's order. Duplicate entries send the same
        // frame twice, and an empty array adds nothing, which leaves only the three fixed frames.
        // The when has no else branch, so any new RTCM value needs a branch here before this
        // compiles.
        type.forEach {
            frame.add(
                when (it) {
                    RTCM.RTCM1074 -> openGps1074Payload
                    RTCM.RTCM1087 -> openGlonass1087Payload
                    RTCM.RTCM1084 -> openGlonass1084Payload
                    RTCM.RTCM1094 -> openGalileo1094Payload
                    RTCM.RTCM1124 -> openBeiDou1124Payload
                }.encodeSentence()
            )
        }

        // This frame and the next are added whatever type holds, after the selected frames.
        frame.add(
            openGalileo1097Payload.encodeSentence()
        )

        frame.add(
            openGlonass1230Payload.encodeSentence()
        )

        frame.forEach {
            callback(it)
        }
    }

    override fun onLocationUpdate(location: Location?, listener: LocationByteCallback) {}

    override fun setNMEAEnable(type: NMEA, enable: Boolean) {}

    companion object {

        /**
         * 编码为 "$D," 开头的十六进制字符串, 末尾附加校验和与换行
         */
        fun IntArray.encodeSentence(): String {
            // The running sums are never reduced to one byte, but only the low byte of each is
            // written out, which gives the same result as summing modulo 256.
            var cka = 0
            var ckb = 0

            val buffer = StringBuilder("\$D,")

            // Setting the top 24 bits makes toHexString always return eight characters, so
            // substring(6) keeps exactly the low byte as two lowercase hex digits: 6 becomes
            // ffffff06 and then 06.
            this.forEachIndexed { index, item ->
                buffer.append(Integer.toHexString(item or 0xFFFFFF00.toInt()).substring(6))
                // The first two bytes are written out but left out of the checksum. Example:
                // [0xb5, 0x62, 1, 2] gives cka 1 and ckb 1, then cka 3 and ckb 4, which produces
                // "$D,b56201020304" followed by a newline.
                if (index > 1) {
                    cka += item
                    ckb += cka
                }
            }

            buffer.append(Integer.toHexString(cka or 0xFFFFFF00.toInt()).substring(6))
            buffer.append(Integer.toHexString(ckb or 0xFFFFFF00.toInt()).substring(6))

            buffer.append("\n")

            return buffer.toString()
        }
    }

}

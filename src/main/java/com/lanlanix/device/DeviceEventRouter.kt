/*
 * Turns receiver events into state on the shared ReceiverBase and into listener callbacks. Most
 * user-facing callbacks are posted to the Main dispatcher in a fresh coroutine scope, while RTCM,
 * SFR and IMU callbacks run on the calling thread. Battery and IMU readings are kept on the device
 * so that later location events can carry them. A device-info event sets up the protocol, asks for
 * assist data when a location was given, and starts a package request on IO. Raw data is pushed
 * into the device's send channel.
 */
package com.lanlanix.device

import android.location.Location
import android.util.Base64
import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.bean.DeviceNtripAccount
import com.lanlanix.device.bean.SatelliteInfo
import com.lanlanix.device.bean.WLocation
import com.lanlanix.device.listener.DeviceListener
import com.lanlanix.device.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch

class DeviceEventRouter(val device: ReceiverBase, val location: Location?) : DeviceListener {

    override fun onDeviceInfoReceive(deviceInfo: DeviceInfo) {
        // Stored first, so initProtocol and the queued tasks see the new device. protocol is
        // read only after initProtocol has run.
        device.mDeviceInfo = deviceInfo
        CoroutineScope(Dispatchers.Main).launch { DeviceInfoChangeTask(device, deviceInfo).run() }
        device.initProtocol()
        device.protocol?.let { receiver ->
            location?.let {
                // Assist bytes returned by the server are fed back into the device through
                // onRawData.
                receiver.onLocationUpdate(it) { device.onRawData(it) }
            }
        }
        CoroutineScope(Dispatchers.IO).launch {
            // The request runs on the IO dispatcher, so the coordinate-system lookup also happens
            // off the main thread.
            NewPackageRequest(deviceInfo.deviceID, deviceInfo.serialNumber, device, device.getCoordinateSystem())
        }
    }

    override fun onLocationReceive(location: WLocation) {
        // This is the last battery percentage, already clamped to at least 1 by onBatteryInfoReceive.
        location.power = device.batteryPercent
        // Reads the last array stored by onIMUReceive. Indices 0 to 2 fill acceleration, with the
        // Y axis negated, and indices 3 to 5 fill angular rate, so at least six values are needed.
        location.accXYZ[0] = device.imuValues[0]
        location.accXYZ[1] = -device.imuValues[1]
        location.accXYZ[2] = device.imuValues[2]
        location.palXYZ[0] = device.imuValues[3]
        location.palXYZ[1] = device.imuValues[4]
        location.palXYZ[2] = device.imuValues[5]
        // The location is fully filled in before it is posted, so the task sees power and IMU
        // values.
        CoroutineScope(Dispatchers.Main).launch { WLocationNotifyTask(device, location).run() }
    }

    override fun onSatelliteReceive(satelliteList: List<IntArray>) {
        // 解析GNSS卫星数据
        if (device.satelliteListener != null) {
            val satellites = mutableListOf<SatelliteInfo>()
            for (satellite in satelliteList) {
                // Expected layout is [system, n, used flag, elevation, azimuth, field 5, n
                // per-signal values, n signal codes]. For example, n=2 needs size 10; arrays of
                // any other size are skipped silently.
                if (satellite.size == satellite[1] * 2 + 6) {
                    // 解析卫星基础信息
                    val type = when (satellite[0]) {
                        0 -> "G"      // GPS
                        1 -> "R"      // GLONASS
                        2 -> "E"      // Galileo
                        3 -> "J"      // QZSS
                        4 -> "C"      // BDS
                        else -> ""
                    }
                    val isUsedInPositioning = satellite[2] > 0
                    val elevation = satellite[3]
                    val azimuth = satellite[4]
                    // 解析信号数据
                    val bandMap = mutableMapOf<String, Int>()
                    // For each of the n signals, the code at index i+6+n picks the band name and
                    // the value at index i+6 is the reading. Codes the system does not know are
                    // grouped under UNKNOW.
                    for (i in 0..<satellite[1]) {
                        val bandName = when (satellite[0]) {
                            0 -> {  // GPS
                                when (satellite[i + 6 + satellite[1]]) {
                                    1, 2, 3 -> "L1"
                                    4, 5, 6 -> "L2"
                                    7, 8 -> "L5"
                                    else -> "UNKNOW"
                                }
                            }
                            1 -> {  // GLONASS
                                when (satellite[i + 6 + satellite[1]]) {
                                    1, 2 -> "L1"
                                    3, 4 -> "L2"
                                    else -> "UNKNOW"
                                }
                            }
                            2 -> {  // Galileo
                                when (satellite[i + 6 + satellite[1]]) {
                                    1, 2, 3 -> "E5"
                                    4, 5 -> "E6"
                                    6, 7 -> "E1"
                                    else -> "UNKNOW"
                                }
                            }
                            3 -> {  // QZSS
                                when (satellite[i + 6 + satellite[1]]) {
                                    1, 2, 3 -> "L1"
                                    4, 5, 6 -> "L2"
                                    7, 8 -> "L5"
                                    else -> "UNKNOW"
                                }
                            }
                            4 -> {  // BDS
                                when (satellite[i + 6 + satellite[1]]) {
                                    1, 2, 3 -> "B1"
                                    4, 5, 6, 7, 11, 12 -> "B2"
                                    8, 9, 10 -> "B3"
                                    else -> "UNKNOW"
                                }
                            }
                            else -> "UNKNOW"
                        }
                        // When several signals fall in one band, the largest value is kept. For
                        // example, GPS codes 1 and 3 with values 30 and 42 give L1=42.
                        bandMap[bandName] =
                            bandMap[bandName]?.coerceAtLeast(satellite[i + 6]) ?: satellite[i + 6]
                    }
                    satellites.add(
                        SatelliteInfo(
                            type,
                            isUsedInPositioning,
                            bandMap,
                            elevation,
                            azimuth,
                            satellite[5]
                        )
                    )
                }
            }
            // The list is posted even when it is empty. The listener is read again on Main, so one
            // cleared in between receives nothing.
            CoroutineScope(Dispatchers.Main).launch { device.satelliteListener?.onReceiveSatellite(satellites) }
        }
    }

    override fun onLaserStatusReceive(state: Boolean) {
        // The state is stored synchronously, before the notification is posted.
        device.laserOpen = state
        CoroutineScope(Dispatchers.Main).launch { LaserStateChangeTask(device, state).run() }
    }

    override fun onBatteryInfoReceive(percent: Int, isCharging: Boolean) {
        // Zero or negative percentages become 1. isCharging is not stored.
        device.batteryPercent = percent.coerceAtLeast(1)
    }

    override fun onRTCMReceive(byteArray: ByteArray) {
        // The type comes from the native parser, and the callback runs on the calling thread.
        val type = Jni.getRTCMType(byteArray)
        device.rtcmListener?.onRTCMReceiver(type, byteArray)
    }

    override fun onNMEAReceive(byteArray: ByteArray) {
        val nmea = String(byteArray)
        CoroutineScope(Dispatchers.Main).launch { device.nmeaListener?.onReceiveNMEA(nmea) }
        // Only GGA sentences that start with $ and have at least 50 characters reach diffImp;
        // every sentence still goes to the NMEA listener.
        if (nmea.startsWith("$") && nmea.contains("GGA") && nmea.length >= 50) {
            device.diffImp?.onMessage(nmea)
        }
    }

    override fun onSFRReceive(byteArray: ByteArray) {
        device.rtcmListener?.onSFRReceiver(byteArray)
    }

    override fun onIMUReceive(array: FloatArray) {
        device.imuCallback?.invoke(array)
        // The callback gets the array before it is stored. The reference itself is kept, so
        // onLocationReceive reads this same array.
        device.imuValues = array
    }

    override fun onIMUFixedUpdateReceive(
        timeArray: IntArray,
        accX: FloatArray,
        accY: FloatArray,
        accZ: FloatArray,
        gyroX: FloatArray,
        gyroY: FloatArray,
        gyroZ: FloatArray
    ) {
        // Timestamps are widened from Int to Long; the float arrays are passed on unchanged.
        device.imuFixedCallback?.invoke(
            timeArray.map { it.toLong() }.toLongArray(),
            accX,
            accY,
            accZ,
            gyroX,
            gyroY,
            gyroZ
        )
    }

    override fun onDataReceive(byteArray: ByteArray) {
        // trySendBlocking can block this thread until the channel accepts the data. With no
        // channel, the data is dropped.
        device.sendChannel?.trySendBlocking(byteArray)
    }

    override fun onAccountReceive(
        ip: String,
        port: Int,
        account: String,
        mountPoint: String,
        sourceType: Int
    ) {
        var user = ""
        var password = ""
        // Expects Base64 of "user:password", split at the first ':', so "u:p:x" gives password
        // "p:x". Both parts are required, so "u:" leaves both fields empty.
        if (account.isNotEmpty()) {
            val bytes = Base64.decode(account, Base64.NO_WRAP)
            String(bytes).split(":".toRegex(), 2).dropLastWhile { it.isEmpty() }
                .toTypedArray().apply {
                if (size == 2) {
                    user = this[0]
                    password = this[1]
                }
            }
        }
        // User and password stay empty when the account is empty or has no second part after the
        // colon.
        val ntripAccount = DeviceNtripAccount(ip, port, user, password, mountPoint, sourceType)
        CoroutineScope(Dispatchers.Main).launch { NtripAccountChangeTask(device, ntripAccount).run() }
    }

    override fun onNtripResponse(response: String) {
        // The response is only logged and does not change any device state.
        LogUtil.i("device Ntrip $response")
    }
}

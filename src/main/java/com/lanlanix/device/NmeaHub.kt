/*
 * Connects to a BLE device over GATT and turns its notified text into location updates, while also
 * sending text commands back through a second characteristic. connect() opens GATT with
 * gattCallback. A successful connection starts service discovery and publishes a fixed DeviceInfo.
 * Discovery enables notifications and launches two coroutines under job: one reads notifyChannel,
 * the other reads commandChannel. onCharacteristicChanged feeds notified text into notifyChannel;
 * the reader joins fragments into {...} frames, and parseLocation routes each frame to
 * rtcmListener, NmeaDispatchTask, diffImp or dispatchLocation. Both channels stay null until
 * discovery finishes, so data or commands that arrive earlier are silently ignored.
 */
package com.lanlanix.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.bean.WLocation
import com.lanlanix.device.util.DeviceType
import com.lanlanix.device.util.LogUtil
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch
import org.json.JSONObject

class NmeaHub(private val device: BluetoothDevice) : DeviceBase() {

    /**
     * Set by connect(); closed and cleared when the link reports disconnection.
     */
    private var gatt: BluetoothGatt? = null

    /**
     * Assigned only inside the discovery coroutine and cancelled and cleared by disconnect(), so
     * notifications outside that window go nowhere.
     */
    private var notifyChannel: Channel<String>? = null

    /**
     * Capacity 1. setLaserState waits for space with trySendBlocking, while handleData uses
     * trySend, which fails without waiting when a message is already queued.
     */
    internal var commandChannel: Channel<String>? = null

    init {
        mAddress = device.address
    }

    private val gattCallback = BleGattCallback()

    inner class BleGattCallback : BluetoothGattCallback() {

        private val CCCD_UUID = "00002902-0000-1000-8000-00805f9b34fb"
        private val NOTIFY_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb"
        private val NOTIFY_CHARACTERISTIC_UUID = "0000ffe4-0000-1000-8000-00805f9b34fb"

        private val WRITE_SERVICE_UUID = "0000ffe5-0000-1000-8000-00805f9b34fb"
        private val WRITE_CHARACTERISTIC_UUID = "0000ffe9-0000-1000-8000-00805f9b34fb"

        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            if (null == gatt) return
            when (newState) {
                BluetoothGatt.STATE_CONNECTED -> {
                    // Discovery is asynchronous; notification setup and the write loop only start
                    // once onServicesDiscovered reports success.
                    gatt.discoverServices()
                    notifyConnectionState(true)
                    val deviceInfo = DeviceInfo(
                        "WHand",
                        device.name,
                        "Lite RTK",
                        "Lite RTK",
                        device.name,
                        "",
                        ""
                    )
                    this@NmeaHub.mDeviceInfo = deviceInfo
                    CoroutineScope(Dispatchers.Main).launch {
                        DeviceInfoChangeTask(this@NmeaHub, deviceInfo).run()
                    }
                }

                // gatt is closed and cleared before disconnect() runs, so the gatt?.disconnect()
                // inside it does nothing on this path.
                BluetoothGatt.STATE_DISCONNECTED -> {
                    notifyConnectionState(false)
                    this@NmeaHub.gatt?.close()
                    this@NmeaHub.gatt = null
                    this@NmeaHub.disconnect()
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            // On any failed discovery status, no channels are created and the device stays
            // connected but silent.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //必须开启notify，才能接收蓝牙数据
                val notifyService = gatt!!.getService(UUID.fromString(NOTIFY_SERVICE_UUID))
                val notifyCharacteristic = notifyService
                    ?.getCharacteristic(UUID.fromString(NOTIFY_CHARACTERISTIC_UUID)) ?: return
                gatt.setCharacteristicNotification(notifyCharacteristic, true)
                notifyCharacteristic.getDescriptor(UUID.fromString(CCCD_UUID)).also {
                    it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(it)
                }
                //写入数据到蓝牙
                val writeService = gatt.getService(UUID.fromString(WRITE_SERVICE_UUID))
                val writeCharacteristic = writeService
                    ?.getCharacteristic(UUID.fromString(WRITE_CHARACTERISTIC_UUID)) ?: return
                // Both reader loops are children of job, so cancelling job ends frame parsing and
                // command writing together.
                job = CoroutineScope(Dispatchers.IO).launch {
                    // With a buffer of 5, onCharacteristicChanged blocks its callback thread once
                    // five fragments are waiting to be parsed.
                    val channel = Channel<String>(5)

                    launch {
                        // A frame can span several notifications, so text accumulates here until
                        // braces are found.
                        val receiver = StringBuffer()
                        for (message in channel) {
                            ensureActive()
                            receiver.append(message)
                            var jsonStrBeginIndex = receiver.indexOf("{")
                            var jsonStrEndIndex = receiver.indexOf("}")
                            if (jsonStrBeginIndex == -1 || jsonStrEndIndex == -1) continue
                            while (jsonStrBeginIndex != -1 && jsonStrEndIndex != -1) {
                                // A '}' before the first '{' is junk. For example, with "}{a}" the
                                // end index 0 is before the begin index 1, so nothing is parsed;
                                // the next step deletes the stray brace and the loop then finds
                                // "{a}".
                                if (jsonStrEndIndex > jsonStrBeginIndex) {
                                    val jsonStr = receiver.substring(jsonStrBeginIndex, jsonStrEndIndex + 1)
                                    //解析接收到的数据
                                    // Each frame fills a location of its own, so one already
                                    // dispatched is not rewritten by the next.
                                    val loc = parseLocation(jsonStr, WLocation("gnssvendor"))
                                    if (null != loc) {
                                        LogUtil.i("parse  ${loc.fixStatus}  $jsonStr")
                                        dispatchLocation(loc)
                                    }
                                }
                                // Removes everything up to and including the first '}', which also
                                // discards any text that came before the frame's '{'.
                                receiver.replace(0,jsonStrEndIndex + 1,"")
                                jsonStrBeginIndex = receiver.indexOf("{")
                                jsonStrEndIndex = receiver.indexOf("}")
                            }
                        }
                    }
                    notifyChannel = channel

                    val commandChannel = Channel<String>(1)
                    launch {
                        for (message in commandChannel) {
                            ensureActive()
                            LogUtil.i("rtcmdata : $message")
                            // Messages starting with "d30" are split by buildChunks and written
                            // 100 ms apart. Every other message is written as one value.
                            if (message.startsWith("d30")) {
                                val data = message.toByteArray()
                                val chunks = buildChunks(data)
                                chunks.forEach { item ->
                                    writeCharacteristic.value = item
                                    gatt.writeCharacteristic(writeCharacteristic)
                                    delay(100L)
                                }
                            } else {
                                val data = message.toByteArray()
                                writeCharacteristic.value = data
                                gatt.writeCharacteristic(writeCharacteristic)
                                delay(100L)
                            }
                        }
                    }
                    this@NmeaHub.commandChannel = commandChannel
                }
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            // Only notifications from the notify characteristic are forwarded; others are ignored.
            if (NOTIFY_CHARACTERISTIC_UUID == characteristic.uuid.toString()) {
                val byteArray = characteristic.value ?: return
                if(byteArray.isEmpty()) return
                val jsonStr = String(byteArray, StandardCharsets.UTF_8)
                if (TextUtils.isEmpty(jsonStr)) return
                // The data rate counts raw notified bytes, measured before any frame parsing.
                updateDataRate(byteArray.size)
                notifyChannel?.trySendBlocking(jsonStr)
            }
        }
    }

    /**
     * Fills and returns the given WLocation. Returns null for credential replies, RTCM or SFRBX
     * frames, frames without NEMA and GCC, and any frame that throws while parsing.
     */
    private fun parseLocation(json: String, location: WLocation): WLocation? {
        try {
            LogUtil.i(json)
            val jObject = JSONObject(json)
            val pswd = jObject.optString("pswd")
            val btId = jObject.optString("btid")
            // A non-empty "pswd" or "btid" marks a reply that carries no location, so it is
            // dropped.
            if (!TextUtils.isEmpty(pswd) || !TextUtils.isEmpty(btId)) {
                return null
            }
            // RTCM数据帧
            val rtcmStr = jObject.optString("rtcm")
            if (!TextUtils.isEmpty(rtcmStr)) {
                // Each pair of hex digits becomes one byte. For example, "0aff" decodes to the
                // bytes 10 and -1. An odd trailing digit makes substring throw, and the frame is
                // dropped.
                val data = ByteArray(rtcmStr.length / 2)
                var index = 0
                while (index < rtcmStr.length) {
                    val hexStr = rtcmStr.substring(index, index + 2)
                    val i = hexStr.toInt(16)
                    data[index / 2] = i.toByte()
                    index += 2
                }
                // The decoded bytes are passed, together with their type from Jni.getRTCMType, to
                // rtcmListener, if one is set.
                val rtcmType = Jni.getRTCMType(data)
                rtcmListener?.onRTCMReceiver(rtcmType, data)
                return null
            }
            // SFRBX data is hex-decoded the same way and sent to rtcmListener without a type.
            val sfrbxStr = jObject.optString("sfrbx")
            if (!TextUtils.isEmpty(sfrbxStr)) {
                val data = ByteArray(sfrbxStr.length / 2)
                var index = 0
                while (index < sfrbxStr.length) {
                    val hexStr = sfrbxStr.substring(index, index + 2)
                    val i = hexStr.toInt(16)
                    data[index / 2] = i.toByte()
                    index += 2
                }
                rtcmListener?.onSFRReceiver(data)
                return null
            }

            // NEMA字符串
            val nmeaStr = jObject.optString("NEMA")
            if (!TextUtils.isEmpty(nmeaStr)) {
                //回调NEMA数据
                CoroutineScope(Dispatchers.Main).launch {
                    NmeaDispatchTask(this@NmeaHub, nmeaStr).run()
                }
                // 分发给差分账号
                if (nmeaStr.startsWith("\$GNGGA") && nmeaStr.length >= 50) {
                    diffImp?.onMessage(nmeaStr)
                }
                val gccInfo = jObject.optString("GCC")
                if (!TextUtils.isEmpty(gccInfo)) {
                    // Each integer is divided by 65536; for example, 98304 becomes 1.5. Fewer than
                    // three fields throws. Only exactly six fields also fill palXYZ.
                    val gccFields = gccInfo.split(",")
                    //赋值
                    location.accXYZ[0] = gccFields[0].toInt().toFloat() / 65536.0f
                    location.accXYZ[1] = gccFields[1].toInt().toFloat() / 65536.0f
                    location.accXYZ[2] = gccFields[2].toInt().toFloat() / 65536.0f
                    if (gccFields.size == 6) {
                        location.palXYZ[0] = gccFields[3].toInt().toFloat() / 65536.0f
                        location.palXYZ[1] = gccFields[4].toInt().toFloat() / 65536.0f
                        location.palXYZ[2] = gccFields[5].toInt().toFloat() / 65536.0f
                    }
                    // GGA
                    val gga = nmeaStr.split(",")
                    // Converts ddmm.mmmm to degrees. For example, 3015.5 gives 30 + 0.155 / 60 ×
                    // 100 ≈ 30.2583; "S" negates it, and an unparsable field yields 0.
                    location.latitude = if (gga[3] == "S") {
                        val value = gga[2].toDoubleOrNull() ?: 0.0
                        val degrees = (value / 100.0).toInt().toDouble()
                        -((value / 100 - degrees) / 60 * 100 + degrees)
                    } else {
                        val value = gga[2].toDoubleOrNull() ?: 0.0
                        val degrees = (value / 100.0).toInt().toDouble()
                        (value / 100 - degrees) / 60 * 100 + degrees
                    }

                    // Longitude uses the same conversion from dddmm.mmmm, and "W" makes the result
                    // negative.
                    location.longitude = if (gga[5] == "W") {
                        val value = gga[4].toDoubleOrNull() ?: 0.0
                        val degrees = (value / 100.0).toInt().toDouble()
                        -((value / 100 - degrees) / 60 * 100 + degrees)
                    } else {
                        val value = gga[4].toDoubleOrNull() ?: 0.0
                        val degrees = (value / 100.0).toInt().toDouble()
                        (value / 100 - degrees) / 60 * 100 + degrees
                    }
                    // An empty or unparsable field becomes 0 (hDOP becomes null). A sentence with
                    // fewer than 14 fields throws, and the frame is dropped.
                    location.fixStatus = gga[6].toIntOrNull() ?: 0
                    location.nSatsInUse = gga[7].toIntOrNull() ?: 0
                    location.altitude = gga[9].toDoubleOrNull() ?: 0.0
                    location.altitudeCorr = gga[11].toFloatOrNull() ?: 0.0f
                    location.diffAge = gga[13].toFloatOrNull() ?: 0.0f
                    location.hDOP = gga[8].toDoubleOrNull()
                    location.vDOP = null
                    location.pDOP = null
                    // The time field is stored as the raw text from the sentence.
                    location.utc = gga[1]
                } else {
                    return null
                }
            } else {
                return null
            }


            //设备状态信息
            val staInfo = jObject.optString("STA")
            // A missing STA gives an empty string, whose single empty field makes toInt throw. STA
            // and LOC are therefore required for a location to be returned.
            val staFields = staInfo.split(",")
            location.power = staFields[0].toInt() //电量

            val locInfo = jObject.optString("LOC")
            val locFields = locInfo.split(",")

            location.nSatsInView = locFields[0].toInt()
            // Accuracies are divided by 1000; for example, a LOC field of 1500 yields 1.5.
            location.accuracy = locFields[1].toFloat() / 1000.0f
            location.mVerticalAccuracy = locFields[2].toFloat() / 1000.0f
            return location
        } catch (e: Exception) {
            // Any parse or index failure is logged and turns the whole frame into null.
            e.printStackTrace()
        }
        return null
    }

    /**
     * Each location is handed to WLocationNotifyTask on the main thread.
     */
    private fun dispatchLocation(loc: WLocation) {
        CoroutineScope(Dispatchers.Main).launch {
            WLocationNotifyTask(this@NmeaHub, loc).run()
        }
    }

    // 将原始 byte[] 包装为多个 $D, 开头的 chunk
    private fun buildChunks(rawData: ByteArray): ArrayList<ByteArray> {
        // Every chunk is 204 bytes: "$D,", up to 200 data bytes, and '\n' at index 203. For
        // example, 450 bytes give chunks holding 200, 200 and 50 data bytes. The last one has 150
        // zero bytes before its newline. An empty input gives no chunks.
        val startHeader = byteArrayOf('$'.code.toByte(), 'D'.code.toByte(), ','.code.toByte())
        val endHeader = '\n'.code.toByte()
        val arrayList = ArrayList<ByteArray>()
        var offset = 0

        while (offset < rawData.size) {
            val chunkSize = minOf(200, rawData.size - offset)
            val arr = ByteArray(3 + 200 + 1)

            arr[0] = startHeader[0] // '$'
            arr[1] = startHeader[1] // 'D'
            arr[2] = startHeader[2] // ','

            System.arraycopy(rawData, offset, arr, 3, chunkSize)
            arr[3 + 200] = endHeader // 写入换行符

            arrayList.add(arr)
            offset += chunkSize
        }

        return arrayList
    }

    /**
     * autoConnect is false, so this is a single direct attempt. On Android M and later, LE
     * transport is requested explicitly.
     */
    override fun connect(context: Context) {
        super.connect(context)
        gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            device.connectGatt(
                context.applicationContext,
                false,
                gattCallback,
                BluetoothDevice.TRANSPORT_LE
            )
        } else {
            device.connectGatt(context.applicationContext, false, gattCallback)
        }
        // The protocol is created only once and kept across reconnects.
        if (protocol == null) {
            protocol = UbxConfigurator(NmeaChannelForwarder(this))
        }
    }

    override fun setLaserState(isOpen: Boolean) {
        LogUtil.i("device Lite RTK laser isOpen $isOpen")
        val openStr = if (isOpen) 1 else 0
        // For example, opening the laser queues "$C,L,1\n", which is sent only after discovery has
        // created commandChannel.
        val laserCommand = "\$C,L,$openStr\n"
        commandChannel?.trySendBlocking(laserCommand)
    }

    override fun openRTCM(type: Array<RTCM>, interval: RTCMInterval) {
        // Any active diffImp is cancelled before the base class sets up RTCM.
        diffImp?.cancel()
        diffImp = null
        super.openRTCM(type, interval = interval)
    }

    override fun getName(): String? {
        return device.name
    }

    override fun resetAccount() {
        //取消并重置差分账号
        diffImp?.cancel()
        diffImp = null
    }

    override fun disconnect() {
        super.disconnect()
        gatt?.disconnect()
        // Cancelling notifyChannel ends the frame reader loop. commandChannel is left as it is
        // here.
        notifyChannel?.cancel()
        notifyChannel = null
    }

    override fun getDeviceType(): DeviceType {
        return DeviceType.BLE
    }

    override fun handleData(byteArray: ByteArray) {
        // Each byte becomes two lowercase hex digits; for example, the bytes 0x0A and 0xFF become
        // "0aff". The write loop then sends that ASCII text, which is twice the raw length.
        val hexChars = CharArray(byteArray.size * 2)
        val hexArray = "0123456789abcdef"
        for (j in byteArray.indices) {
            val v = byteArray[j].toInt() and 0xFF
            hexChars[j * 2] = hexArray[v shr 4]
            hexChars[j * 2 + 1] = hexArray[v and 0x0F]
        }
        val bytesStr = String(hexChars)
        commandChannel?.trySend(bytesStr)
    }

    /**
     * This override is empty, so changing the coordinate system has no effect on this device.
     */
    override fun setCoordinateSystem(coordinateSystem: CoordinateSystem) {

    }
}

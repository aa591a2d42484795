/*
 * Runs one BLE GATT link for ReceiverBase and moves bytes both ways between the device and Jni.
 * connect opens the link. The connected callback requests a 256-byte MTU, and the MTU callback
 * then starts service discovery. When discovery succeeds, notifications are enabled and coroutines
 * start under job. Notifications flow through dataChannel to Jni.injectData. Outgoing data flows
 * from sendChannel, is split into packetSize pieces and passes through fixDataChannel to one
 * writer coroutine. That writer also drains primaryChunks and secondaryChunks, which setPacks and
 * onPacksReceived supply, so all characteristic writes share one sequence.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Build
import com.lanlanix.device.listener.RSSIListener
import com.lanlanix.device.util.DeviceType
import com.lanlanix.device.util.EphemerisUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking

/**
 * The device address is copied into mAddress at construction, so it is set before connect is
 * called.
 */
class BleConnection(val device: BluetoothDevice, val config: DeviceUuidProfile) : ReceiverBase() {

    init {
        mAddress = device.address
    }

    override fun getName(): String? {
        return device.name
    }

    override fun getDeviceType(): DeviceType {
        return DeviceType.BLE
    }

    /**
     * Opens GATT with autoConnect false, using LE transport from API M onward. It then hands Jni a
     * DeviceEventRouter that carries the location read when connect runs.
     */
    override fun connect(context: Context) {
        super.connect(context)
        gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            device.connectGatt(context.applicationContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } else {
            device.connectGatt(context.applicationContext, false, gattCallback)
        }
        val myLocation = EphemerisUtil.getMyLocation(context)
        Jni.setDeviceCallback(DeviceEventRouter(this, myLocation))
    }

    /**
     * Set by connect and read by the callbacks, disconnect and getRssi. It stays null until
     * connect runs.
     */
    private var gatt: BluetoothGatt? = null

    private val gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status)
        }

        // Service discovery starts here rather than on connect, so it follows the MTU request made
        // in onConnectionStateChange. It runs whatever the status is.
        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            gatt?.discoverServices()
        }

        /**
         * 连接状态发生变化时
         * @param newState 0[断开]  2[连接]
         */
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            // On disconnect, listeners are told, disconnect() runs and the stored gatt is closed.
            // On connect, the MTU request leads to onMtuChanged and then discovery. The 2M PHY
            // preference applies only from API O onward.
            super.onConnectionStateChange(gatt, status, newState)
            if (gatt == null) return
            when (newState) {
                BluetoothGatt.STATE_DISCONNECTED -> {
                    notifyConnectionState(false)
                    disconnect()
                    this@BleConnection.gatt?.close()
                }
                BluetoothGatt.STATE_CONNECTED -> {
                    notifyConnectionState(true)
                    gatt.requestMtu(256)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this@BleConnection.gatt?.setPreferredPhy(
                            BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK,
                            BluetoothDevice.PHY_OPTION_NO_PREFERRED
                        )
                    }
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                }
            }
        }

        /**
         * 查询找到可连接的gatt服务
         * @param status 0[成功发现]
         */
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (gatt == null) return
            // A failed discovery, or a missing service or read characteristic, returns without
            // starting any coroutines.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val readCharacteristic =
                    gatt.getService(config.serviceUuid)
                        ?.getCharacteristic(config.readCharacteristicUuid)
                        ?: return

                gatt.setCharacteristicNotification(readCharacteristic, true)
                val descriptor = readCharacteristic.getDescriptor(config.descriptorUuid)
                descriptor.value = byteArrayOf(0x03, 0x00)
                gatt.writeDescriptor(descriptor)

                val writeCharacteristic =
                    gatt.getService(config.serviceUuid)
                        ?.getCharacteristic(config.writeCharacteristicUuid)
                        ?: return

                // Every child coroutine is launched inside job, so cancelling it stops the
                // previous reader, writer, splitter and reset loop before new ones are made.
                job?.cancel()
                job = CoroutineScope(Dispatchers.IO).launch {
                    // Capacity 5. onCharacteristicChanged uses trySendBlocking, so the callback
                    // thread waits while five buffers are queued.
                    val dataCh = Channel<ByteArray>(5)
                    launch {
                        for (data in dataCh) {
                            ensureActive()
                            Jni.injectData(data)
                        }
                    }
                    dataChannel = dataCh
                    // Capacity 1, with one consumer. Because of this, primary chunks, secondary
                    // chunks and packets are written strictly one after another and never
                    // interleave.
                    val fixCh = Channel<List<ByteArray>>(1)
                    launch {
                        for (packets in fixCh) {
                            ensureActive()
                            // Each chunk is cut into packetSize slices. For example, a 500-byte
                            // chunk with packetSize 200 is sent as 0..200, 200..400 and 400..500,
                            // each followed by a timeoutMillis pause.
                            primaryChunks?.let { chunks ->
                                var progress = 0
                                chunks.forEachIndexed { index, bytes ->
                                    var i = 0
                                    while (i < bytes.size) {
                                        val end = i + minOf(bytes.size - i, config.packetSize)
                                        writeCharacteristic.value = bytes.copyOfRange(i, end)
                                        gatt.writeCharacteristic(writeCharacteristic)
                                        delay(config.timeoutMillis)
                                        i = end
                                    }
                                    if (index == 0) {
                                        delay(5000L)
                                    }
                                    // Progress runs from 30 up to below 100. With 10 chunks, index
                                    // 0 gives 30, index 5 gives 3500/10/10+30 = 65 and index 9
                                    // gives 93. Integer division makes some steps repeat, and
                                    // those are not reported again.
                                    val newP = index * 100 * 7 / chunks.size / 10 + 30
                                    if (progress < newP) {
                                        progress = newP
                                        progressListener?.onProgress(progress)
                                    }
                                }
                                // primaryChunks is cleared only after every chunk is written, so a
                                // wake-up during the writes does not send them twice.
                                JniImp.sendCheckFW()
                                primaryChunks = null
                            }
                            secondaryChunks?.let { chunks ->
                                // Taken before the writes, so chunks that arrive meanwhile are
                                // kept.
                                secondaryChunks = null
                                chunks.forEach { bytes ->
                                    var i = 0
                                    while (i < bytes.size) {
                                        val end = i + minOf(bytes.size - i, config.packetSize)
                                        writeCharacteristic.value = bytes.copyOfRange(i, end)
                                        gatt.writeCharacteristic(writeCharacteristic)
                                        delay(config.timeoutMillis)
                                        i = end
                                    }
                                }
                                JniImp.sendCheckFW()
                            }
                            // These packets are already packet-sized, from sendChannel or
                            // handleData, so each is written as is.
                            if (packets.isNotEmpty()) {
                                packets.forEach { data ->
                                    writeCharacteristic.value = data
                                    gatt.writeCharacteristic(writeCharacteristic)
                                    delay(config.timeoutMillis)
                                }
                            }
                        }
                    }
                    fixDataChannel = fixCh

                    // Splits each buffer into packetSize pieces. For example, 450 bytes with
                    // packetSize 200 become 200, 200 and 50. Empty buffers are skipped.
                    val sendCh = Channel<ByteArray>(1)
                    launch {
                        for (data in sendCh) {
                            ensureActive()
                            if (data.isEmpty()) continue
                            val list = mutableListOf<ByteArray>()
                            var i = 0
                            while (i < data.size) {
                                val end = i + minOf(data.size - i, config.packetSize)
                                list.add(data.copyOfRange(i, end))
                                i = end
                            }
                            fixDataChannel?.trySendBlocking(list)
                        }
                    }
                    sendChannel = sendCh
                    // Sends a protocol reset once a second, starting after the first second, until
                    // mDeviceInfo is non-null. Cancelling job also ends this loop.
                    launch {
                        while (true) {
                            if (mDeviceInfo != null) break
                            delay(1000L)
                            sendProtocolReset()
                        }
                    }
                }
            }
        }

        // Write completion is ignored, so writes are paced only by delay(config.timeoutMillis).
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {

        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            // Incoming data arrives on the characteristic named by notifyCharacteristicUuid; other
            // notifications are ignored.
            if (config.notifyCharacteristicUuid == characteristic.uuid) {
                // Null or empty values are dropped before they are counted in the data rate.
                val value = characteristic.value
                if (value == null || value.isEmpty()) return
                updateDataRate(value.size)
                dataChannel?.trySendBlocking(value)
            }
        }

        // The RSSI is forwarded whatever the status is.
        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            rssiListener?.onRSSIReceiver(rssi)
        }
    }

    /**
     * Set by setPacks and written with progress reports. Cleared by the writer after sendCheckFW.
     */
    private var primaryChunks: Array<ByteArray>? = null

    /**
     * Set by onPacksReceived and written without progress reports.
     */
    private var secondaryChunks: Array<ByteArray>? = null

    private var fixDataChannel: Channel<List<ByteArray>>? = null

    /**
     * Each list from Jni.getFixDataList goes to the writer with a non-blocking trySend. A list is
     * not queued if the capacity-1 channel is full or not yet created.
     */
    override fun handleData(byteArray: ByteArray) {

        Jni.getFixDataList(byteArray) {
            fixDataChannel?.trySend(it)
        }

    }

    /**
     * The empty list wakes the writer so that the chunks are written even when no packets are
     * pending.
     */
    override fun setPacks(packs: Array<ByteArray>) {
        primaryChunks = packs
        super.setPacks(packs)
        fixDataChannel?.trySendBlocking(listOf())
    }

    override fun onPacksReceived(packs: Array<ByteArray>) {
        secondaryChunks = packs
        fixDataChannel?.trySendBlocking(listOf())
    }

    /**
     * The GATT link is closed later, in the STATE_DISCONNECTED branch of onConnectionStateChange.
     */
    override fun disconnect() {
        super.disconnect()
        gatt?.disconnect()
    }

    private var rssiListener: RSSIListener? = null
    private var rssiJob: Job? = null
    /**
     * Replaces any earlier listener and asks for one RSSI read. The value arrives in
     * onReadRemoteRssi.
     */
    override fun getRssi(rssiListener: RSSIListener) {
        removeRssiListener()
        this.rssiListener = rssiListener
        rssiJob = CoroutineScope(Dispatchers.IO).launch {
            gatt?.readRemoteRssi()
        }
    }

    /**
     * Clearing the listener stops later RSSI callbacks from reaching the old listener.
     */
    override fun removeRssiListener() {
        rssiListener = null
        rssiJob?.cancel()
    }


}

/*
 * Wraps a Bluetooth LE GNSS receiver as a ReceiverBase. connect opens a GATT connection with a
 * per-device BleGattCallback and registers a DeviceEventRouter, built with the phone's current
 * location, as the native device callback. Incoming bytes are parsed by Jni into fix data, which
 * goes to sendChannel as single frames, or to fixDataChannel as lists once that channel is set.
 * The companion functions install the socket and channels from outside the instance and feed or
 * write raw data. RSSI reads run on an IO coroutine, with one listener held at a time.
 */
package com.lanlanix.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Build

import com.lanlanix.device.listener.RSSIListener
import com.lanlanix.device.util.DeviceType
import com.lanlanix.device.util.EphemerisUtil
import com.lanlanix.device.util.LogUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch

class BleDevice(val device: BluetoothDevice, val config: BleUuidProvider)
    : ReceiverBase() {

    /**
     * Set only through setSocket; disconnect closes it and clears it.
     */
    private var socket: BluetoothSocket? = null

    /**
     * Assigned by connect; disconnect calls disconnect on it but keeps the reference, which
     * getRssi still uses.
     */
    internal var gatt: BluetoothGatt? = null

    /**
     * One callback per device, reused by every connectGatt call and holding a back reference to
     * this device.
     */
    private val gattCallback = BleGattCallback(this)

    /**
     * Null selects the single-frame path to sendChannel in handleData and onRawData; non-null
     * selects the list path.
     */
    internal var fixDataChannel: Channel<List<ByteArray>>? = null

    internal var primaryData: Array<ByteArray>? = null

    internal var secondaryData: Array<ByteArray>? = null

    internal var rssiListener: RSSIListener? = null

    private var rssiJob: Job? = null

    init {
        // The base-class address is the device MAC.
        mAddress = device.address
    }

    override fun getDeviceType(): DeviceType {
        return DeviceType.BLE
    }

    @SuppressLint("MissingPermission")
    override fun connect(context: Context) {
        super.connect(context)
        // A live base-class job means a connection already exists, so no second GATT is opened;
        // super.connect has still run.
        if (job != null) {
            LogUtil.i("bluetooth device connect  connectJob isActive")
            return
        }
        // autoConnect is false, so a direct connection is attempted; TRANSPORT_LE forces LE
        // transport on API 23 and later, where that overload exists.
        gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            device.connectGatt(context.applicationContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } else {
            device.connectGatt(context.applicationContext, false, gattCallback)
        }
        // The location is read once per connect and fixed in the router.
        val location = EphemerisUtil.getMyLocation(context)
        Jni.setDeviceCallback(DeviceEventRouter(this, location))
    }

    override fun getName(): String? {
        return device.name
    }

    @SuppressLint("MissingPermission")
    override fun disconnect() {
        super.disconnect()
        LogUtil.i("bluetooth device disconnect")
        socket?.close()
        socket = null
        gatt?.disconnect()
    }

    override fun handleData(byteArray: ByteArray) {

        // trySend does not wait, so a frame is dropped when the channel is full or closed;
        // onRawData instead uses trySendBlocking, which blocks the calling thread until there is
        // room.
        if (fixDataChannel == null) {
            Jni.getFixData(byteArray){
                sendChannel?.trySend(it)
            }
        } else {
            Jni.getFixDataList(byteArray){
                fixDataChannel?.trySend(it)
            }
        }
    }

    override fun onRawData(data: ByteArray) {
        if (fixDataChannel == null) {
            Jni.getFixData(data){
                 sendChannel?.trySendBlocking(it)
            }
        } else {
            Jni.getFixDataList(data){
                fixDataChannel?.trySendBlocking(it)
            }
        }
    }

    override fun setPacks(packs: Array<ByteArray>) {
        primaryData = packs
        super.setPacks(packs)
        // The empty list carries no data and serves to wake the fixDataChannel consumer after new
        // packs arrive.
        fixDataChannel?.trySendBlocking(emptyList())
    }


    override fun onPacksReceived(packs: Array<ByteArray>) {
        secondaryData = packs
        // The empty frame wakes the L2CAP writer, as setPacks does through the base class.
        sendChannel?.trySendBlocking(ByteArray(0))
        fixDataChannel?.trySendBlocking(emptyList())
    }

    companion object {

        fun setSocket(bleDevice: BleDevice, socket: BluetoothSocket) {
            bleDevice.socket = socket
        }

        fun setFixDataChannel(bleDevice: BleDevice, channel: Channel<ByteArray>) {
            bleDevice.sendChannel = channel
        }

        fun setFixDataListChannel(bleDevice: BleDevice, channel: Channel<ByteArray>) {
            bleDevice.dataChannel = channel
        }

        // 统计数据量后送入数据通道
        fun sendData(bleDevice: BleDevice, data: ByteArray) {
            bleDevice.updateDataRate(data.size)
            bleDevice.dataChannel?.trySendBlocking(data)
        }

        /**
         * Writes and then flushes; any exception is logged and reported through notifyError with
         * code 1111.
         */
        fun writeSocket(bleDevice: BleDevice, socket: BluetoothSocket, data: ByteArray) {
            try {
                socket.outputStream.write(data)
                socket.outputStream.flush()
            } catch (e: Exception) {
                e.printStackTrace()
                bleDevice.notifyError(1111)
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun getRssi(listener: RSSIListener) {
        // The old listener is dropped and its job cancelled first, so only one RSSI request is
        // tracked.
        removeRssiListener()
        rssiListener = listener
        rssiJob = CoroutineScope(Dispatchers.IO).launch {
            // readRemoteRssi only starts the request; the value arrives later through the GATT
            // callback, and nothing happens if gatt is null.
            gatt?.readRemoteRssi()
        }
    }

    override fun removeRssiListener() {
        rssiListener = null
        // Cancelling only stops a job that has not yet issued its read.
        rssiJob?.cancel()
    }
}

/*
 * Keeps a GNSS receiver connected over a Bluetooth RFCOMM socket and moves data both ways through
 * coroutine channels. connect opens the socket on an IO coroutine and starts three child
 * coroutines: a writer fed by sendChannel, a forwarder that hands received bytes from dataChannel
 * to Jni.injectData, and a loop that repeats sendProtocolReset until mDeviceInfo is set. The outer
 * coroutine then reads the socket. Correction data from onRawData and handleData passes through
 * Jni.getFixData into sendChannel. Any exception in connect reports an error and ends in
 * disconnect, which closes the shared socket field.
 */
package com.lanlanix.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.lanlanix.device.util.DeviceType
import com.lanlanix.device.util.EphemerisUtil
import com.lanlanix.device.util.LogUtil
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch

class BluetoothGnssDevice(val device: BluetoothDevice) : ReceiverBase() {

    override fun getName(): String? = device.name


    init {
        mAddress = device.address
    }

    override fun getDeviceType(): DeviceType = DeviceType.BLUETOOTH


    private var socket : BluetoothSocket? = null

    @SuppressLint("MissingPermission")
    override fun connect(context: Context) {
        super.connect(context)
        // A second call while job is non-null keeps the running connection and opens no second
        // socket.
        if (job != null) {
            LogUtil.i("bluetooth device connect  connectJob isActive")
            return
        }
        job = CoroutineScope(Dispatchers.IO).launch {
            val uuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
            try {
                val socket = device.createRfcommSocketToServiceRecord(uuid)
                // Kept before connecting, so a failed connect is closed by disconnect.
                this@BluetoothGnssDevice.socket = socket
                socket.connect()
                LogUtil.i("bluetooth device connect")
                notifyConnectionState(true)
                val location = EphemerisUtil.getMyLocation(context)
                Jni.setDeviceCallback(DeviceEventRouter(device = this@BluetoothGnssDevice, location = location))
                // This channel has one slot. trySendBlocking in onRawData waits while the writer
                // is busy, but trySend in handleData drops the array if the slot is full.
                val channel = Channel<ByteArray>(1)
                launch(Dispatchers.IO) {
                    for (bytes in channel) {
                        ensureActive()
                        // Stored packs are written only when the next outgoing array arrives, and
                        // all of them go out before that array.
                        this@BluetoothGnssDevice.packs?.let { packs ->
                            var currentProgress = 0
                            packs.forEachIndexed { index, pack ->
                                writeBytes(this@BluetoothGnssDevice, socket, pack)
                                // The first pack is followed by a 5 s pause and every later pack
                                // by 200 ms.
                                if (index == 0)
                                    delay(5000)
                                else
                                    delay(200)
                                // Progress runs from 30 upwards across the packs
                                val nextProgress = index * 100 * 7 / packs.size / 10 + 30
                                // Only changed values reach the listener, so packs that round to
                                // the same percent produce one callback.
                                if (currentProgress != nextProgress) {
                                    currentProgress = nextProgress
                                    progressListener?.onProgress(currentProgress)
                                }
                            }
                            // The update is over: a later disconnect tells its listener nothing.
                            progressListener?.let {
                                progressListener = null
                                it.onProgress(100)
                            }
                            clearPacks()
                        }
                        writeBytes(this@BluetoothGnssDevice, socket, bytes)
                        LogUtil.i("bluetooth device sendData  ${bytes.size}")
                        delay(200)
                    }
                }
                this@BluetoothGnssDevice.sendChannel = channel

                // The channel holds five arrays. When the forwarder falls behind, the read loop's
                // trySendBlocking stops reading from the socket until there is room.
                val receiver = Channel<ByteArray>(5).also {
                    this@BluetoothGnssDevice.dataChannel = it
                }
                launch {
                    for (data in receiver) {
                        ensureActive()
                        Jni.injectData(data)
                    }
                }
                launch {
                    // The first reset goes out after one second, and one follows every second
                    // until mDeviceInfo becomes non-null.
                    while (true) {
                        if (mDeviceInfo != null) {
                            break
                        }
                        delay(1000)
                        sendProtocolReset()
                    }
                }
                val inputStream = socket.inputStream
                val buffer = ByteArray(1024)
                while (true) {
                    ensureActive()
                    // read blocks until bytes arrive, so ensureActive only checks for cancellation
                    // between reads. Copying just size bytes keeps stale data in the reused buffer
                    // from being forwarded.
                    val size = inputStream.read(buffer)
                    if (size > 0) {
                        val data = buffer.copyOf(size)
                        updateDataRate(data.size)
                        this@BluetoothGnssDevice.dataChannel?.trySendBlocking(data)
                    }
                }
            } catch (e: Exception) {
                // A failed connect, a read error and a closed socket all end here.
                notifyError(1111)
                e.printStackTrace()
                notifyConnectionState(false)
                disconnect()
            }
        }
    }

    override fun onRawData(data: ByteArray) {
        // Splits data into slices of at most 800 bytes, so 2000 bytes gives 800, 800 and 400,
        // while an empty array gives none.
        val list = arrayListOf<ByteArray>()
        var start = 0
        while (start < data.size) {
            val end = start + minOf(data.size - start, 800)
            list.add(data.copyOfRange(start, end))
            start += 800
        }
        list.forEach {
            Jni.getFixData(it) {
                this@BluetoothGnssDevice.sendChannel?.trySendBlocking(it)
            }
        }
    }

    override fun disconnect() {
        super.disconnect()
        LogUtil.i("bluetooth device disconnect")
        // This also runs from connect's error path. Once socket is null, a repeat call skips the
        // close.
        socket?.close()
        socket = null
    }

    override fun handleData(byteArray: ByteArray) {
        LogUtil.i("ntrip ---->>>")
        Jni.getFixData(byteArray) {
            this.sendChannel?.trySend(it)
        }
    }

    companion object {
        /**
         * Write errors are printed and reported, not rethrown, so the pack loop keeps going after
         * a failed write.
         */
        fun writeBytes(device: BluetoothGnssDevice,
                       socket : BluetoothSocket,
                       byteArray: ByteArray) {
            try {
                socket.outputStream.write(byteArray)
                socket.outputStream.flush()
            }catch (e:Exception) {
                e.printStackTrace()
                device.notifyError(1111)
            }
        }
    }
}

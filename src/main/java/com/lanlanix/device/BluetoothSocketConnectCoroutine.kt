package com.lanlanix.device

import android.bluetooth.BluetoothSocket
import com.lanlanix.device.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

class BluetoothSocketConnectCoroutine(
        private val scope: CoroutineScope,
        private val device: BleDevice
) {

    /**
     * Returns only if a step throws, because the read loop never ends on its own. Any failure
     * reports error 1111, marks the device disconnected and calls disconnect.
     */
    suspend fun run() {
        try {
            val socket = device.device.createInsecureL2capChannel(3)
            // Kept before connecting, so a failed connect is closed by disconnect.
            BleDevice.setSocket(device, socket)
            socket.connect()
            LogUtil.i("bluetooth device connect  ${socket.connectionType}  Receive:${socket.maxReceivePacketSize}  Transmit:${socket.maxTransmitPacketSize}")
            device.notifyConnectionState(true)
            // The senders and the injector must be set up before receiveData, since that
            // call blocks for the life of the socket.
            startSender(socket, scope)
            startInjector(scope)
            receiveData(scope, socket)
        } catch (ex: Exception) {
            device.notifyError(1111)
            ex.printStackTrace()
            device.notifyConnectionState(false)
            device.disconnect()
        }
    }

    private fun startSender(socket: BluetoothSocket, scope: CoroutineScope) {
        // Capacity 1: only one packet can wait while a firmware batch is being written.
        val dataSendChannel = Channel<ByteArray>(1)
        scope.launch(Dispatchers.IO) {
            for (packet in dataSendChannel) {
                ensureActive()
                device.primaryData?.let {
                    var lastProgress = 0
                    it.forEachIndexed { index, pack ->
                        BleDevice.writeSocket(device, socket, pack)
                        // The first pack is followed by a 5 s pause; every later one by 200 ms.
                        delay(if (index == 0) 5000L else 200L)
                        // maps the pack index onto a progress range starting at 30
                        val progress = index * 100 * 7 / it.size / 10 + 30
                        if (lastProgress != progress) {
                            lastProgress = progress
                            device.progressListener?.onProgress(progress)
                        }
                    }
                    JniImp.sendCheckFW()
                    device.primaryData = null
                }
                device.secondaryData?.let {
                    // Taken before the writes, so packs that arrive meanwhile are kept.
                    device.secondaryData = null
                    it.forEach { pack ->
                        BleDevice.writeSocket(device, socket, pack)
                        delay(200L)
                    }
                    JniImp.sendCheckFW()
                }
                // The queued packet goes out only after any pending primary and secondary batches
                // have been written.
                BleDevice.writeSocket(device, socket, packet)
            }
        }
        BleDevice.setFixDataChannel(device, dataSendChannel)
    }

    private fun startInjector(scope: CoroutineScope) {
        val channel = Channel<ByteArray>(5)
        scope.launch {
            for (data in channel) {
                ensureActive()
                Jni.injectData(data)
            }
        }
        BleDevice.setFixDataListChannel(device, channel)
    }

    private fun receiveData(scope: CoroutineScope, socket: BluetoothSocket) {
        // keeps asking the device until its info has arrived
        scope.launch {
            while (device.mDeviceInfo == null) {
                delay(1000)
                device.sendProtocolReset()
            }
        }

        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        while (true) {
            // Cancellation is noticed only between reads, not while read blocks.
            scope.ensureActive()
            val len = socket.inputStream.read(buffer)
            if (len > 0) {
                // Copy is required because the buffer is reused by the next read.
                val data = buffer.copyOf(len)
                BleDevice.sendData(device, data)
            }
        }
    }
}

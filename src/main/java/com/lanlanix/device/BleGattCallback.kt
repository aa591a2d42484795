/*
 * Runs the BLE GATT side of a BleDevice and moves data between the link and Jni. On connect it
 * asks for a 256-byte MTU and, on API 26 and up, a 2M PHY. A successful PHY update starts
 * BluetoothSocketConnectCoroutine, and a failed one retries service discovery. After discovery it
 * turns on notifications and replaces device.job with a coroutine that holds four children, each
 * tied to a field on device. These are an rx channel feeding Jni.injectData, a write channel
 * sending primaryData, then secondaryData, then queued packets, a send channel that chunks
 * payloads into the write channel, and a reset loop.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * Owns no state of its own; every channel, job and data list lives on device, so other code sees
 * them as soon as they are assigned.
 */
class BleGattCallback(val device: BleDevice) : BluetoothGattCallback() {

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        if (gatt == null) return

        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                device.notifyConnectionState(true)
                gatt.requestMtu(256)
                // On API 26 and up, discovery is not started here; onPhyUpdate either launches the
                // socket coroutine or retries discoverServices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    device.gatt?.setPreferredPhy(
                        BluetoothDevice.PHY_LE_2M_MASK,
                        BluetoothDevice.PHY_LE_2M_MASK,
                        BluetoothDevice.PHY_OPTION_NO_PREFERRED)
                }else{
                    gatt.discoverServices()
                }
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)

            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                device.notifyConnectionState(false)
                // Closes the gatt held by device, which is not always the same object as the gatt
                // parameter.
                device.disconnect()
                device.gatt?.close()
            }
        }
    }

    override fun onPhyRead(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
        super.onPhyRead(gatt, txPhy, rxPhy, status)
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
        // Forwards the RSSI whatever the status, so a failed read still reaches the listener.
        device.rssiListener?.onRSSIReceiver(rssi)
    }

    override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status)

        if (status == BluetoothGatt.GATT_SUCCESS){
            device.job = CoroutineScope(Dispatchers.IO).launch {
                BluetoothSocketConnectCoroutine(this, device).run()
            }
        }else{
            // Waits 1 s, then retries discovery through device.gatt, so it does nothing if that
            // field has been cleared.
            CoroutineScope(Dispatchers.IO).launch {
                delay(1000)
                device.gatt?.discoverServices()
            }
        }
    }


    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        super.onMtuChanged(gatt, mtu, status)


    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        if (gatt == null) return

        if (status == BluetoothGatt.GATT_SUCCESS) {

            //通知设备读取响应
            val readUUID = device.config.serviceUuid
            val readService = gatt.getService(readUUID)
            val readCharacteristic = readService?.getCharacteristic(device.config.readCharacteristicUuid) ?: return
            gatt.setCharacteristicNotification(readCharacteristic, true)
            val descriptor = readCharacteristic.getDescriptor(device.config.descriptorUuid)
            descriptor.value = byteArrayOf(0x03, 0x00)
            gatt.writeDescriptor(descriptor)


            val writeUUID = device.config.serviceUuid
            val writeService = gatt.getService(writeUUID)
            val writeCharacteristic = writeService?.getCharacteristic(device.config.writeCharacteristicUuid) ?: return

            // Cancels whatever device.job holds, including a job started by onPhyUpdate, before
            // the new one takes its place.
            device.job?.cancel()
            device.job = CoroutineScope(Dispatchers.IO).launch {

                //接收到的数据交给Jni处理
                val rxChannel = Channel<ByteArray>(5)
                device.dataChannel = rxChannel
                // Children are launched in the job's scope, so cancelling device.job stops all
                // four loops.
                launch {
                    for (data in rxChannel) {
                        ensureActive()
                        Jni.injectData(data)
                    }
                }


                //发送通道：依次发送第一组数据、第二组数据和收到的数据包
                val fixChannel = Channel<List<ByteArray>>(1)
                device.fixDataChannel = fixChannel
                // Data is written only when an item arrives on fixChannel, so primaryData and
                // secondaryData wait until something is queued there, even an empty list.
                launch {
                    for (packets in fixChannel) {
                        ensureActive()

                        //分包发送第一组数据，每组发送完后更新进度，最后发出CheckFW包
                        val primaryList = device.primaryData
                        if (primaryList != null){

                            var count = 0
                            var last = 0
                            primaryList.forEach {
                                //必须分包发送数据
                                splitIntoChunks(it).forEach { packetBuffer ->
                                    writeCharacteristic.value = packetBuffer
                                    gatt.writeCharacteristic(writeCharacteristic)
                                    // Spaces out the writes by timeoutMillis because the loop
                                    // never waits for a write callback before changing the
                                    // characteristic value.
                                    delay(device.config.timeoutMillis)
                                }

                                //发送完第一个数据后迟延5s再发送其他数据
                                if (count == 0){
                                    delay(5000)
                                }

                                // Integer progress from 30 up to at most 99. With 10 items: count
                                // 0 gives 30, count 5 gives 3500/10/10+30 = 65, and count 9 gives
                                // 93.
                                val value = (count*100*7/primaryList.size/10)+30
                                // Reports only when the value goes up, so no value is sent twice.
                                if (last < value){
                                    last = value
                                    device.progressListener?.onProgress(value)
                                }
                                count+=1
                            }
                            JniImp.sendCheckFW()
                            // Cleared after sending, so later items on fixChannel skip the primary
                            // stage.
                            device.primaryData = null
                        }

                        //发送第二组数据，完成后发出CheckFW包
                        val secondaryList = device.secondaryData
                        if (secondaryList != null){
                            // Taken before the writes, so packs that arrive meanwhile are kept.
                            device.secondaryData = null
                            secondaryList.forEach {
                                //必须分包发送数据
                                splitIntoChunks(it).forEach { packetBuffer ->
                                    writeCharacteristic.value = packetBuffer
                                    gatt.writeCharacteristic(writeCharacteristic)
                                    delay(device.config.timeoutMillis)
                                }
                            }
                            JniImp.sendCheckFW()
                        }



                        //发送通道中收到的数据包
                        if (packets.isNotEmpty()) {
                            // These packets were already split by splitIntoChunks in the
                            // send-channel loop.
                            packets.forEach {
                                writeCharacteristic.value = it
                                gatt.writeCharacteristic(writeCharacteristic)
                                delay(device.config.timeoutMillis)
                            }
                        }
                    }
                }

                //需要分包后转发给发送通道的数据
                val jniSendChannel = Channel<ByteArray>(1)
                device.sendChannel = jniSendChannel
                launch {
                    for (payload in jniSendChannel) {
                        ensureActive()
                        if (payload.isEmpty()){
                            continue
                        }
                        // If fixDataChannel is null, the payload is dropped.
                        val channel = device.fixDataChannel ?: continue
                        // Blocks this IO thread while fixChannel (capacity 1) is full, so payloads
                        // queue behind the batch now being written, in order.
                        channel.trySendBlocking(splitIntoChunks(payload))
                    }
                }

                //每秒重新发送一次，直到收到设备信息
                launch {
                    // Sends a reset about once a second until mDeviceInfo is set; the cancellable
                    // delay also ends the loop when the job is cancelled.
                    while (true) {
                        if (device.mDeviceInfo == null) {
                            delay(1000L)
                            device.sendProtocolReset()
                        }else{
                            break
                        }
                    }
                }
            }
        }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic
    ) {
        super.onCharacteristicChanged(gatt, characteristic)

        // Only the notify characteristic is forwarded; other characteristics are ignored.
        if (device.config.notifyCharacteristicUuid == characteristic.uuid){
            val originalData = characteristic.value ?: return
            if (originalData.isNotEmpty()){
                device.updateDataRate(originalData.size)
                // Blocks the callback thread while rxChannel's 5 slots are full, which keeps
                // order; the data is lost if dataChannel is null or closed.
                device.dataChannel?.trySendBlocking(originalData)
            }
        }
    }

    /**
     * Cuts bytes into pieces of at most packetSize, with the last one shorter. For example, 500
     * bytes with packetSize 200 give 200, 200 and 100, and empty input gives an empty list.
     * packetSize must be positive or the offset never moves.
     */
    internal fun splitIntoChunks(bytes: ByteArray): ArrayList<ByteArray> {
        val list = arrayListOf<ByteArray>()
        var offset = 0
        val realSplitSize = device.config.packetSize
        while (offset < bytes.size) {
            val size = min(bytes.size - offset, realSplitSize)
            val chunk = bytes.copyOfRange(offset, offset + size)
            offset += size
            list.add(chunk)
        }
        return list
    }
}

/*
 * Supplies fixed BLE UUIDs, a timeout and a packet size through DeviceUuidProfile. Each UUID comes
 * from a small function object that parses a constant string. The lazy wrapper runs that object on
 * the first request and caches the result. Some fields delegate with by lazy, while others keep
 * the Lazy itself and are read through .value. The read and write service strings are identical.
 */
package com.lanlanix.device

import java.util.UUID

/**
 * description：BLEUUID提供（固定值）
 */
class BleUuidProvider : DeviceUuidProfile {

    /** BLE-UUID定义 */
    private val clientUuid by lazy(ClientDescriptorUuid)
    private val readServiceUuid by lazy(ReadServiceUuid)
    /**
     * Kept as a Lazy object rather than delegated, so the getters below must call .value to get
     * the UUID.
     */
    private val readCharacteristicUuid = lazy(ReadCharacteristicUuid)
    private val writeServiceUuid by lazy(WriteServiceUuid)
    private val writeCharacteristicUuid = lazy(WriteCharacteristicUuid)

    override fun getServiceUuid() = readServiceUuid

    override fun getReadCharacteristicUuid() = readCharacteristicUuid.value

    override fun getWriteCharacteristicUuid() = writeCharacteristicUuid.value

    /**
     * Returns the read characteristic again, so reads and notifications share one characteristic.
     */
    override fun getNotifyCharacteristicUuid() = readCharacteristicUuid.value

    override fun getDescriptorUuid() = clientUuid

    /** 获取超时时间 */
    override fun getTimeoutMillis() = 160L

    /** 获取包大小 */
    override fun getPacketSize() = 210

    /** Notify-descriptor-UUID */
    private object ClientDescriptorUuid : () -> UUID {
        override fun invoke() = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /** Notify-characteristic-UUID */
    private object ReadCharacteristicUuid : () -> UUID {
        override fun invoke() = UUID.fromString("632e5f97-10f1-4f85-ac60-2ee994b803b4")
    }

    /** Notify-service-UUID */
    private object ReadServiceUuid : () -> UUID {
        override fun invoke() = UUID.fromString("632e5f96-10f1-4f85-ac60-2ee994b803b4")
    }

    /** Write-service-UUID */
    private object WriteServiceUuid : () -> UUID {
        override fun invoke() = UUID.fromString("632e5f96-10f1-4f85-ac60-2ee994b803b4")
    }

    /** Write-characteristic-UUID */
    private object WriteCharacteristicUuid : () -> UUID {
        override fun invoke() = UUID.fromString("632e5f98-10f1-4f85-ac60-2ee994b803b4")
    }
}

/*
 * Supplies fixed BLE settings for the default device: one service, ffe0, is read and notified
 * through characteristic ffe1 and written through ffe2. The descriptor used is 0x2902, the
 * standard Client Characteristic Configuration Descriptor. Each UUID is parsed lazily on first use
 * and then reused.
 */
package com.lanlanix.device

import java.util.UUID

internal class DefaultBleProfile : DeviceUuidProfile {
    private val clientUuid = lazy { UUID.fromString("00002902-0000-1000-8000-00805f9b34fb") }
    private val readServiceUuid = lazy { UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb") }
    private val readCharacteristicUuid = lazy { UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb") }
    private val writeServiceUuid = lazy { UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb") }
    private val writeCharacteristicUuid = lazy { UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb") }

    override fun getServiceUuid(): UUID {
        return readServiceUuid.value
    }

    override fun getReadCharacteristicUuid(): UUID {
        return readCharacteristicUuid.value
    }

    override fun getWriteCharacteristicUuid(): UUID {
        return writeCharacteristicUuid.value
    }

    /**
     * Notifications arrive on the same characteristic that is read.
     */
    override fun getNotifyCharacteristicUuid(): UUID {
        return readCharacteristicUuid.value
    }

    override fun getDescriptorUuid(): UUID {
        return clientUuid.value
    }

    /**
     * Fixed packet size of 110 and timeout of 80 milliseconds, shared by every caller.
     */
    override fun getPacketSize(): Int {
        return 110
    }

    override fun getTimeoutMillis(): Long {
        return 80
    }
}

/*
 * Describes a device's service, characteristic and descriptor UUIDs, plus packet size and timeout
 * in milliseconds.
 */
package com.lanlanix.device;

import java.util.UUID;

public interface DeviceUuidProfile {
    UUID getServiceUuid();
    UUID getReadCharacteristicUuid();
    UUID getWriteCharacteristicUuid();
    UUID getNotifyCharacteristicUuid();
    UUID getDescriptorUuid();

    int getPacketSize();
    long getTimeoutMillis();
}

/*
 * Listener that is handed a Device found during scanning.
 */
package com.lanlanix.device.listener;

import com.lanlanix.device.Device;

public interface OnScanListener {
    void onScanDevice(Device device);
}

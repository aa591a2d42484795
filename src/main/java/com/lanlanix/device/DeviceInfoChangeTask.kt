/*
 * Passes the info to the device's statesListener when run, and does nothing if that listener is
 * null.
 */
package com.lanlanix.device

import com.lanlanix.device.bean.DeviceInfo

/**
 * description：设备信息变更
 */
class DeviceInfoChangeTask(private val device: DeviceBase, private val info: DeviceInfo) {

    fun run() = device.statesListener?.onDeviceInfoChange(info)
}

package com.lanlanix.device.listener

import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.bean.DeviceNtripAccount

/**
 * 设备状态监听器
 */
abstract class DeviceStatesListener {

    /**
     * 监听连接状态
     */
    open fun onConnectionStateChange(isConnect: Boolean) { }

    /**
     * 监听激光灯状态
     */
    open fun onLaserStateChange(isOpen: Boolean) { }

    /**
     * 设备信息变更
     */
    open fun onDeviceInfoChange(deviceInfo: DeviceInfo) {}

    /**
     * 账号变更
     */
    open fun onDeviceAccountChange(account: DeviceNtripAccount) {}

}

/*
 * Reports a changed DeviceNtripAccount to the device's statesListener when run, and is skipped if
 * that listener is null.
 */
package com.lanlanix.device

import com.lanlanix.device.bean.DeviceNtripAccount

/**
 * description：差分账号变更任务
 */
class NtripAccountChangeTask(private val device: DeviceBase,
                             private val account: DeviceNtripAccount) {

    fun run() = device.statesListener?.onDeviceAccountChange(account)
}

/*
 * Reports the laser flag to the device's statesListener, if one is set.
 */
package com.lanlanix.device

/**
 * description：激光变化任务
 */
class LaserStateChangeTask(private val device: DeviceBase, private val enabled: Boolean) {

    fun run() = device.statesListener?.onLaserStateChange(enabled)
}

/*
 * Delivers one WLocation to the device's locationListener when run, and does nothing when no
 * listener is set.
 */
package com.lanlanix.device

import com.lanlanix.device.bean.WLocation

/**
 * description：本地位置广播任务
 */
class WLocationNotifyTask(private val device: DeviceBase,
                          private val location: WLocation) {

    fun run() = device.locationListener?.onReceiveLocation(location)
}

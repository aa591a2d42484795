package com.lanlanix.device.listener

import com.lanlanix.device.bean.SatelliteInfo

/**
 * 卫星信息监听器
 */
interface SatelliteListener {
    /**
     * 接收卫星信息信息
     */
    fun onReceiveSatellite(satelliteList: List<SatelliteInfo>)
}

package com.lanlanix.device.listener

import com.lanlanix.device.bean.WLocation

/**
 * 坐标信息监听器
 */
interface WLocationListener {

    /**
     * 接收定位信息
     */
    fun onReceiveLocation(location: WLocation)

    /**
     * 异常
     */
    fun onError(errCode: Int, message: String)
}

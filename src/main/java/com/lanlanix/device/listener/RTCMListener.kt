package com.lanlanix.device.listener

/**
 * rtcm 与sfr 数据回调接口
 */
interface RTCMListener {
    /**
     * 获取rtcm 数据回调
     * @param byteArray rtcm 数据
     * @param type 类型
     */
    fun onRTCMReceiver(type: IntArray, byteArray: ByteArray)

    /**
     * 获取sfr 数据回调
     * @param byteArray 数据
     */
    fun onSFRReceiver(byteArray: ByteArray)
}

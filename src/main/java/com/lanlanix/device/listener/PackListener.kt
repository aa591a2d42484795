package com.lanlanix.device.listener

/**
 * 操作传输回调监听器
 */
interface PackListener {
    /**
     * 操作传输回调
     */
    fun onPackCallback(packIndex: IntArray)
}

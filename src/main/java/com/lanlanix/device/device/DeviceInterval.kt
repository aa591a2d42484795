/*
 * Maps each supported output rate to its sample period in milliseconds.
 */
package com.lanlanix.device.device

/**
 * 数据传输频率
 */
enum class DeviceInterval(@JvmField val intervalMs: Int) {
    HZ_1(1000),
    HZ_5(200),
    HZ_10(100);
    fun getValue(): Int{
        return this.intervalMs
    }
}

/*
 * RTCM send intervals; each value is in milliseconds, e.g. 3000.
 */
package com.lanlanix.device

enum class RTCMInterval(val value: Int) {
    SECOND_3(3000),  // 每3秒发送一次
    SECOND_5(5000),  // 每5秒发送一次
    SECOND_10(10000) // 每10秒发送一次
}

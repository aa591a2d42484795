/*
 * Controls a receiver by sending CRLF-terminated text commands through Jni.setCommand. openRTCM
 * sends one command per requested RTCM type, with the interval value divided by 1000, and adds
 * each type to the Jni whitelist. closeRTCM sends UNLOG for four fixed types and then removes
 * those four from the whitelist. setInterval applies one output period to a fixed list of NMEA
 * sentences. onLocationUpdate does nothing.
 */
package com.lanlanix.device

import android.location.Location

import com.lanlanix.device.device.DeviceInterval

import java.util.Locale

/**
 * description：具体类型设备控制器
 */
class DeviceCommandController : GnssReceiver {

    /** 打开RTCM */
    override fun openRTCM(type: Array<RTCM>, interval: RTCMInterval) {
        type.forEach {
            val command = "RTCM${it.type} ${interval.value / 1000}\r\n"
            Jni.setCommand(command)
            Jni.setRTCMWhitelist(it.type, true)
        }
    }

    /** 关闭RTCM */
    override fun closeRTCM() {
        RTCM.RTCM1074.type.let {
            Jni.setCommand("UNLOG RTCM${it}\r\n")
        }
        RTCM.RTCM1084.type.let {
            Jni.setCommand("UNLOG RTCM${it}\r\n")
        }
        RTCM.RTCM1094.type.let {
            Jni.setCommand("UNLOG RTCM${it}\r\n")
        }
        RTCM.RTCM1124.type.let {
            Jni.setCommand("UNLOG RTCM${it}\r\n")
        }
        // Whitelist entries are cleared only after all four UNLOG commands have been sent, and
        // only for these four types.
        Jni.setRTCMWhitelist(RTCM.RTCM1074.type, false)
        Jni.setRTCMWhitelist(RTCM.RTCM1084.type, false)
        Jni.setRTCMWhitelist(RTCM.RTCM1094.type, false)
        Jni.setRTCMWhitelist(RTCM.RTCM1124.type, false)
    }

    /** 设置NMEA */
    override fun setNMEAEnable(type: NMEA, enabled: Boolean) = Jni.setNMEAEnable("**" + type.type, enabled)

    override fun setInterval(interval: DeviceInterval) {
        // output period in seconds
        val period = if (interval.getValue() == 1000) "1" else String.format(Locale.CHINA, "%.1f", interval.getValue() / 1000.0)
        Jni.setCommand("\r\ngpgga $period\r\n")
        Jni.setCommand("gpgll $period\r\n")
        Jni.setCommand("gpgsa $period\r\n")
        Jni.setCommand("gpgsv $period\r\n")
        Jni.setCommand("gnrmc $period\r\n")
        Jni.setCommand("gpvtg $period\r\n")
        Jni.setCommand("gpzda $period\r\n")
        Jni.setCommand("gpgst $period\r\n")
        Jni.setCommand("gprmc $period\r\n")
    }

    override fun onLocationUpdate(location: Location?,
                                  listener: LocationByteCallback) {
    }
}

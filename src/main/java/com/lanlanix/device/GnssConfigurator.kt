/*
 * Turns receiver settings into text commands and RTCM whitelist changes that are passed to Jni,
 * and ignores location updates.
 */
package com.lanlanix.device

import android.location.Location
import com.lanlanix.device.device.DeviceInterval

class GnssConfigurator : GnssReceiver {
    override fun onLocationUpdate(location: Location?, listener: LocationByteCallback) {
    }

    override fun setNMEAEnable(type: NMEA, on: Boolean) {
        Jni.setNMEAEnable("**${type.type}", on)
    }

    override fun openRTCM(type: Array<RTCM>, interval: RTCMInterval) {
        Jni.setCommand("\$QXCFGPRT,0,0,,,h00000005,h00000007\r\n")
        Jni.setCommand("\$QXCFGRATE,${interval.value},1\r\n")
        Jni.setCommand("\$QXCFGMSG,2,0,1\r\n")
        type.forEach {
            Jni.setRTCMWhitelist(it.type, true)
        }
        // On every call, 1125 and 1042 are whitelisted in addition to the requested types.
        Jni.setRTCMWhitelist(1125, true)
        Jni.setRTCMWhitelist(1042, true)
    }

    override fun closeRTCM() {
        // Going through setInterval means the 1 Hz rate is also followed by a save command. Only
        // four types are then removed from the whitelist.
        setInterval(DeviceInterval.HZ_1)
        Jni.setCommand("\$QXCFGMSG,2,0,0\r\n")
        Jni.setRTCMWhitelist(RTCM.RTCM1074.type, false)
        Jni.setRTCMWhitelist(RTCM.RTCM1084.type, false)
        Jni.setRTCMWhitelist(RTCM.RTCM1094.type, false)
        Jni.setRTCMWhitelist(RTCM.RTCM1124.type, false)
    }

    override fun setInterval(interval: DeviceInterval) {
        // Every rate change is followed by a save command.
        Jni.setCommand("\$QXCFGRATE,${interval.getValue()},1\r\n")
        Jni.setCommand("\$QXCFGSAVE\r\n")
    }
}

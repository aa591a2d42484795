/*
 * Implements GnssReceiver by forwarding NMEA sentence enabling and the output interval to Jni,
 * leaving location updates and RTCM control empty.
 */
package com.lanlanix.device

import android.location.Location

import com.lanlanix.device.device.DeviceInterval

class JniDevice : GnssReceiver {
    override fun onLocationUpdate(location: Location?, callback: LocationByteCallback) {

    }

    override fun openRTCM(type: Array<RTCM>, interval: RTCMInterval) {

    }

    override fun closeRTCM() {

    }

    override fun setNMEAEnable(type: NMEA, enable: Boolean) {
        Jni.setNMEAEnable("**"+type.type,enable)
    }

    override fun setInterval(interval: DeviceInterval) {
        Jni.setMxRate(interval.getValue())
    }

}

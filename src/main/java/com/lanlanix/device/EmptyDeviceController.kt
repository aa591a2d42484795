/*
 * A GnssReceiver whose RTCM and location methods do nothing. NMEA enabling is passed to Jni, and
 * setInterval sends a single CFGNAV command with the interval value in both leading fields, so
 * 1000 gives $CFGNAV,1000,1000,3.
 */
package com.lanlanix.device

import android.location.Location

import com.lanlanix.device.device.DeviceInterval

/**
 * description：空设备控制器
 */
class EmptyDeviceController : GnssReceiver {

    override fun openRTCM(type: Array<RTCM>, interval: RTCMInterval) {}

    override fun closeRTCM() {}

    override fun onLocationUpdate(location: Location?,
                                  listener: LocationByteCallback) {}

    override fun setNMEAEnable(type: NMEA, enabled: Boolean) = Jni.setNMEAEnable("**" + type.type, enabled)

    override fun setInterval(interval: DeviceInterval) = Jni.setCommand("\$CFGNAV,${interval.getValue()},${interval.getValue()},3\r\n")

}

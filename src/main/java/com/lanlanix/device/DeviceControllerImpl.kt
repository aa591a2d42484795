/*
 * Controls the receiver through Jni calls: it switches RTCM and NMEA output on or off and sets the
 * output rate. On a location update it posts the position to the assist server with OkHttp. The
 * asynchronous reply goes to AssistDataCallback, which wraps the caller's listener.
 */
package com.lanlanix.device

import android.location.Location
import com.lanlanix.device.device.DeviceInterval
import com.lanlanix.device.util.Config
import java.util.Locale
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

internal class DeviceControllerImpl :
GnssReceiver {

    override fun openRTCM(type: Array<RTCM>, interval: RTCMInterval) {   // 打开RTCM数据输出
        // The rate is set before the per-type switches, and the same interval value is then reused
        // as the SFR rate.
        Jni.setRate(interval.value, false)
        type.forEach {
            Jni.setRTCMStatus(it.type, true)
        }
        Jni.setSFRRate(interval.value)
    }

    override fun closeRTCM() {   // 关闭RTCM数据输出
        // Only these four types are switched off, whichever types openRTCM enabled; a zero SFR
        // rate stops SFR output.
        Jni.setRTCMStatus(RTCM.RTCM1074.type, false)
        Jni.setRTCMStatus(RTCM.RTCM1084.type, false)
        Jni.setRTCMStatus(RTCM.RTCM1094.type, false)
        Jni.setRTCMStatus(RTCM.RTCM1124.type, false)
        Jni.setSFRRate(0)
    }

    override fun onLocationUpdate(location: Location, listener: LocationByteCallback) {
        // Locale.US keeps a dot as the decimal separator. For example, latitude 31.2 becomes
        // lat=31.200000 whatever the device locale is.
        val url = String.format(Locale.US,
            "${Config.assistUrl}?token=YOUR_UBLOX_TOKEN;gnss=gps,glo,qzss,bds,gal;datatype=eph,pos;lat=%.6f;lon=%.6f;alt=%.6f;pacc=1000;filteronpos", location.latitude, location.longitude, location.altitude)
        val request = Request.Builder()
            .url(url)
            .post(FormBody.Builder().build())
            .build()
        // A new client is built on each call, and enqueue runs the request off the calling thread.
        OkHttpClient().newCall(request).enqueue(AssistDataCallback(listener))
    }

    override fun setNMEAEnable(type: NMEA, isEnabled: Boolean) {   // 设置NMEA数据是否启用
        Jni.setNMEAEnable("**" + type.type, isEnabled)
    }

    override fun setInterval(interval: DeviceInterval) {
         Jni.setRate(interval.getValue(), false)
    }

}

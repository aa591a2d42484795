/*
 * Declares the Kotlin entry points of the native "device" library: registering device and pack
 * callbacks, injecting raw data, NMEA, RTCM and ephemeris, parsing bytes into fix data, setting
 * rates, RTCM, NTRIP and laser options, starting a positioning service, and firmware updates.
 * Every member is external and is bound to native code.
 */
package com.lanlanix.device

import com.lanlanix.device.listener.DeviceListener
import com.lanlanix.device.listener.PackListener

object JniImp {

    init {
        // Runs on the first access to the object, so any first call loads the library; if it
        // cannot be loaded, UnsatisfiedLinkError is thrown there.
        System.loadLibrary("device")
    }

    external fun setDeviceCallback(listener: DeviceListener)


    external fun setPackCallback(listener: PackListener)

    external fun injectData(data: ByteArray)

    external fun injectFixData(data: ByteArray)

    external fun getFixData(data: ByteArray): ByteArray?

    external  fun getFixDataList(data: ByteArray, size: Int):List<ByteArray>


    external fun setRate(rate: Int, flag: Boolean)

    external fun setCommand(bytes: ByteArray)

    external fun setMXRate(rate: Int)

    external fun setLaserStatus(open: Boolean)


    external fun setRTCMStatus(type: Int, open: Boolean)

    external fun setRTCMWhitelist(type: Int, open: Boolean)

    external fun setNtripConfig(
        ip: String,
        port: Int,
        mountPoint: String?,
        account: String?,
        mode: Int
    )

    external fun closeDeviceNtrip()

    external fun setIMURate(rate: Int)

    external fun setSFRRate(rate: Int)

    external fun setDeviceId(sn: String, id: String)

    external fun getRTCMType(src: ByteArray): IntArray

    external fun injectNmea(dataStr: String, length: Int)
    /**
     * The result is nullable, so callers must handle a null return.
     */
    external fun parseStationLocation(data: ByteArray): DoubleArray?

    external fun injectEphemeris(data: ByteArray, baseTime: Long, lat: Double, lng: Double, alt: Double, id: String)

    external fun setNMEAEnable(nmeaType:String,enable:Boolean)

    external fun startBDPA(
        appKey: String,
        appSecret: String,
        deviceId: String,
        deviceType: String,
        rootDir: String,
        logFlag: Int,
        logDir: String,
        socketDir: String,
        isWGS: Boolean
    )

    external fun removeListener()

    external fun  sendCheckFW()

    external fun update(path: String,sdkVersion:String):Array<ByteArray>

    external fun setLocation( latitude: Double, lng: Double, h: Double):ByteArray

    external fun refreshDeviceInfo()
}

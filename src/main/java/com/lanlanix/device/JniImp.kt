package com.lanlanix.device

import com.lanlanix.device.listener.DeviceListener
import com.lanlanix.device.listener.PackListener

/**
 * Every member here is bound to the native "device" library. Argument rules and return values are
 * decided there.
 */
object JniImp {

    /**
     * Runs once, on first access to JniImp, so the native library is loaded before any external
     * call runs. If the library is missing, that first access fails with UnsatisfiedLinkError.
     */
    init {
        System.loadLibrary("device")
    }

    external fun setDeviceCallback(flag: DeviceListener)


    external fun setPackCallback(flag: PackListener)

    external fun injectData(data: ByteArray)

    external fun injectFixData(data: ByteArray)

    external fun getFixData(data: ByteArray): ByteArray?

    external  fun getFixDataList(data: ByteArray, size: Int):List<ByteArray>


    external fun setRate(rate: Int, miPush: Boolean)

    external fun setCommand(bytes: ByteArray)

    external fun setMXRate(rate: Int)

    external fun setLaserStatus(open: Boolean)


    external fun setRTCMStatus(type: Int, open: Boolean)

    external fun setRTCMWhitelist(type: Int, open: Boolean)

    external fun setNtripConfig(
        ip: String,
        port: Int,
        mounting: String?,
        account: String?,
        head: Int
    )

    external fun closeDeviceNtrip()

    external fun setIMURate(rate: Int)

    external fun setSFRRate(rate: Int)

    external fun setDeviceId(sn: String, id: String)

    external fun getRTCMType(src: ByteArray): IntArray

    external fun injectNmea(dataStr: String, length: Int)
    external fun parseStationLocation(data: ByteArray): DoubleArray?

    external fun injectEphemeris(third_data: ByteArray, uTime: Long, lat: Double, lng: Double, alt: Double, id: String)

    external fun setNMEAEnable(nmeaType:String,enable:Boolean)

    external fun startBDPA(
        appKey: String,
        secret: String,
        imei: String,
        api: String,
        filesDir: String,
        level: Int,
        path: String,
        baseImei: String,
        initPos: Boolean
    )

    external fun removeListener()

    external fun  sendCheckFW()

    external fun update(path: String,sdkVersion:String):Array<ByteArray>

    external fun setLocation( latitude: Double, lng: Double, h: Double):ByteArray

    external fun refreshDeviceInfo()
}

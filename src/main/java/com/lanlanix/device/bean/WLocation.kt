/*
 * Extends Android Location with receiver values such as satellite counts, differential age,
 * dilution-of-precision figures, fix status and a UTC string. The DOP fields stay null until
 * refreshed, and the vertical accuracy getter returns the settable mVerticalAccuracy.
 */
package com.lanlanix.device.bean

import android.location.Location

/**
 * 位置信息
 * @param providerName 提供者
 */
class WLocation(providerName: String) : Location(providerName) {
    var nSatsInView = 0 //可视卫星数
    var nSatsInUse = 0 //用于计算的卫星数
    var diffAge = 0F //差分ctc
    var hDOP :Double? = null
    var vDOP :Double? = null
    var pDOP :Double? = null
    fun refreshHDOP(num: Double) {
        hDOP =  num
    }
    fun refreshVDOP(num: Double) {
        vDOP =  num
    }
    fun refreshPDOP(num: Double) {
        pDOP =  num
    }
    var fixStatus = 0
    var mVerticalAccuracy = 0F
    override fun getVerticalAccuracyMeters(): Float {
        return mVerticalAccuracy
    }
    var altitudeCorr = 0F  //海拔高改正

    /**
     * Both arrays are created on first access with three zeros and must be filled in place, since
     * the properties are read-only.
     */
    val accXYZ by lazy  { FloatArray(3) { 0F } } //测量加速度x,y,z
    val palXYZ by lazy { FloatArray(3) { 0F } } //测量磁场。x,y,z
    var power = 0
    /**
     * 格式为：HHMMSS
     */
    var utc: String? = null
}

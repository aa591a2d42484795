package com.lanlanix.device.listener

import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.bean.WLocation

/**
 * 信息获取监听器
 */
interface DeviceListener {

    /**
     * 读取设备信息监听
     */
    fun onDeviceInfoReceive(deviceInfo: DeviceInfo)

    /**
     * 主动读取坐标信息监听
     */
    fun onLocationReceive(location: WLocation)

    /**
     * 主动读取卫星信息监听
     */
    fun onSatelliteReceive(satelliteList: List<IntArray>)

    /**
     * 主动读取激光灯状态信息监听
     */
    fun onLaserStatusReceive(isOpen: Boolean)

    /**
     * 主动读取电池信息监听
     */
    fun onBatteryInfoReceive(percent: Int, isCharging: Boolean)

    /**
     * RTCM数据监听
     */
    fun onRTCMReceive(byteArray: ByteArray)

    /**
     * NMEA数据监听
     * @param byteArray 从0x24开始，到0x0d0A 结束
     */
    fun onNMEAReceive(byteArray: ByteArray)

    /**
     * sfr数据监听
     * @param byteArray 内容包含起始标识：55 AA，长度：2 字节，类型：2 字节、校验：2 字节
     */
    fun onSFRReceive(byteArray: ByteArray)

    /**
     * IMU数据监听
     * @param array
     * 0：dataFlag 标志位，0=即时采集，1=陀螺固零，2=加速固零
     * 1,2,3：陀螺末固零数据，但是要乘以标度因数才是真实值：0.005F* data /8192; 单位弧度/秒
     * 4,5,6：加速度末固零数据，但是要乘以标度因数才是真实值：0.0334F*data /8192 ;    单位米/秒
     * 7,8,9：陀螺固零数据，但是除以900才是真实值
     * 10,11,12：加速度固零数据，但是除以400才是真实值

     */
    fun onIMUReceive(array: FloatArray)

    /**
     * IMU固定频率数据监听
     * @param timeArray    时间，100hz 时候是size10   /    10hz  20hz  50hz 时候是 size1
     * @param accX         单位：g
     * @param accY         单位：g
     * @param accZ         单位：g
     * @param gyroX        单位：弧度
     * @param gyroY        单位：弧度
     * @param gyroZ        单位：弧度
     */
    fun onIMUFixedUpdateReceive(timeArray: IntArray, accX: FloatArray, accY: FloatArray, accZ: FloatArray, gyroX:FloatArray, gyroY:FloatArray, gyroZ:FloatArray)


    /**
     * 数据循环返回监听
     * @param byteArray 数据
     */
    fun onDataReceive(byteArray: ByteArray)


    /**
     * 账号信息循环返回监听
     */
    fun onAccountReceive(ip: String, port: Int,  account: String, mountPoint: String, mode: Int)

    /**
     * ntrip连接状态回复监听
     * @param response 链接质量回复
     */
    fun onNtripResponse(response: String)
}

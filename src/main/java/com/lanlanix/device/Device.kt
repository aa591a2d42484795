/*
 * Declares the operations a positioning device offers: connecting with an optional
 * CoordinateSystem, registering listeners for location, satellites, states, NMEA, RTCM, IMU,
 * signal strength and attachment, setting a correction account, controlling RTCM output, laser,
 * IMU rate and interval, and updating firmware. Some setters have a matching remover, such as
 * removeRssiListener for getRssi and unregisterAttachmentStateListener for
 * registerAttachmentStateListener, and both attachment methods take a Context. Every getter except
 * isUseCors returns a nullable value, so callers must handle null results.
 */
package com.lanlanix.device

import android.content.Context
import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.device.DeviceInterval
import com.lanlanix.device.listener.AttachmentStateListener
import com.lanlanix.device.listener.DeviceStatesListener
import com.lanlanix.device.listener.NMEAListener
import com.lanlanix.device.listener.ProgressListener
import com.lanlanix.device.listener.RSSIListener
import com.lanlanix.device.listener.RTCMListener
import com.lanlanix.device.listener.SatelliteListener
import com.lanlanix.device.listener.WLocationListener
import com.lanlanix.device.util.DeviceType

interface Device {

    fun getCoordinateSystem(): CoordinateSystem?

    fun setCoordinateSystem(coordinateSystem: CoordinateSystem)

    fun connect(context: Context)

    fun connect(context: Context, coordinateSystem: CoordinateSystem)

    fun disconnect()

    fun registerLocationListener(listener: WLocationListener)

    fun registerSatelliteListener(listener: SatelliteListener)

    fun registerSatesListener(listener: DeviceStatesListener)

    /**
     * Unlike the register methods, this setter accepts null.
     */
    fun setNMEAListener(listener: NMEAListener?)

    fun registerRTCMAListener(listener: RTCMListener)

    fun setIMUListener(callback: (FloatArray) -> Unit)

    /**
     * The callback takes a LongArray followed by six FloatArray values.
     */
    fun setIMUFixedUpdateListener(callback: (LongArray, FloatArray, FloatArray, FloatArray, FloatArray, FloatArray, FloatArray) -> Unit)

    fun getName(): String?

    fun setAccount(ip: String, port: Int, account: String, password: String, mountPoint: String)

    fun setImuRate(rate:Int)

    fun resetAccount()

    fun setLaserState(isOpen: Boolean)

    /**
     * Takes the RTCM message types as an array plus one shared RTCMInterval, while closeRTCM takes
     * no arguments.
     */
    fun openRTCM(type: Array<RTCM>, interval: RTCMInterval)

    fun closeRTCM()

    fun setInterval(interval: DeviceInterval)

    fun isLaserOpen(): Boolean?

    fun getDeviceInfo(): DeviceInfo?

    fun setAccountToDevice(ip: String, port: Int, account: String, password: String, mountPoint: String)

    fun closeDeviceNtrip()

    fun isUseCors():Boolean

    fun getDeviceType(): DeviceType?

    fun getStationLocation(): DoubleArray?

    fun setNMEAEnable(nema: NMEA, enable: Boolean)

    fun updateFirmware(context: Context, progressListener: ProgressListener)

    fun getRssi(rssiListener: RSSIListener)

    fun removeRssiListener()

    fun registerDataRate(onDataRateCallback: (Int) -> Unit, onDiffRateCallback: (Int) -> Unit)

    fun registerAttachmentStateListener(context: Context, listener: AttachmentStateListener)

    fun unregisterAttachmentStateListener(context: Context)

}

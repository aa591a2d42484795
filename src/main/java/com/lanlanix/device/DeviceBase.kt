/*
 * Shared base for devices that keeps the connection context, coordinate system, device info and
 * listener references, and owns at most one correction session (StationSession) whose incoming
 * bytes go to the subclass's handleData. Sessions arrive through setAccount or applyDiffImp, which
 * compares session types before startDiffImp wires the callbacks and replaces the old session.
 * Byte rates for device data (updateDataRate) and correction data are measured over windows longer
 * than one second and pushed to the callbacks set by registerDataRate. disconnect cancels the job
 * and the session and drops the listener references, while many optional features answer with
 * fixed defaults that subclasses may override.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.core.content.ContextCompat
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
import com.lanlanix.device.util.AttachmentState
import com.lanlanix.device.util.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class DeviceBase : DeviceRoot() {

    /**
     * Must be set before equals or hashCode is used, because both compare devices by this value
     * alone and reading a lateinit property early throws UninitializedPropertyAccessException.
     */
    lateinit var mAddress: String

    var mCoordinateSystem = CoordinateSystem.WGS84

    var mDeviceInfo: DeviceInfo? = null

    var context: Context? = null

    var job: Job? = null

    var laserOpen: Boolean? = null

    /**
     * The active correction session, or null; isUseCors and getStationLocation read it, and a
     * failure of the session leads to resetAccount.
     */
    var diffImp: StationSession? = null

    /**
     * Window state for the correction-data rate in startDiffImp; a start time of 0 means no window
     * is open yet.
     */
    var dataRateBytes: Int = 0
    var dataRateStartTime: Long = 0
    var dataRateCallback: ((Int) -> Unit)? = null
    var diffRateCallback: ((Int) -> Unit)? = null

    var statesListener: DeviceStatesListener? = null

    var locationListener: WLocationListener? = null
    var nmeaListener: NMEAListener? = null
    var rtcmListener: RTCMListener? = null
    var protocol: GnssReceiver? = null

    fun startDiffImp(diff: StationSession) {
        // Each chunk from the session goes to handleData first; the rate is only tracked while a
        // diff-rate callback is registered.
        diff.dataCallback = {
            handleData(it)
            diffRateCallback?.let { _ ->
                val currentTimeMillis = System.currentTimeMillis()
                val oldTime = dataRateStartTime
                // The first chunk only opens the window, and its size is not counted. Example:
                // 3000 bytes gathered over 1500 ms report 3000*1000/1500 = 2000 bytes per second,
                // and then the window restarts at zero.
                if (oldTime != 0L) {
                    val elapsed = (currentTimeMillis - oldTime).toInt()
                    dataRateBytes += it.size
                    if (elapsed > 1000) {
                        diffRateCallback?.invoke(dataRateBytes * 1000 / elapsed)
                        dataRateBytes = 0
                        dataRateStartTime = currentTimeMillis
                    }
                } else {
                    dataRateBytes = 0
                    dataRateStartTime = currentTimeMillis
                }
            }
        }
        diff.failureCallback = {
            resetAccount()
        }
        // The previous session is cancelled before the new one is stored, so at most one session
        // is kept here.
        diffImp?.cancel()
        diffImp = diff
    }

    final override fun registerDataRate(
        onDataRateCallback: (Int) -> Unit,
        onDiffRateCallback: (Int) -> Unit,
    ) {
        dataRateCallback = onDataRateCallback
        diffRateCallback = onDiffRateCallback
    }

    final override fun isUseCors(): Boolean = diffImp != null

    override fun connect(context: Context) {
        val adapter = ContextCompat.getSystemService(context, BluetoothManager::class.java)
            ?.adapter
        // A running Bluetooth discovery is cancelled before connecting.
        if (adapter?.isDiscovering == true) {
            adapter.cancelDiscovery()
        }
        // Only the application context is kept, so the stored reference does not hold on to an
        // Activity.
        this.context = context.applicationContext
    }

    /**
     * The coordinate system is stored before connect runs, so subclass connect overrides already
     * see the new value.
     */
    final override fun connect(context: Context, coordinateSystem: CoordinateSystem) {
        this.mCoordinateSystem = coordinateSystem
        connect(context)
    }

    final override fun getCoordinateSystem(): CoordinateSystem {
        return mCoordinateSystem
    }

    /**
     * Cancels the job and the correction session and drops info, context and listeners; the
     * data-rate callbacks and protocol are left as they are.
     */
    override fun disconnect() {
        job?.cancel()
        job = null
        diffImp?.cancel()
        diffImp = null
        mDeviceInfo = null
        context = null
        locationListener = null
        statesListener = null
        nmeaListener = null
        rtcmListener = null
    }

    final override fun registerSatesListener(listener: DeviceStatesListener) {
        statesListener = listener
    }

    internal fun notifyConnectionState(connect: Boolean) {
        statesListener?.onConnectionStateChange(connect)
    }

    final override fun registerLocationListener(listener: WLocationListener) {
        locationListener = listener
    }

    override fun registerSatelliteListener(listener: SatelliteListener) {

    }

    final override fun setNMEAListener(nmeaListener: NMEAListener?) {
        this.nmeaListener = nmeaListener
    }

    internal abstract fun handleData(data: ByteArray)

    override fun registerAttachmentStateListener(
        context: Context,
        listener: AttachmentStateListener,
    ) {
        // Without attachment support, the listener is told DataLost at once and is not kept.
        listener.onAttachmentStateChanged(AttachmentState.DataLost)
    }

    override fun unregisterAttachmentStateListener(context: Context) {

    }

    final override fun registerRTCMAListener(listener: RTCMListener) {
        rtcmListener = listener
    }

    override fun isLaserOpen(): Boolean? {
        return laserOpen
    }

    override fun setAccountToDevice(
        ip: String,
        port: Int,
        account: String,
        password: String,
        mountPoint: String,
    ) {

    }

    override fun closeDeviceNtrip() {

    }



    /**
     * Builds an NTRIP client session and hands it to applyDiffImp, which may reject it; state
     * codes from the client are reported through notifyError.
     */
    override fun setAccount(ip: String, port: Int, account: String, password: String, mountPoint: String) {
        applyDiffImp(
            NtripClient(ip, port, account, password, mountPoint, 50, null, { state ->
                notifyError(state)
            })
        )
    }

    internal fun applyDiffImp(diffImp: StationSession) {
        this.diffImp?.let {
            // A session whose type is lower than the running one never replaces it: a blocked
            // ReceiverBase reports error 2101, and otherwise the new session is cancelled. A
            // session of equal or higher type replaces the current one through startDiffImp.
            if (diffImp.type < it.type) {
                if (this is ReceiverBase && attachmentBlocked) {
                    notifyError(2101)
                } else {
                    diffImp.cancel()
                }
                return
            }
        }
        startDiffImp(diffImp)
    }

    fun notifyError(errorCode: Int) {
        val errorStr = Config.getErrorStr(errorCode)
        // The listener is read only when the coroutine runs on the main thread, so if disconnect
        // clears it before then, the error is dropped.
        CoroutineScope(Dispatchers.Main).launch {
            locationListener?.onError(errorCode, errorStr)
        }
    }

    final override fun hashCode(): Int {
        return mAddress.hashCode()
    }

    /**
     * Two devices are equal when their addresses match, whatever their subclass, and hashCode uses
     * the same key.
     */
    final override fun equals(other: Any?): Boolean {
        return other is DeviceBase && mAddress == other.mAddress
    }

    final override fun getDeviceInfo(): DeviceInfo? {
        return mDeviceInfo
    }

    final override fun getStationLocation(): DoubleArray? {
        return diffImp?.stationLocation
    }

    override fun setNMEAEnable(nema: NMEA, enabled: Boolean) {
        protocol?.setNMEAEnable(nema, enabled)
    }

    override fun updateFirmware(context: Context, progressListener: ProgressListener) {
        // The default firmware update fails at once with Config's upgrade error.
        progressListener.onError(Config.getUpgradeErr())
    }

    override fun getRssi(rssiListener: RSSIListener) {
        // Without RSSI support, the listener receives 0 once.
        rssiListener.onRSSIReceiver(0)
    }

    override fun removeRssiListener() {

    }

    final override fun setInterval(interval: DeviceInterval) {
        protocol?.setInterval(interval)
    }

    override fun openRTCM(type: Array<RTCM>, interval: RTCMInterval) {
        // The array is copied, so later changes by the caller do not reach the protocol.
        protocol?.openRTCM(type.copyOf(), interval)
    }

    final override fun closeRTCM() {
        protocol?.closeRTCM()
    }

    override fun setIMUListener(callback: (FloatArray) -> Unit) {

    }

    override fun setIMUFixedUpdateListener(callback: (LongArray, FloatArray, FloatArray, FloatArray, FloatArray, FloatArray, FloatArray) -> Unit) {

    }

    final override fun setImuRate(rate: Int) {
        Jni.setIMURate(rate)
    }

    var byteCountStartTime: Long = 0L

    var byteCount: Int = 0

    /**
     * The first call after registration only opens the window and does not count its size. After
     * that, bytes accumulate until more than 1000 ms have passed; then the rate is reported and a
     * new window starts. Example: 1200 bytes over 1200 ms give 1200*1000/1200 = 1000 bytes per
     * second.
     */
    fun updateDataRate(size: Int) {
        dataRateCallback?.let {
            val currentTimeMillis = System.currentTimeMillis()
            val oldTime = byteCountStartTime
            if (oldTime != 0L) {
                val diff = (currentTimeMillis - oldTime).toInt()
                byteCount += size
                if (diff > 1000) {
                    it.invoke(byteCount * 1000 / diff)
                } else {
                    return
                }
            }
            byteCount = 0
            byteCountStartTime = currentTimeMillis
        }
    }
}

/*
 * Extends the device base for receivers driven through native bindings (Jni, AttachmentNative) and
 * a send channel. A firmware update starts a download, registers a pack callback and keeps the
 * progress listener until the native side reports no missing packs or disconnect fails the update
 * with error 1. Account changes honour attachmentBlocked, and resetAccount drops the correction
 * session and requests a new package in the background with the current device info. initProtocol
 * picks the protocol implementation once, from the model string.
 */
package com.lanlanix.device

import android.content.Context
import android.util.Base64
import com.lanlanix.device.listener.AttachmentStateListener
import com.lanlanix.device.listener.PackListener
import com.lanlanix.device.listener.ProgressListener
import com.lanlanix.device.listener.SatelliteListener
import com.lanlanix.device.util.AttachmentNative
import com.lanlanix.device.util.Config
import com.lanlanix.device.util.FileUtil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch

/**
 * 终端- 基类
 */
abstract class ReceiverBase : DeviceBase() {
    /**
     * Outgoing bytes; sendProtocolReset and setPacks write to it, and disconnect cancels and
     * clears it.
     */
    var sendChannel: Channel<ByteArray>? = null

    var progressListener: ProgressListener? = null

    var packageName = ""

    /**
     * When true, setAccount and lower-type sessions in applyDiffImp report error 2101 instead of
     * starting a session.
     */
    var attachmentBlocked = false

    var imuValues = FloatArray(6) { 0F }

    /**
     * Firmware chunks; the pack callback in updateFirmware looks up the requested indices here and
     * ignores callbacks while this is null.
     */
    internal var packs: Array<ByteArray>? = null

    var imuCallback: ((FloatArray) -> Unit)? = null
    var imuFixedCallback: ((LongArray, FloatArray, FloatArray, FloatArray, FloatArray, FloatArray, FloatArray) -> Unit)? = null

    fun sendProtocolReset() {
        // trySendBlocking blocks the calling thread while the channel is full; with no channel,
        // the reset is skipped.
        sendChannel?.trySendBlocking(
            "\r\nWONCANPROTOCOLRESET\r\n".toByteArray(Charsets.UTF_8)
        )
    }

    final override fun setIMUListener(callback: (FloatArray) -> Unit) {
        imuCallback = callback
    }

    final override fun setIMUFixedUpdateListener(callback: (LongArray, FloatArray, FloatArray, FloatArray, FloatArray, FloatArray, FloatArray) -> Unit) {
        imuFixedCallback = callback
    }

    var dataChannel: Channel<ByteArray>? = null

    var batteryPercent: Int = 0

    var satelliteListener: SatelliteListener? = null

    final override fun isLaserOpen(): Boolean? {
        return laserOpen
    }

    override fun connect(context: Context) {
        super.connect(context)
        // The package name is kept after the base connect has stored the application context.
        packageName = context.packageName
    }

    final override fun registerSatelliteListener(listener: SatelliteListener) {
        this.satelliteListener = listener
    }

    /**
     * Base cleanup runs first, then the native listeners and attachment monitoring are released,
     * and an update still in progress is failed with error 1 before its listener is dropped.
     */
    override fun disconnect() {
        super.disconnect()
        Jni.removeListener()
        AttachmentNative.disconnect()
        sendChannel?.cancel()
        sendChannel = null

        progressListener?.let {
            it.onError(Config.getProgressErrorStr(1))
            progressListener = null
        }

        dataChannel?.cancel()
        dataChannel = null
    }

    final override fun setLaserState(enabled: Boolean) {
        Jni.setLaserStatus(enabled)
    }

    final override fun setAccountToDevice(
        ip: String,
        port: Int,
        account: String,
        password: String,
        mountPoint: String,
    ) {
        // The credentials are the Base64 of account:password without line breaks, the same form as
        // HTTP Basic authentication, and go to the device's own NTRIP configuration.
        val credentials = Base64.encodeToString(
            "$account:$password".toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP,
        )
        Jni.setNtripConfig(ip, port, mountPoint, credentials, 1)
    }

    final override fun closeDeviceNtrip() {
        Jni.closeDeviceNtrip()
    }

    internal open fun onRawData(data: ByteArray) {

    }

    final override fun registerAttachmentStateListener(
        context: Context,
        listener: AttachmentStateListener,
    ) {
        AttachmentNative.start(listener)
    }

    final override fun unregisterAttachmentStateListener(context: Context) {
        AttachmentNative.stop()
    }

    /**
     * Values are copied before the coroutine starts, so the request on the IO dispatcher uses the
     * device info and coordinate system as of this call; without device info, no request is made.
     */
    final override fun resetAccount() {
        diffImp?.cancel()
        diffImp = null
        mDeviceInfo?.let {
            val serialNumber = it.serialNumber
            val deviceID = it.deviceID
            val coordinateSystem = mCoordinateSystem
            CoroutineScope(Dispatchers.IO).launch {
                NewPackageRequest(
                    deviceID,
                    serialNumber,
                    this@ReceiverBase,
                    coordinateSystem,
                )
            }
        }
    }

    /**
     * Changing the system restarts corrections, so a new package is requested with the new
     * coordinate system.
     */
    final override fun setCoordinateSystem(coordinateSystem: CoordinateSystem) {
        mCoordinateSystem = coordinateSystem
        resetAccount()
    }

    final override fun setAccount(
        ip: String,
        port: Int,
        account: String,
        password: String,
        mountPoint: String,
    ) {
        // A blocked receiver reports 2101 and keeps any current session.
        if (attachmentBlocked) {
            notifyError(2101)
            return
        }
        super.setAccount(ip, port, account, password, mountPoint)
    }

    open fun setPacks(packs: Array<ByteArray>) {
        this.packs = packs
        // After the packs are stored, an empty array is pushed through the send channel; with no
        // channel, only the packs are stored.
        sendChannel?.trySendBlocking(ByteArray(0))
    }

    open fun onPacksReceived(packs: Array<ByteArray>) {

    }

    final override fun updateFirmware(context: Context, listener: ProgressListener) {
        val info = mDeviceInfo
        // Without device info there is no serial number or model to query, so error 2 is reported
        // and no callback is registered.
        if (info == null) {
            listener.onError(Config.getProgressErrorStr(2))
            return
        }
        val file = File(context.getExternalFilesDir("download"), "firmware.bin")
        FileUtil.createOrExistsFile(file)
        val call = FileUtil.getVersionCall(info.serialNumber, info.model, info.firmwareVersion)
        // The download runs asynchronously through the enqueued call.
        call.enqueue(DownloadRequestCallback(listener, file, this))

        JniImp.setPackCallback(object : PackListener {
            override fun onPackCallback(packIndex: IntArray) {
                packs?.let { p ->
                    if (packIndex.isEmpty()) {
                        // An empty index list means every pack was accepted: the update is over.
                        progressListener?.let {
                            progressListener = null
                            it.onProgress(100)
                        }
                    } else {
                        // A non-empty list names the pack indices the device still needs, and each
                        // index must lie inside packs or the lookup throws. Example: [0, 3] sends
                        // packs 0 and 3 on to onPacksReceived.
                        val packages = mutableListOf<ByteArray>()

                        packIndex.forEach { index ->
                            packages.add(p[index])
                        }

                        onPacksReceived(packages.toTypedArray())
                    }
                }
            }
        })

        // Set after the callback is registered; the empty-index branch reports 100 only while this
        // listener is held.
        progressListener = listener
    }

    open fun initProtocol() {
        // Runs once: an existing protocol is kept, and without device info nothing is chosen yet.
        if (protocol != null) return

        val deviceInfo = mDeviceInfo ?: return

        try {
            // The seventh character of the model is parsed as a number; for example, a 2 there
            // selects GnssConfigurator. A model shorter than seven characters, or one with a
            // non-digit there, throws; the stack trace is printed and protocol stays null, so a
            // later call tries again.
            protocol = when (deviceInfo.model.substring(6, 7).toInt()) {
                1, 4 -> JniDevice()
                2 -> GnssConfigurator()
                7 -> EmptyDeviceController()
                8, 9 -> DeviceCommandController()
                else -> DeviceControllerImpl()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Once packs are dropped, later pack callbacks do nothing.
     */
    fun clearPacks() {
        packs = null
    }
}

/*
 * Starts a native BDPA session as soon as the client is built, passing the app credentials, device
 * identity, app storage paths and a WGS84 flag. GGA sentences are ignored by this session.
 */
package com.lanlanix.device

import android.content.Context

class BdpaClient(
    private val context: Context,
    private val appKey: String,
    private val appSecret: String,
    private val deviceType: String,
    private val deviceId: String,
    private val coordinateSystem: CoordinateSystem,
    deviceSn: String?,
    listener: (Int) -> Unit,
) : StationSession(deviceSn, 99, listener) {

    override val type: Int get() {
        return sessionType
    }

    private val sessionType = 99

    /**
     * Runs during construction, after the properties above are set, so the native session is
     * started before the caller gets the client.
     */
    init {
        startBdpa()
    }

    override fun onMessage(gga: String) {

    }

    fun startBdpa() {
        val filePath = context.filesDir.path
        val logPath = context.getExternalFilesDir("qxlog")!!.absolutePath
        // The last argument is true only when WGS84 is selected, and the log directory is passed
        // for both path arguments that take it.
        Jni.startBDPA(
                appKey,
                appSecret,
                deviceId,
                deviceType,
                logPath,
                1,
                logPath,
                filePath,
                coordinateSystem == CoordinateSystem.WGS84)
    }
}

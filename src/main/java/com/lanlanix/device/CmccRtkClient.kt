/*
 * Runs a station session through the JniLib SDK. On construction it registers the device or user
 * identity, picks a server port from the coordinate system, sets an optional mount point and
 * starts the SDK with an event callback. Outgoing GGA sentences go to the SDK through onMessage.
 * SDK events come back through handleEvent, which passes their bytes to handleData and turns known
 * sub-codes into the session's status codes through dispatchStatus. cancel shuts down the base
 * session first and then stops the SDK.
 */
package com.lanlanix.device

import com.cmcc.sy.hap.sdk.JniLib
import com.cmcc.sy.hap.sdk.ServerPortEnum

internal class CmccRtkClient(
    private val sessionType: Int,
    private val coordinateSystem: CoordinateSystem,
    private val deviceId: String,
    private val userId: String?,
    private val userToken: String?,
    private val mountPoint: String?,
    deviceSn: String?,
    listener: (Int) -> Unit

) : StationSession(deviceSn, sessionType, listener) {
    /**
     * Starting from init means the SDK is configured and running as soon as the object exists, so
     * no separate start call is needed by callers.
     */
    init {
        start()
    }

    /**
     * Reports the same sessionType that was handed to StationSession's constructor.
     */
    override val type: Int get() {
        return sessionType
    }

    override fun onMessage(gga: String) {
        JniLib.sendGGA(gga)
    }

    /**
     * The base session is cancelled before the SDK is stopped.
     */
    override fun cancel() {
        super.cancel()
        JniLib.stopSdk()
    }

    private fun start() {
        startSdk()
    }

    private fun startSdk() {
        // Without a userId only the device ID is registered; with one, userId, the possibly null
        // userToken and deviceId are passed together.
        if (userId == null) {
            JniLib.setDeviceID(deviceId) // 设备唯一标识
        } else {
            JniLib.setTimeUserInfo(userId, userToken, deviceId)
        }

        // Every coordinate system other than CGCS2000 falls to CMCC_PORT_B.
        if (coordinateSystem == CoordinateSystem.CGCS2000) {
            JniLib.setServerPort(ServerPortEnum.CMCC_PORT_A)
        } else {
            JniLib.setServerPort(ServerPortEnum.CMCC_PORT_B)
        }

        // A null mountPoint skips the call entirely rather than passing null to the SDK.
        if (mountPoint != null) {
            JniLib.setMountPoint(mountPoint)
        }

        // Each SDK event carries bytes, a code and a sub-code, and is forwarded with this client
        // to the companion handler.
        JniLib.startSdk { bytes, code, subCode ->
            handleEvent(this, bytes, code, subCode)
        }
    }

    companion object {
        // SDK event codes are mapped to the session's own status codes
        private fun handleEvent(self: CmccRtkClient, bytes: ByteArray?, code: Int?, subCode: Int?) {
            // Code 0 is ignored. Any other code, null included, treats bytes as payload, so bytes
            // must be non-null then or the !! throws. handleData runs before any status is
            // dispatched.
            when (code) {
                0 -> {

                }

                else -> {
                    self.handleData(bytes!!)
                    // Sub-codes not listed dispatch nothing. 1001 maps to 1201 and 5001 to 1231,
                    // while 3001 through 3041 map in listed order onto 1211 through 1230, for
                    // example 3010 to 1217.
                    when (subCode) {
                        1001 -> {
                            self.dispatchStatus(1201)
                        }

                        3001 -> {
                            self.dispatchStatus(1211)
                        }

                        3002 -> {
                            self.dispatchStatus(1212)
                        }

                        3003 -> {
                            self.dispatchStatus(1213)
                        }

                        3005 -> {
                            self.dispatchStatus(1214)
                        }

                        3008 -> {
                            self.dispatchStatus(1215)
                        }

                        3009 -> {
                            self.dispatchStatus(1216)
                        }

                        3010 -> {
                            self.dispatchStatus(1217)
                        }

                        3011 -> {
                            self.dispatchStatus(1218)
                        }

                        3012 -> {
                            self.dispatchStatus(1219)
                        }

                        3016 -> {
                            self.dispatchStatus(1220)
                        }

                        3017 -> {
                            self.dispatchStatus(1221)
                        }

                        3019 -> {
                            self.dispatchStatus(1222)
                        }

                        3020 -> {
                            self.dispatchStatus(1223)
                        }

                        3021 -> {
                            self.dispatchStatus(1224)
                        }

                        3022 -> {
                            self.dispatchStatus(1225)
                        }

                        3025 -> {
                            self.dispatchStatus(1226)
                        }

                        3026 -> {
                            self.dispatchStatus(1227)
                        }

                        3030 -> {
                            self.dispatchStatus(1228)
                        }

                        3031 -> {
                            self.dispatchStatus(1229)
                        }

                        3041 -> {
                            self.dispatchStatus(1230)
                        }

                        5001 -> {
                            self.dispatchStatus(1231)
                        }

                    }
                }
            }
        }
    }
}

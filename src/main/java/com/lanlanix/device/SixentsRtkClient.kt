/*
 * Runs a station session through the Sixents SDK singleton. On construction it builds a config
 * with AK credentials, device details, a fixed mount point, a data callback, a status callback and
 * a server port chosen by coordinate system. It then initialises the SDK and starts it only if
 * init returns 0. Incoming data goes to handleData, while SDK status values are only logged and
 * never reach the listener. cancel finalises the SDK and swallows any exception.
 */
package com.lanlanix.device

import com.sixents.sdk.base.SixentsSDKManagerImp
import com.sixents.sdk.conf.SdkConf.SdkConfBuilder
import com.sixents.sdk.types.APIType
import com.lanlanix.device.util.LogUtil

internal class SixentsRtkClient(
    private val sessionType: Int,
    val coordinateSystem: CoordinateSystem,
    private val appKey: String,
    private val appSecret: String,
    private val deviceType: String,
    private val deviceId: String,
    deviceSn: String?,
    listener: (Int) -> Unit

) : StationSession(deviceSn, sessionType, listener) {

    init {
        start()
    }

    override val type: Int get() {
        return sessionType
    }

    override fun onMessage(gga: String) {
        SixentsSDKManagerImp.getInstance().sdkSendGGAStr(gga)
    }

    override fun cancel() {
        super.cancel()
        try {
            SixentsSDKManagerImp.getInstance().sdkFinal()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun start() {
        configureAndStart()
    }

    private fun configureAndStart() {
        // 设置用户信息
        val conf = SdkConfBuilder()
            .keyType(APIType.API_TYPE_AK)
            .key(appKey)
            .secret(appSecret)
            .devID(deviceId)
            .devType(deviceType)
            .mountPoint("RTCM32_GRECJ_S1")
            .diffDataCallBack { bytes, code ->
                handleDiffData(this, bytes, code)
            }
            .statusCallBack {
                logStatus(it)
            }

        // CGCS2000 uses port 8003 and every other coordinate system uses 8005.
        if (coordinateSystem == CoordinateSystem.CGCS2000) {
            conf.serverPort(8003)
        } else {
            conf.serverPort(8005)
        }

        val res = SixentsSDKManagerImp.getInstance().sdkInit(conf.build())
        // A non-zero init result returns without starting the SDK and without dispatching a
        // status, so the session then receives no data.
        if (res != 0) {
            return
        }
        SixentsSDKManagerImp.getInstance().sdkStart()
    }

    companion object {
        private fun handleDiffData(self: SixentsRtkClient, bytes: ByteArray?, code: Int) {
            // Null buffers are dropped before reaching handleData.
            bytes ?: return
            self.handleData(bytes)
        }

        /**
         * Status values are written to the log only and are not passed to dispatchStatus.
         */
        private fun logStatus(status: Int) {
            LogUtil.i("diff sixent onStatus: $status")
        }
    }
}

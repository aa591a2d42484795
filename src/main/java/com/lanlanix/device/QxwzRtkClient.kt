/*
 * Runs a station session through the Qxwz RtcmSDKManager singleton for the given context.
 * Construction builds AK account credentials and an SDK config whose callback is a
 * QxwzCallbackAdapter on the main looper, then inits the SDK and requests auth. The stream only
 * starts later, when the adapter sees a successful auth. context and coordinateSystem are internal
 * because the adapter reads them.
 */
package com.lanlanix.device

import android.content.Context
import android.os.Looper
import com.qxwz.sdk.configs.AccountInfo
import com.qxwz.sdk.configs.SDKConfig
import com.qxwz.sdk.core.RtcmSDKManager
import com.qxwz.sdk.types.KeyType

internal class QxwzRtkClient(
    internal val context: Context,
    private val appKey: String,
    private val appSecret: String,
    private val deviceType: String,
    private val deviceId: String,
    internal val coordinateSystem: CoordinateSystem,
    deviceSn: String?,
    private val sessionType: Int,
    listener: (Int) -> Unit
) : StationSession(deviceSn, sessionType, listener) {
    init {
        initAndAuth()
    }

    override val type: Int get() {
        return sessionType
    }

    override fun onMessage(gga: String) {
        RtcmSDKManager.getInstance(context).sendGga(gga)
    }

    /**
     * The base session is cancelled first.
     */
    override fun cancel() {
        super.cancel()

        // Any exception from stop or cleanup is printed and swallowed, so cancel still returns
        // normally.
        try {
            //停止指定账号下的账号数据流
            RtcmSDKManager.getInstance(context).stop(1)

            RtcmSDKManager.getInstance(context).cleanup()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initAndAuth() {
        val accountInfo = AccountInfo.builder()
            .setKeyType(KeyType.QXWZ_SDK_KEY_TYPE_AK)
            .setKey(appKey)
            .setSecret(appSecret)
            .setDeviceId(deviceId)
            .setDeviceType(deviceType)
            .build()
        // 构造SDK配置
        val config = SDKConfig.builder()
            .setAccountInfo(accountInfo)
            .setRtcmSDKCallback(QxwzCallbackAdapter(this))
            .setLooper(Looper.getMainLooper())
            .build()
        // init has to come before auth, because auth relies on the config and callback given to
        // init. The auth outcome arrives in the adapter's onAuth.
        RtcmSDKManager.getInstance(context).init(config)

        RtcmSDKManager.getInstance(context).auth()
    }
}

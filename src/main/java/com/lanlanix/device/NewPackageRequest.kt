/*
 * Provisions a correction session for a receiver. It posts the device id, serial number and
 * coordinate system to the account endpoint and reads back a provider type with its credentials.
 * From these it builds the matching client and hands it to device.applyDiffImp. Every failure it
 * recognises goes through device.notifyError instead.
 */
package com.lanlanix.device

import com.lanlanix.device.util.Config
import com.lanlanix.device.util.LogUtil
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Asks the maker's server which correction account the device has and starts the matching
 * session. The request runs when this is constructed, so it is built on an IO coroutine.
 * An unreadable answer reports 2001, a refused one 1042.
 */
class NewPackageRequest(
    deviceId: String,
    serialNumber: String,
    device: ReceiverBase,
    coordinateSystem: CoordinateSystem,
) {
    init {
        val listener: (Int) -> Unit = { code -> device.notifyError(code) }
        val json = JSONObject()
        json.put("device_id", deviceId)
        json.put("device_sn", serialNumber)
        json.put("coordinate_system", coordinateSystem.name)
        val request = Request.Builder()
            .url("${Config.apiUrl}/api/difference/account")
            .header("lan", Config.getLanguageStr())
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        try {
            // execute blocks until the answer arrives; use closes the response once its body has
            // been parsed as JSON.
            val answer = OkHttpClient().newCall(request).execute().use { JSONObject(it.body?.string() ?: "") }
            val data = answer.optJSONObject("data")
            val context = device.context
            // A missing session_type reads as 0, as for a bdpa account, which carries none.
            val sessionType = data?.optInt("session_type") ?: 0
            // Only an answer code of 10000 with a data object leads to a client. A required field
            // that is absent makes getString throw JSONException, which ends in 2001. An unknown
            // type gives null, which ends in 1042.
            val diff = if (answer.optInt("code") != 10000 || data == null) null else when (data.getString("type")) {
                "ntrip" -> NtripClient(data.getString("ip"), data.getInt("port"), data.getString("account"),
                    data.getString("password"), data.getString("mount_point"), sessionType, serialNumber, listener)
                "cmcc" -> CmccRtkClient(sessionType, coordinateSystem, deviceId, data.optString("user_id").ifEmpty { null },
                    data.optString("user_token").ifEmpty { null }, data.optString("mount_point").ifEmpty { null },
                    serialNumber, listener)
                "qxwz" -> context?.let {
                    QxwzRtkClient(it, data.getString("app_key"), data.getString("app_secret"),
                        data.getString("device_type"), deviceId, coordinateSystem, serialNumber, sessionType, listener)
                }
                "sixents" -> SixentsRtkClient(sessionType, coordinateSystem, data.getString("app_key"),
                    data.getString("app_secret"), data.getString("device_type"), deviceId, serialNumber, listener)
                "bdpa" -> context?.let {
                    BdpaClient(it, data.getString("app_key"), data.getString("app_secret"),
                        data.getString("device_type"), deviceId, coordinateSystem, serialNumber, listener)
                }
                else -> null
            }
            if (diff == null) listener(1042) else device.applyDiffImp(diff)
        } catch (e: JSONException) {
            listener(2001)
        } catch (e: IOException) {
            // A network failure is logged and reaches no listener.
            LogUtil.i(e.message ?: "")
        }
    }
}

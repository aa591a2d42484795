/*
 * Base class for a correction-data session that keeps a heartbeat with a server and passes
 * incoming bytes on. For a non-empty device serial, construction starts an IO coroutine that waits
 * 60 seconds and then posts the serial, again and again. HeartbeatCallback reads each reply, and
 * any code other than 10000 calls failureCallback and cancels the session. Cancelling stops the
 * loop and clears dataCallback. handleData keeps the last station position that JniImp can parse
 * from the data, and sessions sort by type.
 */
package com.lanlanix.device

import com.lanlanix.device.util.Config
import com.lanlanix.device.util.LogUtil

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

private class HeartbeatCallback(private val session: StationSession) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        LogUtil.i(e.message ?: "")
    }

    override fun onResponse(call: Call, response: Response) {
        response.body?.run {
            try {
                val json = JSONObject(string())
                json.optString("message")
                val code = json.optInt("code")
                // A reply without a numeric code reads as 0 through optInt, so it also ends the
                // session. A body that is not valid JSON is only printed.
                if (code != 10000) {
                    session.failureCallback?.invoke()
                    session.cancel()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}

abstract class StationSession(deviceSn: String?,
                              open val type: Int,
                              private val listener: (Int) -> Unit) : StringCallback, Comparable<StationSession> {

    var dataCallback: ((ByteArray) -> Unit)? = null

    var failureCallback: (() -> Unit)? = null

    private var job: Job? = null

    init {
        startHeartbeat(deviceSn)
    }

    var stationLocation: DoubleArray? = null

    open fun cancel() {
        job?.cancel()
        dataCallback = null
    }

    fun dispatchStatus(status: Int) {
        listener(status)
    }

    fun handleData(data: ByteArray) {
        // Bytes with no parsable position leave the previous stationLocation unchanged, and the
        // data is forwarded either way.
        val stationLocation = JniImp.parseStationLocation(data)
        if (stationLocation != null) {
            this.stationLocation = stationLocation
        }
        dataCallback?.invoke(data)
    }

    /**
     * Sessions are ordered by type alone, so two sessions of the same type compare as 0.
     */
    override fun compareTo(other: StationSession) = type.compareTo(other.type)

    private fun startHeartbeat(deviceSn: String?) {
        if (deviceSn.isNullOrEmpty()) return
        job = CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            while (true) {
                delay(60_000)
                ensureActive()
                val client = OkHttpClient()
                val json = JSONObject().apply {
                    put("device_sn", deviceSn)
                }
                val body = json.toString().toRequestBody("application/json;charset=UTF-8".toMediaTypeOrNull())
                val request = Request.Builder()
                    .url("${Config.apiUrl}/api/difference/heart")
                    .post(body)
                    .build()
                client.newCall(request).enqueue(HeartbeatCallback(this@StationSession))
            }
        }
    }
}

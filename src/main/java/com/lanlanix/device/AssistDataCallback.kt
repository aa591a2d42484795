/*
 * Bridges an OkHttp Callback to a LocationByteCallback. A successful answer with a body is read
 * whole and passed on; a failure or any other answer is only logged with its message or status
 * code.
 */
package com.lanlanix.device

import com.lanlanix.device.util.LogUtil
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Hands the body of a successful assistance answer to the listener; failures are only logged.
 */
class AssistDataCallback(private val listener: LocationByteCallback) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        LogUtil.i("assist onFailure:${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response, and with it the body, on both branches.
        response.use {
            val body = it.body
            if (it.isSuccessful && body != null) {
                listener.onBytes(body.bytes())
            } else {
                LogUtil.i("assist response ${it.code}")
            }
        }
    }
}

/*
 * Reads the JSON answer to a request for an update package and, when its code is 10000, starts
 * downloading the package from data.url, handing ext_code, the target file and the device on to
 * FileDownloadCallback. Any failure at this stage reaches the listener as error string 3 or as the
 * server's message, while a response without a body reports nothing at all.
 */
package com.lanlanix.device

import com.lanlanix.device.listener.ProgressListener
import com.lanlanix.device.util.Config
import com.lanlanix.device.util.FileUtil
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class DownloadRequestCallback(
    private val progressListener: ProgressListener,
    private val file: File,
    private val device: ReceiverBase
) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        progressListener.onError(Config.getProgressErrorStr(3))
    }

    override fun onResponse(call: Call, response: Response) {
        response.body?.let { body ->
            val str = body.string()
            try {
                val json = JSONObject(str)
                // 10000 marks a successful request
                if(json.optInt("code") == 10000) {
                    val data = json.optJSONObject("data")
                    val url = data.optString("url")
                    val extCode = data.optString("ext_code")
                    // The same listener is passed along, so progress and errors from the download
                    // stage arrive at the same place as this stage's errors.
                    FileUtil.download(url, FileDownloadCallback(progressListener, file, extCode, device))
                }else {
                    val message = json.optString("message")
                    progressListener.onError(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // An answer that can't be read (not JSON, or no data) ends the update here.
                progressListener.onError(Config.getProgressErrorStr(3))
            }
        }
    }

}

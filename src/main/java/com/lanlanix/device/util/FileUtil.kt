/*
 * Provides network and file helpers. It starts asynchronous downloads, builds the firmware version
 * request against Config.updateUrl, and creates files together with missing parent directories. It
 * also holds two lazily compiled regex patterns. Each network helper builds its own OkHttpClient
 * per call.
 */
package com.lanlanix.device.util

import java.io.File
import java.io.IOException
import java.util.regex.Pattern

import okhttp3.Callback
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

object FileUtil {

    /**
     * Enqueues the GET on OkHttp's dispatcher, so the callback runs off the calling thread.
     */
    fun download(url: String, responseCallback: Callback) {
        val client = OkHttpClient()
        val request: Request = Request.Builder().url(url).build()
        val call: Call = client.newCall(request)
        call.enqueue(responseCallback)
    }

    /**
     * True only if the path ends up a regular file; an existing directory, failed mkdirs or failed
     * createNewFile gives false.
     */
    fun createOrExistsFile(file: File?): Boolean {
        if (file == null) return false
        if (file.exists()) return file.isFile
        val parentFile = file.parentFile
        // the parent directory must exist (or be created) before the file can be
        val parentReady = parentFile != null &&
                if (parentFile.exists()) parentFile.isDirectory else parentFile.mkdirs()
        return if (!parentReady) false else try {
            file.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }


    /**
     * Compiled on first use; for example BDA-123A or LTK-001B match.
     */
    private val attachmentPatternLazy = lazy {
        Pattern.compile("^BD[A-Z]-\\d{3}[AB]$|^LTK-\\d{3}[AB]$")
    }

    fun getAttachmentPattern(): Pattern {
        return attachmentPatternLazy.value
    }


    /**
     * Compiled on first use; for example BDPABC123456 or ZTSZ12345 match.
     */
    private val nameLazy = lazy {
        Pattern.compile("^BD[PBLUM][A-Z]{3}\\d{6}$|^LTK[A-Z]{3}\\d{6}$|^LS[GKP][A-Z]{3}\\d{6}$|^ZTSZ\\d{5,6}$|^WHand\\d{5,6}$|D30SP_[0-9A-Z]{6}$")
    }

    fun getName(): Pattern {
        return nameLazy.value
    }

    /**
     * Returns the call unexecuted; the caller executes or enqueues it. Sends sn, type and version
     * as JSON plus Config's lan header.
     */
    fun getVersionCall(sn: String, type: String, version: String): Call {
        val client = OkHttpClient()
        val json = JSONObject()
        json.put("device_sn", sn)
        json.put("device_type", type)
        json.put("version_num", version)
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = json.toString().toRequestBody(mediaType)
        val request: Request = Request.Builder()
            .url("${Config.updateUrl}/api/version/get")
            .header("lan",Config.getLanguageStr())
            .post(requestBody)
            .build()
        return client.newCall(request)
    }
}

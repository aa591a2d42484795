/*
 * Writes a successful download body to the given file while reporting progress, then passes the
 * file path and ext_code to JniImp.update and stores the returned packs on the device. Download
 * percentages are mapped onto 0..30 of the listener's scale, and transport failures and non-2xx
 * answers are both reported as error string 4.
 */
package com.lanlanix.device

import com.lanlanix.device.listener.ProgressListener
import com.lanlanix.device.util.Config
import com.lanlanix.device.util.LogUtil
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class FileDownloadCallback(
    private val progressListener: ProgressListener,
    private val file: File,
    private val extCode: String,
    private val device: ReceiverBase
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        LogUtil.i("onFailure:${e.message}")
        progressListener.onError(Config.getProgressErrorStr(4))
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            response.body?.let { body ->
                val total = body.contentLength()
                var currentProgress = 0
                var read: Int
                var current = 0L
                // FileOutputStream replaces any earlier content of the file, and both streams are
                // closed by use before the native update runs, so it sees the whole file.
                DataOutputStream(FileOutputStream(file)).use { outputStream ->
                    body.byteStream().use { inputStream ->
                        val buf = ByteArray(1024)
                        while (true) {
                            read = inputStream.read(buf)
                            if (read == -1) {
                                break
                            }
                            outputStream.write(buf, 0, read)
                            current += read
                            // Without a content length (-1) the share is unknown and stays 0.
                            val newProgress = if (total > 0) (current * 100 / total).toInt() else 0
                            // Reports only when the whole percent changes: with 2048 bytes in
                            // total, the first 1024-byte read gives 50, which is sent as 15.
                            if (currentProgress != newProgress) {
                                currentProgress = newProgress
                                // download progress is reported scaled to 0..30
                                progressListener.onProgress(newProgress * 3 / 10)
                            }
                            outputStream.flush()
                        }
                    }
                }
                val packs = JniImp.update(file.absolutePath, extCode)
                device.setPacks(packs)
            }
        } else {
            // The body is never read on this path, so closing the response releases the
            // connection.
            response.close()
            progressListener.onError(Config.getProgressErrorStr(4))
        }
    }

}

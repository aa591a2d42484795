/*
 * Connects to an NTRIP caster over a plain socket, logs in to the client's mount point with HTTP
 * Basic credentials and passes the caster's data to the client. After a 200 reply, a coroutine
 * launched in the given scope sends GGA sentences from the client's channel over the same output
 * stream, while the calling coroutine keeps reading. A 401 reply dispatches status 3101 and
 * cancels the client. Any exception dispatches status 3102 and cancels the client's connector job.
 */
package com.lanlanix.device

import android.util.Base64
import com.lanlanix.device.util.LogUtil
import java.io.EOFException
import java.net.Socket
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class NtripConnector(private val username: String,
                     private val password: String,
                     private val client:NtripClient) {
    suspend fun connect(scope: CoroutineScope) {
        var socket: Socket? = null
        try {
            val usernamePassword = "$username:$password"
            // NO_WRAP keeps the encoded credentials on one line, so no line break ends the
            // Authorization header early.
            val usernamePasswordBase64 =
                Base64.encodeToString(usernamePassword.toByteArray(), Base64.NO_WRAP)
            socket = Socket(client.ip, client.port)
            // The 10-second limit applies to every blocking read on this socket, including the
            // wait for the login reply.
            socket.soTimeout = 10000
            if (socket.isConnected) {
                val baseHeaderGET =
                    "GET /${client.mountPoint} HTTP/1.0\r\n" +
                            "User-Agent: NTRIP GNSSInternetRadio/1.4.11\r\n" +
                            "Accept: */*\r\n" +
                            "Connection: close\r\n" +
                            "Authorization: Basic " + usernamePasswordBase64 + "\r\n\r\n"
                val outputStream = socket.getOutputStream()
                outputStream.write((baseHeaderGET + "\r\n").toByteArray(StandardCharsets.UTF_8))
                outputStream.flush()
                // Wait for the caster's response to the login request. The read blocks until it
                // comes and throws once soTimeout passes; -1 means the caster closed the connection.
                var responseBytes = ByteArray(1024)
                val len = socket.getInputStream().read(responseBytes)
                if (len < 0) throw EOFException("ntrip caster closed the connection")
                // Trims the buffer to the bytes actually read, so the string has no trailing zero
                // characters. Only the first 1024 bytes of the reply are checked.
                responseBytes = responseBytes.copyOf(len)
                val response = String(responseBytes)
                // This is a substring test on the whole first chunk, so both "ICY 200 OK" and
                // "HTTP/1.0 200 OK" pass.
                if (response.contains("200")) {
                    LogUtil.i("ntrip login 200")
                    // Forward queued GGA sentences to the caster, one per second
                    scope.launch(Dispatchers.IO) {
                        for (gga in client.ggaChannel) {
                            ensureActive()
                            try {
                                outputStream.write((gga+"\r\n").toByteArray(StandardCharsets.UTF_8))
                                outputStream.flush()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // A failed write cancels the client's connector job instead of
                                // only ending this loop.
                                client.connectorJob?.cancel()
                            }
                            delay(1000)
                        }
                    }
                }
                if (response.contains("401")) {
                    client.dispatchStatus(3101)
                    client.cancel()
                    return
                }

                // Reads only as many bytes as available() reports, so each read returns at once. A
                // cancelled scope throws from ensureActive, and that exception also reaches the
                // catch below.
                while (true) {
                    scope.ensureActive()
                    val inputStream = socket.getInputStream()
                    val dataLength = inputStream.available()
                    if (dataLength == 0) {
                        continue
                    }
                    val reData = ByteArray(dataLength)
                    val receivelength = inputStream.read(reData, 0, dataLength)
                    if (receivelength<=0){
                        continue
                    }
                    // Each chunk is passed on as it arrives, without framing, so a message can be
                    // split across calls.
                    client.handleData(reData)
                    if (LogUtil.isShowLog) {
                        LogUtil.i("Ntrip result ${String(reData)}")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            client.dispatchStatus(3102)
            client.connectorJob?.cancel()
        } finally {
            // The connection ends with the connector, on every path.
            socket?.close()
        }
    }
}

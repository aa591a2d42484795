/*
 * Forwards GGA sentences for an NTRIP station session and starts an NtripConnector on the IO
 * dispatcher once the ip, mount point, account and password are all non-empty. cancel blanks ip,
 * which keeps later GGAs from starting a new connector.
 */
package com.lanlanix.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

class NtripClient(
    var ip: String,
    val port: Int,
    private val account: String,
    private val password: String,
    val mountPoint: String,
    private val sessionType: Int,
    deviceSn: String?,
    listener: (Int) -> Unit
) : StationSession(deviceSn, sessionType, listener) {

    internal val ggaChannel = Channel<String>(Channel.UNLIMITED)
    internal var connectorJob: Job? = null

    override val type: Int get() {
        return sessionType
    }

    override fun onMessage(gga: String) {
        // A sentence containing ",,," is dropped: it neither starts a connection nor is queued.
        if (gga.contains(",,,")) {
        } else {
            // A job that is missing or was cancelled gets replaced, but one that completed without
            // being cancelled is kept.
            if (connectorJob == null || connectorJob?.isCancelled == true) {
                if (ip.isNotEmpty() && mountPoint.isNotEmpty() && account.isNotEmpty() && password.isNotEmpty())
                    connectorJob = CoroutineScope(Dispatchers.IO).launch {
                        NtripConnector(
                            account, password, this@NtripClient
                        ).connect(this)
                    }
            }
            // On an unlimited channel this does not suspend, and GGAs are queued even when no
            // connector was started.
            ggaChannel.trySend(gga)
        }
    }

    override fun cancel() {
        super.cancel()
        ip = ""
        connectorJob?.cancel()
        connectorJob = null
    }
}

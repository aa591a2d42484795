/*
 * Receives the Qxwz RTCM SDK callbacks for one QxwzRtkClient and turns them into actions on that
 * client. A successful auth, code 201, starts account stream 1 and then sets the coordinate
 * system, whose result comes back through reportCode. Listed failure codes from auth, start,
 * status and the coordinate-system call each map to a distinct client status through
 * dispatchStatus. Data buffers go to handleData. Any code that is not listed is silently ignored.
 * The client sets the main looper in its SDK config for this callback.
 */
package com.lanlanix.device

import com.qxwz.sdk.core.CapInfo
import com.qxwz.sdk.core.IRtcmSDKCallback
import com.qxwz.sdk.core.RtcmSDKManager

internal class QxwzCallbackAdapter(
    private val client: QxwzRtkClient
) : IRtcmSDKCallback {

    // SDK result codes are mapped to the session's own status codes
    override fun onAuth(code: Int, list: MutableList<CapInfo>) {
        // Only 201 continues the setup. Each listed negative code maps to one status between 1311
        // and 1327, for example -401 to 1326. The CapInfo list is not read.
        when (code) {
            201 -> {
                // Stream 1 here is the same stream that the client's cancel stops with stop(1).
                RtcmSDKManager.getInstance(client.context).start(1)

                // 设置坐标系
                var coordSys = 2
                // CGCS2000 selects 3 and every other coordinate system keeps 2.
                if (client.coordinateSystem == CoordinateSystem.CGCS2000) {
                    coordSys = 3 // CGCS2000
                }
                RtcmSDKManager.getInstance(client.context).setCoordSys(coordSys) { reportCode(client, it) }
            }

            -402 -> {
                client.dispatchStatus(1327)
            }

            -401 -> {
                client.dispatchStatus(1326)
            }

            -311 -> {
                client.dispatchStatus(1325)
            }

            -310 -> {
                client.dispatchStatus(1324)
            }

            -309 -> {
                client.dispatchStatus(1323)
            }

            -308 -> {
                client.dispatchStatus(1322)
            }

            -307 -> {
                client.dispatchStatus(1321)
            }

            -304 -> {
                client.dispatchStatus(1320)
            }

            -303 -> {
                client.dispatchStatus(1319)
            }

            -302 -> {
                client.dispatchStatus(1318)
            }

            -301 -> {
                client.dispatchStatus(1317)
            }

            -212 -> {
                client.dispatchStatus(1316)
            }

            -211 -> {
                client.dispatchStatus(1315)
            }

            -208 -> {
                client.dispatchStatus(1314)
            }

            -207 -> {
                client.dispatchStatus(1313)
            }

            -204 -> {
                client.dispatchStatus(1312)
            }

            -101 -> {
                client.dispatchStatus(1311)
            }
        }
    }

    /**
     * Only -203 is reported, as 1331. The value argument is not used.
     */
    override fun onStart(code: Int, value: Int) {
        when (code) {
            -203 -> {
                client.dispatchStatus(1331)
            }
        }
    }

    /**
     * Listed status codes map onto 1341 through 1348, for example -99999 to 1348 and -101 to 1341.
     */
    override fun onStatus(code: Int) {
        when (code) {
            -99999 -> {
                client.dispatchStatus(1348)
            }

            -507 -> {
                client.dispatchStatus(1347)
            }

            -506 -> {
                client.dispatchStatus(1346)
            }

            -505 -> {
                client.dispatchStatus(1345)
            }

            -313 -> {
                client.dispatchStatus(1344)
            }

            -202 -> {
                client.dispatchStatus(1343)
            }

            -201 -> {
                client.dispatchStatus(1342)
            }

            -101 -> {
                client.dispatchStatus(1341)
            }
        }
    }

    /**
     * Every buffer is forwarded whatever its code.
     */
    override fun onData(code: Int, bytes: ByteArray) {
        client.handleData(bytes)
    }

    companion object {
        /**
         * A result of 0 means success and dispatches nothing. -307 maps to 1352, -101 to 1351, and
         * other non-zero results are dropped.
         */
        private fun reportCode(client: QxwzRtkClient, result: Int) {
            if (result != 0) {
                when (result) {
                    -307 -> {
                        client.dispatchStatus(1352)
                    }
                    -101 -> {
                        client.dispatchStatus(1351)
                    }
                }
            }
        }
    }
}

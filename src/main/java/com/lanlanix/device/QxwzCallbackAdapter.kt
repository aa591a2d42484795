package com.lanlanix.device

import com.qxwz.sdk.core.CapInfo
import com.qxwz.sdk.core.IRtcmSDKCallback
import com.qxwz.sdk.core.RtcmSDKManager

/**
 * Receives SDK callbacks for one QxwzRtkClient and turns them into that client's status codes or
 * forwards its data.
 */
internal class QxwzCallbackAdapter(
    private val device: QxwzRtkClient
) : IRtcmSDKCallback {

    // SDK result codes are mapped to the session's own status codes
    override fun onAuth(code: Int, list: MutableList<CapInfo>) {
        // Codes not listed here, including any other success code, raise no status.
        when (code) {
            201 -> {
                // Argument 1 matches the stop(1) in QxwzRtkClient.cancel, so both act on the same
                // stream.
                RtcmSDKManager.getInstance(device.context).start(1)

                // 设置坐标系
                var coordSys = 2
                // Every coordinate system other than CGCS2000 keeps value 2.
                if (device.coordinateSystem == CoordinateSystem.CGCS2000) {
                    coordSys = 3 // CGCS2000
                }
                val instance = RtcmSDKManager.getInstance(device.context)
                // The result of setCoordSys goes through reportCode rather than dispatchStatus.
                instance.setCoordSys(coordSys) { reportCode(device, it) }
            }

            -402 -> {
                device.dispatchStatus(1327)
            }

            -401 -> {
                device.dispatchStatus(1326)
            }

            -311 -> {
                device.dispatchStatus(1325)
            }

            -310 -> {
                device.dispatchStatus(1324)
            }

            -309 -> {
                device.dispatchStatus(1323)
            }

            -308 -> {
                device.dispatchStatus(1322)
            }

            -307 -> {
                device.dispatchStatus(1321)
            }

            -304 -> {
                device.dispatchStatus(1320)
            }

            -303 -> {
                device.dispatchStatus(1319)
            }

            -302 -> {
                device.dispatchStatus(1318)
            }

            -301 -> {
                device.dispatchStatus(1317)
            }

            -212 -> {
                device.dispatchStatus(1316)
            }

            -211 -> {
                device.dispatchStatus(1315)
            }

            -208 -> {
                device.dispatchStatus(1314)
            }

            -207 -> {
                device.dispatchStatus(1313)
            }

            -204 -> {
                device.dispatchStatus(1312)
            }

            -101 -> {
                device.dispatchStatus(1311)
            }
        }
    }

    override fun onStart(code: Int, value: Int) {
        // Only -203 raises a status; value is not used.
        when (code) {
            -203 -> {
                device.dispatchStatus(1331)
            }
        }
    }

    override fun onStatus(code: Int) {
        // The same SDK code can map differently by callback: -101 gives 1341 here but 1311 in
        // onAuth.
        when (code) {
            -99999 -> {
                device.dispatchStatus(1348)
            }

            -507 -> {
                device.dispatchStatus(1347)
            }

            -506 -> {
                device.dispatchStatus(1346)
            }

            -505 -> {
                device.dispatchStatus(1345)
            }

            -313 -> {
                device.dispatchStatus(1344)
            }

            -202 -> {
                device.dispatchStatus(1343)
            }

            -201 -> {
                device.dispatchStatus(1342)
            }

            -101 -> {
                device.dispatchStatus(1341)
            }
        }
    }

    override fun onData(code: Int, bytes: ByteArray) {
        // code is ignored; every payload is passed on.
        device.handleData(bytes)
    }

    companion object {
        private fun reportCode(device: QxwzRtkClient, v: Int) {
            // Zero raises nothing, and so does any non-zero result other than -307 and -101.
            if (v != 0) {
                when (v) {
                    -307 -> {
                        device.dispatchStatus(1352)
                    }
                    -101 -> {
                        device.dispatchStatus(1351)
                    }
                }
            }
        }
    }
}

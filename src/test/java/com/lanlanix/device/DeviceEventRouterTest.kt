/*
 * Checks how DeviceEventRouter turns raw integer satellite records into SatelliteInfo lists for
 * the session's satellite listener, and which NMEA sentences it passes on to the session's
 * diffImp. Both tests call the router directly, then read what the listener or the replaced
 * diffImp received.
 */
package com.lanlanix.device

import com.lanlanix.device.bean.SatelliteInfo
import com.lanlanix.device.listener.SatelliteListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceEventRouterTest {

    private val session = ScanManager.getDevice(RuntimeEnvironment.getApplication(), "00:11:22:33:44:80") as ReceiverBase
    private val router = DeviceEventRouter(session, null)

    /**
     * Registers a listener that keeps the last list delivered and feeds the records. It then idles
     * the main looper once, so anything the router left for that looper has run before the list is
     * returned.
     */
    private fun satellites(vararg records: IntArray): List<SatelliteInfo> {
        var heard: List<SatelliteInfo> = emptyList()
        session.registerSatelliteListener(object : SatelliteListener {
            override fun onReceiveSatellite(satelliteList: List<SatelliteInfo>) { heard = satelliteList }
        })
        router.onSatelliteReceive(records.toList())
        waitFor { true }
        return heard
    }

    @Test
    fun satelliteBandsKeepTheStrongestValueAndBadRecordsAreDropped() {
        // Each record reads as system, count n, flag, three values that become the last three
        // SatelliteInfo fields, then n signal values and n band codes. A record therefore needs 6
        // + 2n numbers. The GPS record has n = 3 and 12 numbers, while the short record has n = 2
        // and only 9 numbers instead of 10.
        val heard = satellites(
            intArrayOf(0, 3, 1, 45, 120, 5, 40, 45, 30, 1, 2, 7),   // GPS: codes 1, 2 -> L1; 7 -> L5
            intArrayOf(1, 2, 0, 10, 20, 3, 33, 31, 3, 9),          // GLONASS: 3 -> L2, 9 unknown
            intArrayOf(2, 1, 0, 1, 2, 11, 50, 6),                  // Galileo: 6 -> E1
            intArrayOf(3, 1, 0, 1, 2, 12, 20, 4),                  // QZSS: 4 -> L2
            intArrayOf(4, 3, 1, 1, 2, 13, 25, 26, 27, 1, 11, 8),   // BDS: B1, B2, B3
            intArrayOf(0, 2, 1, 1, 2, 3, 40, 41, 1),               // one value short: dropped
            intArrayOf(9, 1, 0, 1, 2, 14, 15, 1),                  // unknown system
        )
        // Codes 1 and 2 both map to L1, so GPS keeps max(40, 45) = 45. A flag of 1 becomes true,
        // and system 9 gets an empty name but is still kept.
        assertEquals(listOf(
            SatelliteInfo("G", true, mapOf("L1" to 45, "L5" to 30), 45, 120, 5),
            SatelliteInfo("R", false, mapOf("L2" to 33, "UNKNOW" to 31), 10, 20, 3),
            SatelliteInfo("E", false, mapOf("E1" to 50), 1, 2, 11),
            SatelliteInfo("J", false, mapOf("L2" to 20), 1, 2, 12),
            SatelliteInfo("C", true, mapOf("B1" to 25, "B2" to 26, "B3" to 27), 1, 2, 13),
            SatelliteInfo("", false, mapOf("UNKNOW" to 15), 1, 2, 14),
        ), heard)
    }

    @Test
    fun onlyLongGgaSentencesReachTheCorrectionSession() {
        val heard = mutableListOf<String>()
        session.diffImp = object : StationSession(null, 1, {}) {
            override fun onMessage(gga: String) { heard.add(gga) }
        }
        // Only this GGA, which carries a position, is expected to get through. The GGA with empty
        // fields and the RMC are expected to be dropped.
        val gga = "\$GPGGA,123519.00,4807.0380,N,01131.0000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n"
        router.onNMEAReceive(gga.toByteArray())
        router.onNMEAReceive("\$GPGGA,123519.00,,,,,0,00,,,M,,M,,*47\r\n".toByteArray())
        router.onNMEAReceive("\$GPRMC,123519.00,A,4807.0380,N,01131.0000,E,0.0,0.0,010120,,,A*47\r\n".toByteArray())
        assertEquals(listOf(gga), heard)
    }
}

/*
 * Plays a BLE receiver named WHand12345, which ScanManager hands out as an NmeaHub, through
 * GattPeer. JSON objects are notified on the ffe0/ffe4 characteristic, and the hub's writes are
 * read back in order. connect() offers both services before the connection change, then waits for
 * the command channel. The tests check how frames are joined and parsed into locations, RTCM and
 * SFR, and which text commands and UBX frames go out.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import com.lanlanix.device.device.DeviceInterval
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NmeaHubTest {

    private val inService = "0000ffe0-0000-1000-8000-00805f9b34fb"
    private val inChar = "0000ffe4-0000-1000-8000-00805f9b34fb"
    /**
     * The GGA without its trailing CR LF, so it can sit inside a JSON string.
     */
    private val gga = GGA.trim()
    /**
     * The frame setInterval(HZ_5) writes. closeRTCM is expected to send the same frame last.
     */
    private val rateHz5 = "\$D,b562068a0a000001000001002130c800b581\n"

    @Before
    fun setUp() = noServer()

    private fun connect(mac: String): Triple<NmeaHub, Heard, GattPeer> {
        val bt = remote(mac, "WHand12345")
        val hub = ScanManager.getDevice(bt) as NmeaHub
        val heard = Heard(hub)
        hub.connect(app)
        // The hub has opened exactly one gatt by now. GattPeer takes over its callback, so every
        // later event passes through the peer.
        val peer = GattPeer(shadowOf(bt).bluetoothGatts.single())
        peer.offer(inService, inChar)
        peer.offer("0000ffe5-0000-1000-8000-00805f9b34fb", "0000ffe9-0000-1000-8000-00805f9b34fb")
        shadowOf(bt).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        waitFor("the channels") { hub.commandChannel != null }
        return Triple(hub, heard, peer)
    }

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    @Test
    fun hearsJsonFramesAndWritesCommandsAndCorrections() {
        val (hub, heard, peer) = connect("00:11:22:33:77:01")
        // Chunks of 40 characters split the object across notifications, so the hub has to join
        // them before parsing.
        val frame = """{"NEMA":"$gga","GCC":"65536,-131072,32768","STA":"80,1","LOC":"21,1500,2500"}"""
        frame.chunked(40).forEach { peer.notify(inService, inChar, it) }
        val rtcm = JniImp.setLocation(31.5, 120.5, 60.0)
        peer.notify(inService, inChar, """{"rtcm":"${rtcm.hex()}"}{"sfrbx":"b562"}{"pswd":"1234","NEMA":"$gga"}""")
        waitFor("location, RTCM and SFR") { heard.locations.isNotEmpty() && heard.rtcm.isNotEmpty() && heard.sfr.isNotEmpty() }
        assertEquals(listOf(true), heard.states)
        assertEquals("WHand", heard.infos.single().model)
        val loc = heard.locations.single()
        // 3130.5000 S is 31 degrees 30.5 minutes: 31 + 30.5/60 = 31.508333, made negative for
        // south. 12030.0000 W gives -(120 + 30/60) = -120.5.
        assertEquals(-31.508333, loc.latitude, 1e-6)
        assertEquals(-120.5, loc.longitude, 1e-6)
        // Quality 4 and 12 satellites come from the GGA, 80 from STA, and 21 from the first LOC
        // field.
        assertEquals(listOf(4, 12, 80, 21), listOf(loc.fixStatus, loc.nSatsInUse, loc.power, loc.nSatsInView))
        // The last two LOC fields are read in thousandths: 1500 gives 1.5 and 2500 gives 2.5.
        assertEquals(listOf(50.0, 10.0, 1.0, 0.8, 1.5, 2.5), listOf(loc.altitude, loc.altitudeCorr.toDouble(),
            loc.diffAge.toDouble(), loc.hDOP, loc.accuracy.toDouble(), loc.verticalAccuracyMeters.toDouble()))
        // GCC values are scaled by 1/65536: 65536 gives 1, -131072 gives -2, and 32768 gives 0.5.
        assertArrayEquals(floatArrayOf(1f, -2f, 0.5f), loc.accXYZ, 0f)
        // Only one NMEA line and one location are expected, so the object with the pswd key adds
        // neither.
        assertEquals(listOf("$gga\r\n"), heard.nmea)
        assertEquals(listOf(1005), heard.rtcm.single().first)
        assertArrayEquals(rtcm, heard.rtcm.single().second)
        assertArrayEquals(byteArrayOf(0xb5.toByte(), 0x62), heard.sfr.single())

        hub.setLaserState(true)
        assertEquals("\$C,L,1\n", String(peer.next().second))
        hub.setInterval(DeviceInterval.HZ_5)
        assertEquals(rateHz5, String(peer.next().second))
        // corrections as lowercase hex in "$D," chunks of 200 characters, the last one zero-filled
        val six = (1..6).fold(ByteArray(0)) { a, _ -> a + rtcm }
        // These assertions hold only if six.hex() is 300 characters, that is, six copies of a
        // 25-byte message making 150 bytes. Those go out as 200 hex characters, then 100 more
        // padded with 100 NULs.
        correct(hub, six)
        val chunks = List(2) { String(peer.next().second, Charsets.ISO_8859_1) }
        assertEquals("\$D," + six.hex().substring(0, 200) + "\n", chunks[0])
        assertEquals("\$D," + six.hex().substring(200) + "\u0000".repeat(100) + "\n", chunks[1])
        hub.disconnect()
    }

    @Test
    fun openAndCloseRtcmSendUbxFrames() {
        val (hub, _, peer) = connect("00:11:22:33:77:02")
        // the message key is UBX payload bytes 10-11, its rate byte 14
        fun sent(n: Int) = List(n) { String(peer.next().second) }.map { it.substring(23, 27) + ":" + it.substring(31, 33) }
        hub.openRTCM(arrayOf(RTCM.RTCM1074, RTCM.RTCM1124), RTCMInterval.SECOND_5)
        // Opening two messages at a 5 s interval writes six frames, checked in this order.
        assertEquals(listOf("0100:88", "a400:0f", "5f03:01", "6e03:01", "3202:02", "4800:05"), sent(6))
        hub.closeRTCM()
        // Closing writes rate 00 for eight message keys, then the 5 Hz frame, although setInterval
        // was never called on this connection.
        assertEquals(listOf("3202", "a400", "5f03", "6403", "d202", "6903", "6e03", "4800").map { "$it:00" }, sent(8))
        assertEquals(rateHz5, String(peer.next().second))
        hub.disconnect()
    }

    @Test
    fun objectsRunFromTheFirstOpeningToTheFirstClosingBrace() {
        val (hub, heard, peer) = connect("00:11:22:33:77:03")
        // The leading "x}" is dropped because no object is open yet. Keys split across
        // notifications are joined, and the stray "}" after the second object is skipped. Each
        // object yields one SFR frame of one byte.
        listOf("x}{\"sfr", "bx\":\"01\"}{\"sfrbx\":\"02\"}}{\"sf", "rbx\":\"03\"}").forEach { peer.notify(inService, inChar, it) }
        waitFor("three SFR frames") { heard.sfr.size == 3 }
        assertEquals(listOf(1, 2, 3), heard.sfr.map { it.single().toInt() })
        hub.disconnect()
    }

    @Test
    fun northAndEastStayPositiveAndUnreadableDegreesAreZero() {
        val (hub, heard, peer) = connect("00:11:22:33:77:04")
        // Turns south and west into north and east, and empties the latitude digits.
        val north = gga.replace(",S,", ",N,").replace(",W,", ",E,").replace("3130.5000", "")
        peer.notify(inService, inChar, """{"NEMA":"$north","GCC":"0,0,0","STA":"1","LOC":"1,0,0"}""")
        waitFor("a location") { heard.locations.isNotEmpty() }
        // the next frame is a location of its own: the one already heard keeps its values
        peer.notify(inService, inChar, """{"NEMA":"$gga","GCC":"0,0,0","STA":"1","LOC":"1,0,0"}""")
        waitFor("a second location") { heard.locations.size == 2 }
        // Empty degrees give 0.0 and east stays positive. The first location keeps its values
        // after the second frame arrives.
        assertEquals(0.0, heard.locations[0].latitude, 0.0)
        assertEquals(120.5, heard.locations[0].longitude, 1e-9)
        assertEquals(-120.5, heard.locations[1].longitude, 1e-9)
        hub.disconnect()
    }

    @Test
    fun aReceiverWithoutItsServicesStaysConnectedWithoutChannels() {
        val bt = remote("00:11:22:33:77:05", "WHand12345")
        val hub = ScanManager.getDevice(bt) as NmeaHub
        val heard = Heard(hub)
        hub.connect(app)
        // The peer offers no services, so discovery finds neither channel. The hub still reports
        // connected, while commandChannel stays null.
        GattPeer(shadowOf(bt).bluetoothGatts.single())
        shadowOf(bt).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        waitFor("the connection") { heard.states == listOf(true) }
        assertNull(hub.commandChannel)
        hub.disconnect()
    }
}

/*
 * Covers BleDevice's two transports, chosen by the outcome of the PHY update after connecting. A
 * failed update keeps data on GATT notifications and writes; a successful one moves it to an L2CAP
 * socket. The connect helper lets GattPeer answer the PHY update with the given status and offers
 * the service before the connection change, so discovery finds it. A last test covers RSSI reads
 * and the removal of their listener.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import com.lanlanix.device.device.DeviceInterval
import java.io.InputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleDeviceTest {

    /**
     * The service, the characteristic the receiver notifies on, and the one the library writes to,
     * in the order GattPeer.offer takes them.
     */
    private val service = "632e5f96-10f1-4f85-ac60-2ee994b803b4"
    private val notify = "632e5f97-10f1-4f85-ac60-2ee994b803b4"
    private val write = "632e5f98-10f1-4f85-ac60-2ee994b803b4"

    @Before
    fun setUp() = noServer()

    private fun connect(mac: String, phyStatus: Int): Triple<BleDevice, Heard, GattPeer> {
        val bt = remote(mac, "BDLABC123456")
        val device = ScanManager.getDevice(bt) as BleDevice
        val heard = Heard(device)
        device.connect(app)
        val peer = GattPeer(shadowOf(bt).bluetoothGatts.single(), phyStatus)
        peer.offer(service, notify, write)
        shadowOf(bt).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        return Triple(device, heard, peer)
    }

    @Test
    fun overGattWhenThePhyUpdateFails() {
        val (device, heard, peer) = connect("00:11:22:33:55:01", BluetoothGatt.GATT_FAILURE)
        assertEquals(listOf(true), heard.states)
        // discovery follows a second after the failed PHY update; the reset repeats until info
        assertEquals(RESET, String(peer.next().second))
        // Splitting INFO after 20 bytes checks that a line cut across two notifications is joined
        // before it is parsed.
        peer.notify(service, notify, INFO.substring(0, 20))
        // The $BAT,80,1 line ahead of the GGA supplies the 80 that the location reports as power.
        peer.notify(service, notify, INFO.substring(20) + "\$BAT,80,1\r\n" + GGA)
        waitFor("info and location") { heard.infos.isNotEmpty() && heard.locations.isNotEmpty() }
        assertEquals("SN7", heard.infos.single().serialNumber)
        assertEquals(-31.508333, heard.locations[0].latitude, 1e-6)
        assertEquals(80, heard.locations[0].power)
        assertEquals(GGA, heard.nmea.single())
        // one more reset was already due; after it the writer is free for what follows
        assertEquals(RESET, String(peer.next().second))

        device.setInterval(DeviceInterval.HZ_5)
        // HZ_5 is written as a 200 ms period, because 1000 / 5 = 200.
        assertEquals("\$SETMXRATE,200\r\n", String(peer.next().second))
        // corrections go out in the profile's 210-byte packets, 160 ms apart
        val rtcm = ByteArray(500) { it.toByte() }
        correct(device, rtcm)
        val chunks = List(3) { peer.next() }
        // 500 bytes in 210-byte packets give 210 + 210 + 80.
        assertEquals(listOf(210, 210, 80), chunks.map { it.second.size })
        assertArrayEquals(rtcm, chunks.fold(ByteArray(0)) { a, c -> a + c.second })
        // 150_000_000 leaves 10 ms of slack on the 160 ms spacing.
        assertTrue(chunks.zipWithNext().all { (a, b) -> b.first - a.first >= 150_000_000 })
        device.disconnect()
    }

    @Test
    fun overL2capWhenThePhyUpdateSucceeds() {
        val (device, heard, _) = connect("00:11:22:33:55:02", BluetoothGatt.GATT_SUCCESS)
        // The socket field is private, so it is read by reflection; it stays null until the
        // library opens the L2CAP channel.
        val field = BleDevice::class.java.getDeclaredField("socket").apply { isAccessible = true }
        waitFor("the L2CAP socket") { field.get(device) != null }
        val socket = shadowOf(field.get(device) as BluetoothSocket)
        // On L2CAP both directions use the socket's streams: outputStreamSink holds what the
        // library wrote, and inputStreamFeeder carries what the receiver sends.
        socket.outputStreamSink.readUntil(RESET)
        socket.inputStreamFeeder.write((INFO + GGA).toByteArray())
        waitFor("info and location") { heard.infos.isNotEmpty() && heard.locations.isNotEmpty() }
        assertEquals("ID7", heard.infos.single().deviceID)
        assertEquals(-120.5, heard.locations[0].longitude, 1e-6)
        assertEquals(true, heard.states.last())
        socket.outputStreamSink.readUntil(RESET)

        device.setLaserState(true)
        socket.outputStreamSink.readUntil("\$SETLASER,1\r\n")
        // ISO-8859-1 keeps each char as one byte, which matches readUntil turning each byte it
        // reads back into one char.
        correct(device, "\u00d3\u0000\u0013RTCM".toByteArray(Charsets.ISO_8859_1))
        socket.outputStreamSink.readUntil("\u00d3\u0000\u0013RTCM")
        device.disconnect()
    }

    /**
     * Reads only what is already available, so it never blocks. It keeps the text across polls, so
     * a pattern split between two reads still matches.
     */
    private fun InputStream.readUntil(text: String) {
        var got = ""
        waitFor("'$text' on the socket") {
            while (available() > 0) got += read().toChar()
            got.contains(text)
        }
    }

    @Test
    fun rssiReadsTheRemoteValueUntilTheListenerIsRemoved() {
        val bt = remote("00:11:22:33:55:03", "BDLABC123456")
        val device = ScanManager.getDevice(bt)
        device.connect(app)
        val peer = GattPeer(shadowOf(bt).bluetoothGatts.single())
        shadowOf(peer.gatt).setRssi(-61)
        val heard = LinkedBlockingQueue<Int>()
        device.getRssi { heard += it }
        // The listener hears the value set on the shadow GATT; poll waits up to five seconds
        // because the read is asynchronous.
        assertEquals(-61, heard.poll(5, TimeUnit.SECONDS))
        device.removeRssiListener()
        peer.onReadRemoteRssi(peer.gatt, -70, BluetoothGatt.GATT_SUCCESS)
        // After removeRssiListener, a later RSSI callback must not reach the old listener within
        // 100 ms.
        assertNull(heard.poll(100, TimeUnit.MILLISECONDS))
        ScanManager.getPhoneDevice().getRssi { heard += it }
        // The phone device answers 0 at once: poll without a timeout finds the value already
        // queued.
        assertEquals(0, heard.poll())
        device.disconnect()
    }
}

/*
 * Drives BleConnection through Robolectric's GATT shadow with three profiles: BleUuidProvider, the
 * profile ScanManager is expected to pick for a device named GNSS-X, and one defined by an app.
 * The shared routine hear does the work. It connects, answers the protocol reset with device info
 * and a GGA, and checks that a long NTRIP command is split into packet-sized writes at the
 * profile's pace. It also checks that corrections pass through unchanged.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BleConnectionTest {

    @Before
    fun setUp() = noServer()

    /**
     * Connects [device] over GATT, hears device info and a location from the receiver, sees a
     * command longer than the profile's packet go out in [packet]-byte writes [pace] ms apart,
     * then corrections.
     */
    private fun hear(device: BleConnection, mac: String, uuids: List<String>, packet: Int, pace: Long) {
        val bt = shadowOf(btAdapter().getRemoteDevice(mac))
        val heard = Heard(device)
        device.connect(app)
        val peer = GattPeer(bt.bluetoothGatts.single())
        // offer must come before the connection change, because discovery runs at once on
        // connection and has to find the service and its characteristics.
        peer.offer(uuids[0], uuids[1], uuids[2])
        // MTU exchange, then discovery, at once on connection
        bt.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        assertEquals(listOf(true), heard.states)
        // the reset repeats each second until device info, so one more follows the info
        peer.next { it == RESET }
        peer.notify(uuids[0], uuids[1], INFO + GGA)
        waitFor("info and location") { heard.infos.isNotEmpty() && heard.locations.isNotEmpty() }
        assertEquals("LXR0001", heard.infos.single().model)
        peer.next { it == RESET }

        val mount = "M".repeat(200)
        device.setAccountToDevice("caster.example", 2101, "user", "secret", mount)
        val line = "\$SETNTRIP,caster.example,2101,$mount,dXNlcjpzZWNyZXQ=,1\r\n".toByteArray()
        // (line.size + packet - 1) / packet is the ceiling of the division, for example (251 +
        // 209) / 210 = 2.
        val writes = List((line.size + packet - 1) / packet) { peer.next() }
        assertTrue(writes.all { it.second.size <= packet })
        assertArrayEquals(line, writes.fold(ByteArray(0)) { a, w -> a + w.second })
        // Allows 10 ms of slack on the pace: for a pace of 160 the gap between write timestamps
        // must reach 150_000_000.
        assertTrue(writes.zipWithNext().all { (a, b) -> b.first - a.first >= (pace - 10) * 1_000_000 })
        val rtcm = ByteArray(100) { (it * 7).toByte() }
        correct(device, rtcm)
        // 100 bytes fit in one packet of every profile, so the corrections arrive as a single
        // write.
        assertArrayEquals(rtcm, peer.next().second)
        device.disconnect()
    }

    @Test
    fun withBleUuidProvider() {
        val mac = "00:11:22:33:66:01"
        hear(BleConnection(remote(mac, "BDLABC123456"), BleUuidProvider()), mac, listOf(
            "632e5f96-10f1-4f85-ac60-2ee994b803b4",
            "632e5f97-10f1-4f85-ac60-2ee994b803b4",
            "632e5f98-10f1-4f85-ac60-2ee994b803b4"), 210, 160)
    }

    @Test
    fun withDefaultBleProfile() {
        val mac = "00:11:22:33:66:02"
        hear(ScanManager.getDevice(remote(mac, "GNSS-X")) as BleConnection, mac, listOf(
            "0000ffe0-0000-1000-8000-00805f9b34fb",
            "0000ffe1-0000-1000-8000-00805f9b34fb",
            "0000ffe2-0000-1000-8000-00805f9b34fb"), 110, 80)
    }

    /** An app's own profile, each UUID under its interface name; a device without a name has none. */
    @Test
    fun withAnAppsProfile() {
        val mac = "00:11:22:33:66:03"
        val uuids = listOf("0000aa00-0000-1000-8000-00805f9b34fb",
            "0000aa01-0000-1000-8000-00805f9b34fb", "0000aa02-0000-1000-8000-00805f9b34fb")
        hear(BleConnection(remote(mac, "GNSS-Y"), object : DeviceUuidProfile {
            override fun getServiceUuid() = UUID.fromString(uuids[0])
            override fun getReadCharacteristicUuid() = UUID.fromString(uuids[1])
            override fun getWriteCharacteristicUuid() = UUID.fromString(uuids[2])
            // Notifications arrive on the read characteristic, so both getters return the same
            // UUID.
            override fun getNotifyCharacteristicUuid() = UUID.fromString(uuids[1])
            // 00002902 is the standard Client Characteristic Configuration descriptor, written to
            // switch notifications on.
            override fun getDescriptorUuid() = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
            override fun getPacketSize() = 100
            // This timeout is passed to hear as the expected pace, so the writes are expected to
            // be spaced by it.
            override fun getTimeoutMillis() = 50L
        }), mac, uuids, 100, 50)
        val unnamed = btAdapter().getRemoteDevice("00:11:22:33:66:04")
        assertNull(BleConnection(unnamed, DefaultBleProfile()).getName())
        assertNull(BleDevice(unnamed, BleUuidProvider()).getName())
    }
}

/*
 * Drives discovery on Robolectric's Bluetooth adapter by broadcasting ACTION_FOUND, and checks
 * four things: which found devices reach the listener, that cancelling ends both discovery and
 * reports, that stopScan depends on BLUETOOTH_SCAN, and that a bare MAC address gives a classic
 * receiver.
 */
package com.lanlanix.device

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanTest {

    /**
     * Robolectric queues the broadcast on the main looper, and idling it runs the receiver, so the
     * reports exist before the next assertion.
     */
    private fun found(device: BluetoothDevice) {
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun discoveryReportsReceiversByTheirRouteUntilCancelled() {
        val adapter = btAdapter()
        val reported = mutableListOf<Device>()
        ScanManager.scanBluetoothDevice(app) { reported += it }
        assertTrue(adapter.isDiscovering)
        found(remote("00:11:22:33:88:01", "BDLABC123456"))
        found(remote("00:11:22:33:88:02", "WHand12345"))
        found(remote("00:11:22:33:88:03", "BDPABC123456", BluetoothDevice.DEVICE_TYPE_CLASSIC))
        // Headphones matches no receiver rule and is dropped, so only three of the four found
        // devices are reported, in the order they were found.
        found(remote("00:11:22:33:88:04", "Headphones"))
        assertEquals(listOf(BleDevice::class.java, NmeaHub::class.java, BluetoothGnssDevice::class.java),
            reported.map { it.javaClass })
        assertEquals("WHand12345", reported[1].getName())

        ScanManager.cancelDiscovery(app)
        assertFalse(adapter.isDiscovering)
        found(remote("00:11:22:33:88:05", "BDLABC654321"))
        // Still three: a receiver-like name found after cancelDiscovery is not reported.
        assertEquals(3, reported.size)

        // Scans started again, from another context too: one report each, to the current listener.
        val again = mutableListOf<Device>()
        ScanManager.scanBluetoothDevice(ContextWrapper(app)) { reported += it }
        ScanManager.scanBluetoothDevice(app) { again += it }
        found(remote("00:11:22:33:88:07", "LTKMNB864200", BluetoothDevice.DEVICE_TYPE_CLASSIC))
        assertEquals(1, again.size)
        assertEquals(3, reported.size)
    }

    @Test
    fun stopScanNeedsTheScanPermission() {
        val adapter = btAdapter()
        adapter.startDiscovery()
        // Robolectric denies BLUETOOTH_SCAN until it is granted, and without it stopScan must
        // leave discovery running.
        ScanManager.stopScan(app)
        assertTrue(adapter.isDiscovering)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        ScanManager.stopScan(app)
        assertFalse(adapter.isDiscovering)
    }

    @Test
    fun aMacAddressGivesAClassicReceiver() {
        btAdapter()
        val device = ScanManager.getDevice(app, "00:11:22:33:88:06")
        assertTrue(device is BluetoothGnssDevice)
        // The address passed in becomes mAddress unchanged.
        assertEquals("00:11:22:33:88:06", (device as DeviceBase).mAddress)
    }
}

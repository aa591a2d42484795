/*
 * Checks, under Robolectric, the name rules ScanManager applies to Bluetooth receivers: which
 * advertised names checkDeviceName accepts, and which Device class getDevice builds for a remote
 * device from its name and Bluetooth type.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanManagerTest {

    @Test
    fun checkDeviceNameAcceptsOnlyKnownPatterns() {
        assertTrue(ScanManager.checkDeviceName("BDLABC123456"))
        assertTrue(ScanManager.checkDeviceName("ZTSZ12345"))
        assertTrue(ScanManager.checkDeviceName("WHand123456"))
        assertTrue(ScanManager.checkDeviceName("D30SP_AB12CD"))
        // This is the first accepted name less one digit, 11 characters instead of 12, and it is
        // refused, so the length counts as well as the prefix.
        assertFalse(ScanManager.checkDeviceName("BDLABC12345"))
        assertFalse(ScanManager.checkDeviceName("Headphones"))
        assertFalse(ScanManager.checkDeviceName(""))
        assertFalse(ScanManager.checkDeviceName(null))
    }

    @Test
    fun getDeviceRoutesByTypeAndName() {
        val le = BluetoothDevice.DEVICE_TYPE_LE
        assertEquals(BleDevice::class.java, ScanManager.getDevice(remote("00:11:22:33:44:01", "BDLABC123456", le)).javaClass)
        assertEquals(BleDevice::class.java, ScanManager.getDevice(remote("00:11:22:33:44:02", "LanlanixBLE1", le)).javaClass)
        assertEquals(NmeaHub::class.java, ScanManager.getDevice(remote("00:11:22:33:44:03", "ZTSZ12345", le)).javaClass)
        assertEquals(NmeaHub::class.java, ScanManager.getDevice(remote("00:11:22:33:44:04", "Tv1", le)).javaClass)
        // On an LE device, a name that matches no rule still yields a BleConnection rather than
        // null.
        assertEquals(BleConnection::class.java, ScanManager.getDevice(remote("00:11:22:33:44:05", "Other", le)).javaClass)
        // A dual-mode device goes to the classic receiver class, which keeps the advertised name.
        val classic = ScanManager.getDevice(remote("00:11:22:33:44:06", "BDPABC123456", BluetoothDevice.DEVICE_TYPE_DUAL))
        assertEquals(BluetoothGnssDevice::class.java, classic.javaClass)
        assertEquals("BDPABC123456", classic.getName())
    }
}

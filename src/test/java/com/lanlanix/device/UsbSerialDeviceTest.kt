/*
 * Runs UsbSerialDevice end to end on Robolectric's UsbManager. attach builds a UsbDevice from
 * configurations, interfaces and endpoints and registers it with or without permission, and scan
 * keeps the device that ScanManager.scanSerialDevice reports. UsbLinkShadow.links holds one entry
 * per opened link, with its writes, its control transfers and the bytes it has to read. The tests
 * cover the permission grant, an immediate open, a failed open, the vendor and product filter, and
 * the CDC driver's choice of configuration and its line coding.
 */
package com.lanlanix.device

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants.USB_CLASS_CDC_DATA
import android.hardware.usb.UsbConstants.USB_CLASS_COMM
import android.hardware.usb.UsbConstants.USB_CLASS_VENDOR_SPEC
import android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK
import android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_INT
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import com.hoho.android.usbserial.driver.Ch34xSerialDriver
import com.lanlanix.device.device.DeviceInterval
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsbSerialDeviceTest {

    private val usb get() = app.getSystemService(UsbManager::class.java)!!

    @Before
    fun setUp() {
        noServer()
        UsbLinkShadow.links.clear()
    }

    /**
     * Each pair is an endpoint address and its attributes, and every endpoint gets a 64-byte max
     * packet; address bit 0x80 marks IN, so 0x82 is read from and 0x02 is written to.
     */
    private fun iface(id: Int, type: Int, vararg endpoints: Pair<Int, Int>) = UsbInterface(id, 0, null, type, 0, 0).apply {
        setEndpoints(endpoints.map { UsbEndpoint(it.first, it.second, 64, 0) }.toTypedArray())
    }

    private fun config(id: Int, vararg interfaces: UsbInterface) =
        UsbConfiguration(id, null, 0, 0).apply { setInterfaces(arrayOf(*interfaces)) }

    private fun attach(vendor: Int, product: Int, permitted: Boolean, vararg configs: UsbConfiguration): UsbDevice {
        // The device name comes from the low byte of the product id: 0x5740 gives 0x40, which is
        // 64, so the name is /dev/bus/usb/001/064. Every device gets serial number SN7.
        val device = UsbDevice.Builder("/dev/bus/usb/001/%03d".format(product and 0xff), vendor, product, 0, 0, 0,
            "maker", "receiver", "1.0", arrayOf(*configs), "SN7", false, false, false, false, false)
            .build(IUsbSerialReader.Default())
        shadowOf(usb).addOrUpdateUsbDevice(device, permitted)
        return device
    }

    private val cdcData = iface(1, USB_CLASS_CDC_DATA, 0x82 to USB_ENDPOINT_XFER_BULK, 0x02 to USB_ENDPOINT_XFER_BULK)

    /** A 0483:5740 receiver whose CDC interfaces sit in its second configuration. */
    private fun cdc(permitted: Boolean) = attach(0x0483, 0x5740, permitted,
        config(0, iface(0, USB_CLASS_VENDOR_SPEC, 0x83 to USB_ENDPOINT_XFER_BULK)),
        config(1, iface(0, USB_CLASS_COMM, 0x81 to USB_ENDPOINT_XFER_INT), cdcData))

    private fun scan(): UsbSerialDevice? {
        var found: Device? = null
        ScanManager.scanSerialDevice(app) { found = it }
        // The report is read right after the call, so it must arrive during scanSerialDevice; if
        // there are several reports the last one wins, and if there are none the result is null.
        return found as UsbSerialDevice?
    }

    /**
     * Waits up to five seconds for one write, and a timeout makes poll return null, which !! turns
     * into a failure; ISO-8859-1 maps each byte to one character.
     */
    private fun UsbLinkShadow.nextWrite() = String(written.poll(5, TimeUnit.SECONDS)!!, Charsets.ISO_8859_1)

    @Test
    fun cdcReceiverIsOpenedOnTheGrantAndHeardBothWays() {
        cdc(permitted = false)
        val device = scan()!!
        // The first configuration has only a vendor interface, so the driver must choose the
        // second, index 1.
        assertEquals(1, (device.driver as CdcAcmMultipleConfigSerialDriver).configIndex)
        val heard = Heard(device)
        device.connect(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(device.port)

        cdc(permitted = true)
        val granted = System.nanoTime()
        app.sendBroadcast(Intent("${app.packageName}.GRANT_USB").setPackage(app.packageName))
        waitFor("the open port") { device.dataChannel != null }
        assertEquals(listOf(true), heard.states)
        val link = UsbLinkShadow.links.last()
        assertEquals(RESET, link.nextWrite())
        // 500_000_000 ns is half a second: at least that much time must have passed between the
        // grant and taking the reset write.
        assertTrue(System.nanoTime() - granted >= 500_000_000)

        link.incoming += (INFO + GGA).toByteArray()
        waitFor("info and location") { heard.infos.isNotEmpty() && heard.locations.isNotEmpty() }
        assertEquals("SN7", heard.infos.single().serialNumber)
        assertEquals(12, heard.locations.single().nSatsInUse)
        device.setInterval(DeviceInterval.HZ_1)
        // HZ_1 is expected as a 1000 ms rate.
        assertEquals("\$SETMXRATE,1000\r\n", link.nextWrite())
        // (it * 3).toByte() wraps, so index 100 gives 300, which is stored as 44. These 300 bytes
        // span several 64-byte packets but must come out as one write.
        val rtcm = ByteArray(300) { (it * 3).toByte() }
        correct(device, rtcm)
        assertArrayEquals(rtcm, link.written.poll(5, TimeUnit.SECONDS))
        device.disconnect()
    }

    @Test
    fun ch34xReceiverWithPermissionOpensAtOnceAndAReadFailureDisconnects() {
        attach(0x1a86, 0x7523, true, config(0, iface(0, USB_CLASS_VENDOR_SPEC,
            0x82 to USB_ENDPOINT_XFER_BULK, 0x02 to USB_ENDPOINT_XFER_BULK, 0x81 to USB_ENDPOINT_XFER_INT)))
        val device = scan()!!
        assertTrue(device.driver is Ch34xSerialDriver)
        val heard = Heard(device)
        device.connect(app)
        assertNotNull(device.port)
        waitFor("the channels") { device.dataChannel != null }
        val link = UsbLinkShadow.links.last()
        link.incoming += INFO.toByteArray()
        waitFor("device info") { heard.infos.isNotEmpty() }
        link.incoming += ByteArray(0)
        // An empty incoming chunk must end the session: the states go connected, then
        // disconnected, and the port goes back to null.
        waitFor("the disconnect") { heard.states == listOf(true, false) && device.port == null }
    }

    @Test
    fun aPortThatFailsToOpenIsReported() {
        // The only interface has an interrupt endpoint and no bulk pair, so the open fails.
        attach(0x1a86, 0x7523, true, config(0, iface(0, USB_CLASS_VENDOR_SPEC, 0x81 to USB_ENDPOINT_XFER_INT)))
        val device = scan()!!
        val heard = Heard(device)
        device.connect(app)
        waitFor("the error") { heard.errors == listOf(1111) }
        assertEquals(listOf<Boolean>(), heard.states)
        assertNull(device.port)
    }

    @Test
    fun onlyTheProbeTablesPairsAreReported() {
        val other = attach(0x0483, 0x5741, true, config(0, cdcData))
        // 0483:5741 differs from the CDC receiver only in its product id, and it is not reported.
        assertNull(scan())
        shadowOf(usb).removeUsbDevice(other)
        attach(0x1a86, 0x5523, true, config(0, cdcData))
        // 1a86:5523 carries a CDC data interface yet gets the CH34x driver, so the ids choose the
        // driver, not the interfaces.
        assertTrue(scan()!!.driver is Ch34xSerialDriver)
    }

    @Test
    fun cdcFallsBackToTheFirstConfigurationAndCodesTheLine() {
        val split = attach(0x0483, 0x5740, true,
            config(0, iface(0, USB_CLASS_COMM, 0x81 to USB_ENDPOINT_XFER_INT)), config(1, cdcData))
        // When no configuration holds both a communications interface and a data interface, index
        // 0 is chosen.
        assertEquals(0, CdcAcmMultipleConfigSerialDriver(split).configIndex)
        shadowOf(usb).removeUsbDevice(split)

        val port = CdcAcmMultipleConfigSerialDriver(cdc(true)).ports[0]
        port.open(usb.openDevice(port.driver.device))
        val link = UsbLinkShadow.links.last()
        port.setParameters(115200, 8, 1, 0)
        port.setParameters(9600, 7, 3, 2)
        // 115200 is 0x1C200, sent low byte first as 00 c2 01 00, followed by stop code 00, parity
        // 00 and 8 data bits. 9600 gives 80 25 00 00, stop value 3 becomes code 01, then parity 02
        // and 7 data bits. Both go as request 0x20.
        assertEquals(listOf("20:00c20100000008", "20:80250000010207"),
            link.control.map { "%x:".format(it.first) + it.second.joinToString("") { b -> "%02x".format(b) } })
        // Stop value 4 matches no case and is refused.
        assertThrows(IllegalArgumentException::class.java) { port.setParameters(9600, 8, 4, 0) }
    }
}

/*
 * Runs one firmware update over each writer the receivers use: GATT for two BLE models, an L2CAP
 * socket, and USB serial through UsbLinkShadow. A local MakerServer serves a 1030-byte firmware,
 * and packs computes the expected pack texts with JniImp.update from the same bytes. Every byte
 * the receiver gets is appended to out, so update() can compare what came after a mark. First come
 * all packs and a check request, then the packs asked for again, then progress 100 on a bare
 * $PACK.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants.USB_CLASS_VENDOR_SPEC
import android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.hoho.android.usbserial.driver.Ch34xSerialDriver
import com.lanlanix.device.listener.ProgressListener
import com.lanlanix.device.util.Config
import com.lanlanix.stubs.MakerServer
import java.io.File
import java.util.Queue
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The firmware writers of BLE (L2CAP and GATT), BleConnection and USB serial, from update to re-send. */
@RunWith(RobolectricTestRunner::class)
class PackWritersTest {

    private val maker = MakerServer()
    private val firmware = ByteArray(1030) { (it % 253).toByte() } // header and two data packs
    private val out = StringBuffer() // everything the receiver got, one char a byte
    private val check = "\$CHECKFW\r\n"

    @Before
    fun setUp() {
        // noServer makes the account request fail at once. The update URL then points at the stub,
        // which serves the firmware as version V2.
        noServer()
        Config.updateUrl = maker.start()
        maker.firmware(firmware, "V2")
    }

    @After
    fun tearDown() = maker.stop()

    /**
     * Polls until the queue is empty and never waits for later writes, so callers repeat it inside
     * waitFor.
     */
    private fun <T> Queue<T>.drain(bytes: (T) -> ByteArray) {
        while (true) out.append(String(bytes(poll() ?: return), Charsets.ISO_8859_1))
    }

    /**
     * Updates [device] (connected, with device info): all packs go out with progress from 30, then
     * the check request; the receiver, told through [tell], asks for packs 2 and 0 and gets exactly
     * those and a new check request; its `$PACK` alone gives 100. [heard] gathers the writes.
     */
    private val packs by lazy {
        // The firmware goes to a temp file because JniImp.update takes a path. Each returned pack
        // becomes one ISO-8859-1 string, the same form out uses.
        File.createTempFile("firmware", ".bin").apply { writeBytes(firmware); deleteOnExit() }
            .let { JniImp.update(it.path, "V2") }.map { String(it, Charsets.ISO_8859_1) }
    }

    private fun update(device: ReceiverBase, tell: (String) -> Unit, heard: () -> Unit): List<String> {
        val steps = CopyOnWriteArrayList<Int>()
        val errors = CopyOnWriteArrayList<String>()
        // Draining first moves earlier writes out of the way, so mark starts where the update's
        // output begins.
        heard()
        var mark = out.length
        device.updateFirmware(app, object : ProgressListener {
            override fun onProgress(progress: Int) { steps += progress }
            override fun onError(errMsg: String) { errors += errMsg }
        })
        // heard() runs on every pass, because writes stay in the transport's queue until drained.
        waitFor("the packs", 15000) { heard(); out.indexOf(check, mark) >= 0 }
        assertEquals(packs.joinToString("") + check, out.substring(mark))
        // Three packs (the header and two data packs) share the 70 points after the download. 30 +
        // 70/3 = 53.3 shows as 53, and 30 + 140/3 = 76.6 as 76; 100 waits for the receiver.
        assertEquals(listOf(30, 30, 53, 76), steps.takeLast(4)) // download done, then one a pack
        mark = out.length
        // Packs are resent in the order asked, 2 before 0, followed by one more check request.
        tell("\$PACK,2,0\r\n")
        waitFor("the packs asked again") { heard(); out.indexOf(check, mark) >= 0 }
        assertEquals(packs[2] + packs[0] + check, out.substring(mark))
        // A $PACK with no numbers ends the update.
        tell("\$PACK\r\n")
        waitFor("progress 100") { steps.last() == 100 }
        assertEquals(listOf<String>(), errors)
        // Always the empty list here, since the assertion above stops the test otherwise.
        return errors
    }

    /** Connects a BLE receiver named [name] that offers [uuids] (service, notify, write) if any. */
    private fun ble(mac: String, name: String, phyStatus: Int, uuids: Array<out String> = arrayOf()): Pair<ReceiverBase, GattPeer> {
        // With no uuids nothing is offered, so GATT discovery finds no services.
        val bt = remote(mac, name)
        val device = ScanManager.getDevice(bt) as ReceiverBase
        device.connect(app)
        // In these tests the PHY answer sets the path: the BDLABC model answered with failure is
        // updated over GATT, and answered with success it is updated over an L2CAP socket.
        val peer = GattPeer(shadowOf(bt).bluetoothGatts.single(), phyStatus)
        if (uuids.isNotEmpty()) peer.offer(uuids[0], uuids[1], uuids[2])
        shadowOf(bt).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        return device to peer
    }

    /** Updates over GATT once the receiver's info came and the reset already due after it. */
    private fun overGatt(mac: String, name: String, phyStatus: Int, vararg uuids: String) {
        val (device, peer) = ble(mac, name, phyStatus, uuids)
        // The device writes RESET after connecting and again once INFO is answered. next drops
        // every other write on its way, so update() starts on an empty queue.
        peer.next { it == RESET }
        peer.notify(uuids[0], uuids[1], INFO)
        waitFor("device info") { device.getDeviceInfo() != null }
        peer.next { it == RESET }
        // Receiver replies go in as notifications on the notify characteristic. heard() moves
        // every recorded GATT write into out.
        val errors = update(device, { peer.notify(uuids[0], uuids[1], it) }) { peer.writes.drain { it.second } }
        device.disconnect()
        assertEquals("the update ended at 100", listOf<String>(), errors)
    }

    @Test
    fun bleDeviceOverGatt() = overGatt("00:11:22:33:77:01", "BDLABC123456", BluetoothGatt.GATT_FAILURE,
        "632e5f96-10f1-4f85-ac60-2ee994b803b4", "632e5f97-10f1-4f85-ac60-2ee994b803b4", "632e5f98-10f1-4f85-ac60-2ee994b803b4")

    @Test
    fun bleConnection() = overGatt("00:11:22:33:77:02", "GNSS-X", BluetoothGatt.GATT_SUCCESS,
        "0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb", "0000ffe2-0000-1000-8000-00805f9b34fb")

    @Test
    fun bleDeviceOverL2cap() {
        val (device, _) = ble("00:11:22:33:77:03", "BDLABC123456", BluetoothGatt.GATT_SUCCESS)
        // socket is private, so it is read by reflection. It stays null until the L2CAP socket is
        // open.
        val field = BleDevice::class.java.getDeclaredField("socket").apply { isAccessible = true }
        waitFor("the L2CAP socket") { field.get(device) != null }
        val socket = shadowOf(field.get(device) as BluetoothSocket)
        // Reads the shadow socket's output sink while bytes are available, appending each byte as
        // one character.
        val heard = { while (socket.outputStreamSink.available() > 0) out.append(socket.outputStreamSink.read().toChar()) }
        // Writing to the shadow's input feeder is how the receiver answers over L2CAP.
        val tell = { text: String -> socket.inputStreamFeeder.apply { write(text.toByteArray()); flush() }; Unit }
        waitFor("the reset") { heard(); out.contains(RESET) }
        tell(INFO)
        // the reset due after the info must be out first: a frame queued while the packs go out
        // holds up the writer's own check request
        waitFor("device info and the reset after it") { heard(); device.getDeviceInfo() != null && out.lastIndexOf(RESET) > out.indexOf(RESET) }
        update(device, tell, heard)
        device.disconnect()
    }

    @Test
    fun usbSerialWithItsFollowUpFrames() {
        val usb = app.getSystemService(UsbManager::class.java)!!
        // A vendor-class interface with one bulk IN endpoint (0x82) and one bulk OUT endpoint
        // (0x02), 64 bytes each.
        val iface = UsbInterface(0, 0, null, USB_CLASS_VENDOR_SPEC, 0, 0).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x82, USB_ENDPOINT_XFER_BULK, 64, 0), UsbEndpoint(0x02, USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
        val config = UsbConfiguration(0, null, 0, 0).apply { setInterfaces(arrayOf(iface)) }
        val usbDevice = UsbDevice.Builder("/dev/bus/usb/001/077", 0x1a86, 0x7523, 0, 0, 0, "maker", "receiver", "1.0",
            arrayOf(config), "SN7", false, false, false, false, false).build(IUsbSerialReader.Default())
        // The second argument grants permission for this device, so connect can open it.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice, true)
        // links is shared by every test in the sandbox. Clearing it makes links.last() below the
        // connection this test opens.
        UsbLinkShadow.links.clear()
        val device = UsbSerialDevice(Ch34xSerialDriver(usbDevice))
        device.connect(app)
        waitFor("the channels") { device.sendChannel != null }
        val link = UsbLinkShadow.links.last()
        val heard = { link.written.drain { it } }
        waitFor("the reset") { heard(); out.contains(RESET) }
        link.incoming += INFO.toByteArray()
        waitFor("device info") { device.getDeviceInfo() != null }
        update(device, { link.incoming += it.toByteArray() }, heard)
        // packs asked for while asked-for packs still go out follow them, the check requests last
        val mark = out.length
        // This request starts a resend. $PACK,0 is sent only once pack 2 has appeared, while packs
        // 1 and 0 may still be going out.
        link.incoming += "\$PACK,2,1,0\r\n".toByteArray()
        waitFor("the first pack asked") { heard(); out.indexOf(packs[2], mark) >= 0 }
        link.incoming += "\$PACK,0\r\n".toByteArray()
        waitFor("both requests") { heard(); out.substring(mark).split(check).size == 3 }
        // The second request's pack 0 follows all of the first request's packs, and both check
        // requests come last.
        assertEquals(packs[2] + packs[1] + packs[0] + packs[0] + check + check, out.substring(mark))
        // The link drops, so the reader's own disconnect is done before the next test connects.
        link.incoming += ByteArray(0)
        // The empty array makes bulkTransfer return -1. port turning null shows the device's own
        // disconnect has finished.
        waitFor("the disconnect") { device.port == null }
    }
}

/*
 * Drives updateFirmware end to end against a local MakerServer, which answers the version check
 * and serves the firmware. The tests check what the receiver was sent, the progress steps and the
 * error texts. Before each test both server URLs in Config point at the stub. The listener gathers
 * progress and errors into lists that waitFor reads.
 */
package com.lanlanix.device

import com.lanlanix.device.listener.ProgressListener
import com.lanlanix.device.util.Config
import com.lanlanix.device.util.Language
import com.lanlanix.stubs.MakerServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class FirmwareTest {

    private val maker = MakerServer()
    private val progress = CopyOnWriteArrayList<Int>()
    private val errors = CopyOnWriteArrayList<String>()
    private val listener = object : ProgressListener {
        override fun onProgress(progress: Int) { this@FirmwareTest.progress.add(progress) }
        override fun onError(errMsg: String) { errors.add(errMsg) }
    }

    @Before
    fun startServer() {
        val url = maker.start()
        Config.updateUrl = url
        Config.apiUrl = url
    }

    @After
    fun stopServer() {
        maker.stop()
    }

    @Test
    fun updateTakesTheFirmwareFromVersionCheckToTheReceiver() {
        // Split into 1024-byte parts, 3000 bytes give 3 parts. The last part holds bytes 2048 to
        // 2999, which is 952 bytes, as the $UPD assertion expects.
        val firmware = ByteArray(3000) { (it % 251).toByte() }
        maker.firmware(firmware, "V2")
        val receiver = ClassicReceiver("00:11:22:33:66:01")
        receiver.handshake()
        // Clears what the handshake wrote, so written() holds only the update traffic.
        receiver.clearWritten()
        receiver.device.updateFirmware(receiver.context, listener)
        // Steps after the download follow 30 + 70·k/4, truncated, for k = 1 to 4. For k = 1 that
        // is 47.5, which shows as 47; then come 65, 82.5 shown as 82, and 100.
        waitFor(ms = 15000) { progress.contains(100) }
        val written = receiver.written()
        assertTrue(written.contains("\$UPDATE,V2,3000,3,"))
        assertTrue(written.contains("\$UPD,3,3,952," + String(firmware.copyOfRange(2048, 3000), Charsets.ISO_8859_1)))
        // The download counts up to 30, then each of the four packs (header and three parts).
        assertEquals(listOf(30, 30, 47, 65, 82, 100), progress.takeLast(6))
        receiver.device.disconnect() // the update is over: no "disconnect" error
        assertEquals(listOf<String>(), errors)
    }

    @Test
    fun everyFailureIsReported() {
        val receiver = ClassicReceiver("00:11:22:33:66:02")
        // Before the handshake the update is expected to report error text 2 at once, so no
        // waiting is needed.
        receiver.device.updateFirmware(receiver.context, listener)
        assertEquals(Config.getProgressErrorStr(2), errors.last())
        receiver.handshake()
        val device = receiver.device
        maker.firmware(ByteArray(10), "V2")
        // Each failure is set up on the stub first, and each wait ends on the newest error text. A
        // failed download gives text 4, a refused version passes the server's message through, and
        // an unreachable update URL gives text 3.
        maker.failDownload()
        device.updateFirmware(receiver.context, listener)
        waitFor { errors.last() == Config.getProgressErrorStr(4) }
        maker.refuseVersion("no update for this device")
        device.updateFirmware(receiver.context, listener)
        waitFor { errors.last() == "no update for this device" }
        Config.updateUrl = "http://127.0.0.1:1"
        device.updateFirmware(receiver.context, listener)
        waitFor { errors.last() == Config.getProgressErrorStr(3) }
        // Text 1 is asserted right after disconnect, without waiting.
        device.disconnect()
        assertEquals(Config.getProgressErrorStr(1), errors.last())

        // Config.lan is global, so it is set to EN only for this message and put back to CN
        // afterwards.
        Config.lan = Language.EN
        ScanManager.getDevice(remote("00:11:22:33:66:03", "ZTSZ12345")).updateFirmware(receiver.context, listener)
        assertEquals("Upgrade not supported", errors.last())
        Config.lan = Language.CN
    }
}

/*
 * Takes the receiver's side of a Robolectric Bluetooth socket. After connect has made the library
 * open the socket, attach picks it up by reflection and starts a daemon thread that copies
 * everything the library writes into a buffer. send feeds bytes for the library to read, and
 * dropLink ends the link from the receiver's side.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothSocket
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.ByteArrayOutputStream

/**
 * Plays a classic-Bluetooth receiver on the socket the library opens: what the test sends is
 * read by the library, what the library writes is collected.
 */
class ClassicReceiver(
    mac: String = "00:11:22:33:44:55",
    val device: BluetoothGnssDevice = ScanManager.getDevice(RuntimeEnvironment.getApplication(), mac) as BluetoothGnssDevice,
) {
    val context = RuntimeEnvironment.getApplication()
    /**
     * Set only by attach; send and dropLink throw if they are called before it.
     */
    lateinit var socket: BluetoothSocket
    /**
     * Guarded by its own monitor, because the reader thread writes to it while the test thread
     * reads and clears it.
     */
    private val written = ByteArrayOutputStream()

    init {
        ShadowBluetoothDevice.reset() // Robolectric hands every device one shared socket until reset
    }

    fun connect() {
        device.connect(context)
        attach()
    }

    /** Takes the socket the library opened and starts collecting what it writes. */
    fun attach() {
        val field = BluetoothGnssDevice::class.java.getDeclaredField("socket").apply { isAccessible = true }
        waitFor { field.get(device) != null }
        socket = field.get(device) as BluetoothSocket
        val sink = shadowOf(socket).outputStreamSink
        Thread {
            val buffer = ByteArray(1024)
            while (true) {
                // A failing read counts as zero bytes and is retried after 20 ms; only end of
                // stream, a negative count, stops the loop.
                val n = try { sink.read(buffer) } catch (e: Exception) { Thread.sleep(20); 0 }
                if (n < 0) break
                synchronized(written) { written.write(buffer, 0, n) }
            }
        }.apply { isDaemon = true }.start()
    }

    /** Connects, waits for the protocol reset and answers it with device info of [model]. */
    fun handshake(model: String = "LANRTK1A", serial: String = "SN0001") {
        connect()
        waitFor { written().contains("WONCANPROTOCOLRESET") }
        send("\$INFO,$model,ID-1,接收机,Receiver,$serial,1.0.0,H1\r\n")
        // Both device info and the chosen protocol must be set before callers issue commands.
        waitFor { device.getDeviceInfo() != null && device.protocol != null }
    }

    /** The link drops: the library's next read fails, as a real socket's does. */
    fun dropLink() {
        socket.inputStream.close()
        shadowOf(socket).inputStreamFeeder.close()
    }

    fun send(text: String) = send(text.toByteArray())

    fun send(bytes: ByteArray) {
        shadowOf(socket).inputStreamFeeder.apply { write(bytes); flush() }
    }

    /**
     * ISO-8859-1 maps each byte to one char, so binary frames survive and string lengths equal
     * byte counts.
     */
    fun written(): String = synchronized(written) { String(written.toByteArray(), Charsets.ISO_8859_1) }

    fun writtenBytes(): ByteArray = synchronized(written) { written.toByteArray() }

    fun clearWritten() = synchronized(written) { written.reset() }
}

/*
 * Runs the library end to end the way an app would, hosted by Robolectric, with ClassicReceiver
 * answering on the Bluetooth socket and a local NTRIP caster serving corrections. Order matters
 * here. Listeners are registered before connect so no early event is missed. The receiver is
 * attached only after connect has opened the socket. The account is set only once the replayed
 * lines have produced device info.
 */
package com.lanlanix.device

import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.bean.SatelliteInfo
import com.lanlanix.device.bean.WLocation
import com.lanlanix.device.listener.DeviceStatesListener
import com.lanlanix.device.listener.SatelliteListener
import com.lanlanix.device.listener.WLocationListener
import com.lanlanix.device.util.Config
import com.lanlanix.stubs.NtripCaster
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's example: an app's part, hosted by Robolectric. The receiver is played on the
 * Bluetooth socket from the lines in example/receiver.txt; an NTRIP caster stand-in runs on
 * 127.0.0.1. Nothing is asserted: it prints what the library delivers.
 */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {

    @Test
    fun run() {
        Config.apiUrl = "http://127.0.0.1:9" // no maker's server here: no provisioned account
        // Only lines beginning with "$" are replayed, so anything else in the recording is
        // skipped.
        val lines = File("example/receiver.txt").readLines().filter { it.startsWith("$") }
        val caster = NtripCaster("MOUNT", "user", "secret")
        // start returns the port the caster listens on, which is later handed to setAccount.
        val port = caster.start()

        // The app's part.
        val context = RuntimeEnvironment.getApplication()
        // getDevice returns a nullable device, which is taken as present for this address.
        val device = ScanManager.getDevice(context, "00:11:22:33:44:55")!!
        val receiver = ClassicReceiver(device = device as BluetoothGnssDevice) // plays the receiver
        device.registerSatesListener(object : DeviceStatesListener() {
            override fun onConnectionStateChange(isConnect: Boolean) = println("connected: $isConnect")
            override fun onDeviceInfoChange(deviceInfo: DeviceInfo) = println("device info: $deviceInfo")
        })
        device.registerLocationListener(object : WLocationListener {
            override fun onReceiveLocation(location: WLocation) = println(
                "location: %.7f, %.7f, %.1f m, fix %d, %d satellites, battery %d%%".format(location.latitude,
                    location.longitude, location.altitude, location.fixStatus, location.nSatsInUse, location.power))
            override fun onError(errCode: Int, message: String) = println("error $errCode: $message")
        })
        device.registerSatelliteListener(object : SatelliteListener {
            override fun onReceiveSatellite(satelliteList: List<SatelliteInfo>) = satelliteList.forEach { println("satellite: $it") }
        })
        device.setNMEAListener { print("nmea: $it") }
        device.registerDataRate({}, { println("diff rate: $it bytes/s") })
        device.connect(context)

        // The receiver's part: it talks once asked for its protocol.
        receiver.attach()
        // The library first asks for the receiver's protocol; replaying lines before that request
        // would feed a link the library is not yet reading.
        waitFor { receiver.written().contains("WONCANPROTOCOLRESET") }
        // Each recorded line goes out with its line ending restored, 200 ms apart, paced like a
        // live receiver.
        lines.forEach { receiver.send(it + "\r\n"); waitFor { true }; Thread.sleep(200) }

        device.setAccount("127.0.0.1", port, "user", "secret", "MOUNT")
        val end = System.currentTimeMillis() + 3500
        while (System.currentTimeMillis() < end) {
            // Repeating the newest GGA every 500 ms for 3.5 s gives the NTRIP session positions to
            // forward, and gives corrections time to come back before the station location is
            // read.
            receiver.send(lines.last { it.contains("GGA") } + "\r\n")
            waitFor { true }
            Thread.sleep(500)
        }
        println("station location: ${device.getStationLocation()?.joinToString { "%.7f".format(it) }}")

        receiver.dropLink() // the receiver is switched off
        // Device info returns to null once the library notices the dropped link, so the caster
        // stops only after the disconnect has been handled.
        waitFor { device.getDeviceInfo() == null }
        caster.stop()
    }
}

/*
 * Checks the classic-Bluetooth device against ClassicReceiver in three tests. The first feeds
 * every kind of line a receiver reports and checks each listener's callback. The second makes the
 * same calls against five models and compares the command dialect each controller writes. The
 * third follows attachment state through registration, removal, re-registration and a device of
 * another name. Callbacks record into CopyOnWriteArrayList, so the test thread can read the lists
 * while callbacks add to them, and waitFor polls them.
 */
package com.lanlanix.device

import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.bean.DeviceNtripAccount
import com.lanlanix.device.bean.SatelliteInfo
import com.lanlanix.device.bean.WLocation
import com.lanlanix.device.device.DeviceInterval
import com.lanlanix.device.listener.AttachmentStateListener
import com.lanlanix.device.listener.DeviceStatesListener
import com.lanlanix.device.listener.ProgressListener
import com.lanlanix.device.listener.RTCMListener
import com.lanlanix.device.listener.SatelliteListener
import com.lanlanix.device.listener.WLocationListener
import com.lanlanix.device.util.AttachmentState
import com.lanlanix.device.util.Config
import com.lanlanix.stubs.Rtcm1005
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class BluetoothGnssDeviceTest {

    @Test
    fun hearsEverythingTheReceiverReports() {
        // Every callback appends here, either a tagged string or the bean itself, so one list
        // records both content and order.
        val events = CopyOnWriteArrayList<Any>()
        val receiver = ClassicReceiver()
        val device = receiver.device
        device.registerSatesListener(object : DeviceStatesListener() {
            override fun onConnectionStateChange(isConnect: Boolean) { events.add("connected=$isConnect") }
            override fun onLaserStateChange(isOpen: Boolean) { events.add("laser=$isOpen") }
            override fun onDeviceInfoChange(deviceInfo: DeviceInfo) { events.add(deviceInfo) }
            override fun onDeviceAccountChange(account: DeviceNtripAccount) { events.add(account) }
        })
        device.registerLocationListener(object : WLocationListener {
            override fun onReceiveLocation(location: WLocation) { events.add(location) }
            override fun onError(errCode: Int, message: String) { events.add("error=$errCode") }
        })
        device.registerSatelliteListener(object : SatelliteListener {
            override fun onReceiveSatellite(satelliteList: List<SatelliteInfo>) { events.addAll(satelliteList) }
        })
        device.setNMEAListener { events.add("nmea=$it") }
        device.registerRTCMAListener(object : RTCMListener {
            override fun onRTCMReceiver(type: IntArray, byteArray: ByteArray) { events.add("rtcm=${type.toList()}") }
            override fun onSFRReceiver(byteArray: ByteArray) { events.add("sfr=${byteArray.toList()}") }
        })
        device.setIMUListener { events.add("imu=${it[0]}") }
        device.setIMUFixedUpdateListener { time, accX, _, _, _, _, gyroZ -> events.add("imuf=${time.toList()},${accX[0]},${gyroZ[0]}") }
        device.registerDataRate({ events.add("rate") }, {})

        receiver.handshake()
        waitFor { events.contains("connected=true") && events.any { it is DeviceInfo } }
        // The seven $INFO fields that handshake sends become DeviceInfo's seven values in the same
        // order.
        assertEquals(DeviceInfo("LANRTK1A", "ID-1", "接收机", "Receiver", "SN0001", "1.0.0", "H1"), device.getDeviceInfo())
        Thread.sleep(1100)
        // One burst carries battery, IMU, laser, account, SFR, satellite and position lines, so
        // several lines arriving together must be split before parsing.
        receiver.send("\$BAT,80,1\r\n\$IMU,1.5,2.5,3.5,0.1,0.2,0.3\r\n\$IMUF,1,100,0.5,0,0,0,0,0.25\r\n" +
            "\$LASER,1\r\n\$ACCOUNT,1.2.3.4,2101,dTpw,MNT,1\r\n\$SFR,55AA01\r\n" +
            "\$GPGSV,1,1,01,07,40,083,46,1\r\n" +
            "\$GPGGA,123519.00,4807.0380,N,01131.0000,W,4,08,0.9,545.4,M,46.9,M,1.0,0000\r\n")
        // The binary RTCM frame follows the text lines and must reach the RTCM listener with its
        // message type, 1005.
        receiver.send(Rtcm1005.encode(48.1, 11.5, 600.0))

        waitFor { events.any { it is WLocation } && events.any { it is SatelliteInfo } && events.contains("rtcm=[1005]") && events.contains("rate") }
        val location = events.first { it is WLocation } as WLocation
        // NMEA latitude is degrees then minutes: 48 + 7.0380 / 60 = 48.1173.
        assertEquals(48.1173, location.latitude, 1e-6)
        // 01131.0000 W gives -(11 + 31 / 60) = -11.516667; the hemisphere sets the sign.
        assertEquals(-11.516667, location.longitude, 1e-6)
        assertEquals(4, location.fixStatus)
        assertEquals(8, location.nSatsInUse)
        assertEquals(80, location.power)
        // The second IMU value arrives in accXYZ with its sign reversed: 2.5 becomes -2.5.
        assertArrayEquals(floatArrayOf(1.5f, -2.5f, 3.5f), location.accXYZ, 0f)
        // The GSV fields PRN 07, elevation 40, azimuth 083 and SNR 46 land in SatelliteInfo, with
        // the SNR keyed by band.
        assertEquals(SatelliteInfo("G", false, mapOf("L1" to 46), 40, 83, 7), events.first { it is SatelliteInfo })
        assertTrue(events.any { it is String && it.startsWith("nmea=\$GPGGA,123519.00") })
        // The SFR hex payload arrives as signed bytes: 0xAA is 170, stored as -86. The IMUF line
        // yields the time list [100], the first acceleration 0.5 and the last value 0.25 as gyroZ.
        assertTrue(events.containsAll(listOf("laser=true", "sfr=[85, -86, 1]", "imu=1.5", "imuf=[100],0.5,0.25",
            DeviceNtripAccount("1.2.3.4", 2101, "u", "p", "MNT", 1))))
        assertEquals(true, device.isLaserOpen())

        // The link drops: state false, listeners cleared, a waiting update hears error 1.
        val progress = CopyOnWriteArrayList<String>()
        Config.updateUrl = "http://127.0.0.1:1"
        device.updateFirmware(receiver.context, object : ProgressListener {
            override fun onProgress(progress: Int) {}
            override fun onError(errMsg: String) { progress.add(errMsg) }
        })
        receiver.dropLink()
        waitFor { events.contains("connected=false") && progress.contains(Config.getProgressErrorStr(1)) }
        assertEquals(null, device.getDeviceInfo())
        assertEquals(null, device.statesListener)
    }

    @Test
    fun eachControllerPutsItsCommandsOnTheSocket() {
        // Each model's controller speaks its own dialect. Every list holds lines that the same
        // seven calls must produce, and they are checked by containment, not order.
        val expected = mapOf(
            "LANRTK1A" to listOf("\$SETMXRATE,200", "\$SETNMEA,**GGA,1"),
            "LANRTK2A" to listOf("\$QXCFGRATE,200,1", "\$QXCFGSAVE", "\$SETNMEA,**GGA,1", "\$QXCFGPRT,0,0,,,h00000005,h00000007",
                "\$QXCFGRATE,5000,1", "\$QXCFGMSG,2,0,1", "\$RTCMWL,1074,1", "\$RTCMWL,1125,1", "\$RTCMWL,1042,1",
                "\$QXCFGRATE,1000,1", "\$QXCFGMSG,2,0,0", "\$RTCMWL,1124,0"),
            "LANRTK7A" to listOf("\$CFGNAV,200,200,3", "\$SETNMEA,**GGA,1"),
            "LANRTK8A" to listOf("gpgga 0.2", "gprmc 0.2", "\$SETNMEA,**GGA,1", "RTCM1074 5", "\$RTCMWL,1074,1",
                "UNLOG RTCM1074", "UNLOG RTCM1124", "\$RTCMWL,1084,0"),
            "LANRTK0A" to listOf("\$SETRATE,200", "\$SETNMEA,**GGA,1", "\$SETRATE,5000", "\$SETRTCM,1074,1", "\$SETSFR,5000",
                "\$SETRTCM,1124,0", "\$SETSFR,0"),
        )
        expected.entries.forEachIndexed { index, (model, lines) ->
            val receiver = ClassicReceiver("00:11:22:33:44:6$index")
            receiver.handshake(model)
            val device = receiver.device
            device.setInterval(DeviceInterval.HZ_5)
            device.setNMEAEnable(NMEA.GGA, true)
            device.setNMEAEnable(NMEA.GMC, false)
            device.openRTCM(arrayOf(RTCM.RTCM1074), RTCMInterval.SECOND_5)
            device.closeRTCM()
            device.setLaserState(true)
            device.setImuRate(10)
            // setImuRate is issued last, so waiting for its $SETIMU,10 line gives the earlier
            // commands time to be written; 15 s allows for slow controllers.
            waitFor(ms = 15000) { receiver.written().contains("\$SETIMU,10") }
            (lines + listOf("\$SETNMEA,**RMC,0", "\$SETLASER,1")).forEach { assertTrue("$model: $it in ${receiver.written()}", receiver.written().contains(it + "\r\n")) }
            if (model == "LANRTK1A") {
                // LANRTK1A writes no RTCM command for openRTCM or closeRTCM.
                assertTrue(!receiver.written().contains("RTCM"))
                device.setAccountToDevice("1.2.3.4", 2101, "u", "p", "MNT")
                device.closeDeviceNtrip()
                // The NTRIP set line and the close line must follow each other directly in the
                // written text.
                waitFor { receiver.written().contains("\$SETNTRIP,1.2.3.4,2101,MNT,dTpw,1\r\n\$CLOSENTRIP\r\n") }
            }
            device.disconnect()
        }
    }

    @Test
    fun attachmentStateFollowsReceiverData() {
        val receiver = ClassicReceiver("00:11:22:33:44:70")
        receiver.handshake()
        val states = CopyOnWriteArrayList<AttachmentState>()
        val listener = object : AttachmentStateListener {
            override fun onAttachmentStateChanged(attachmentState: AttachmentState) { states.add(attachmentState) }
        }
        receiver.device.registerAttachmentStateListener(receiver.context, listener)
        waitFor { states.contains(AttachmentState.Attached) }
        receiver.device.unregisterAttachmentStateListener(receiver.context)
        // Counting now and again 300 ms later shows that no callback arrives once the listener is
        // removed.
        val heard = states.size
        Thread.sleep(300)
        assertEquals(heard, states.size)
        // a new run reports the receiver's state afresh
        val again = CopyOnWriteArrayList<AttachmentState>()
        // The GGA gives the new registration fresh receiver data from which to report Attached.
        receiver.send(GGA)
        receiver.device.registerAttachmentStateListener(receiver.context, object : AttachmentStateListener {
            override fun onAttachmentStateChanged(attachmentState: AttachmentState) { again.add(attachmentState) }
        })
        waitFor { again.contains(AttachmentState.Attached) }
        receiver.device.disconnect()

        // The device ScanManager returns for ZTSZ12345 reports DataLost to the first listener as
        // soon as it is registered; the last state is checked without waiting.
        val hub = ScanManager.getDevice(remote("00:11:22:33:44:71", "ZTSZ12345"))
        hub.registerAttachmentStateListener(receiver.context, listener)
        assertEquals(AttachmentState.DataLost, states.last())
    }
}

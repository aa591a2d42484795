/*
 * Covers where corrections come from and how they reach the receiver. The sources are a direct
 * NTRIP account, the accounts of each provider type that MakerServer provisions, and assistance
 * built from the phone's location. It also covers refusals and provider errors, re-provisioning,
 * session_type ranking and the data-rate window. Before each test a fresh MakerServer starts and
 * Config.apiUrl points at it. Most tests check that the receiver's written bytes contain
 * correction, the 1005 frame built from gga's position.
 */
package com.lanlanix.device

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.lanlanix.device.bean.WLocation
import com.lanlanix.device.listener.WLocationListener
import com.lanlanix.device.util.Config
import com.lanlanix.stubs.AssistServer
import com.lanlanix.stubs.MakerServer
import com.lanlanix.stubs.NtripCaster
import com.lanlanix.stubs.Rtcm1005
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CorrectionsTest {

    private val gga = "\$GPGGA,123519.00,4807.0380,N,01131.0000,E,4,08,0.9,545.4,M,46.9,M,1.0,0000\r\n"
    private val correction = Rtcm1005.fromGga(gga)
    private val maker = MakerServer()
    private val errors = CopyOnWriteArrayList<String>()
    /**
     * Incremented per receiver, so every device in a test gets its own address: 00:11:22:33:77:00,
     * then :01 and so on.
     */
    private var mac = 0

    @Before
    fun startServer() {
        Config.apiUrl = maker.start()
    }

    @After
    fun stopServer() {
        maker.stop()
    }

    /**
     * The error listener is registered before handshake, so errors raised once the receiver
     * reports its info are already recorded as "code message".
     */
    private fun connected(serial: String, model: String = "LANRTK1A"): ClassicReceiver {
        val receiver = ClassicReceiver("00:11:22:33:77:%02d".format(mac++))
        receiver.device.registerLocationListener(object : WLocationListener {
            override fun onReceiveLocation(location: WLocation) {}
            override fun onError(errCode: Int, message: String) { errors.add("$errCode $message") }
        })
        receiver.handshake(model, serial)
        return receiver
    }

    /** The receiver reports its position every 250 ms until [condition] holds. */
    private fun feedUntil(receiver: ClassicReceiver, line: String = gga, condition: () -> Boolean) {
        var last = 0L
        // Sending from inside the polled condition keeps positions flowing every 250 ms for up to
        // 15 s while the condition is awaited.
        waitFor(ms = 15000) {
            if (System.currentTimeMillis() - last > 250) {
                receiver.send(line)
                last = System.currentTimeMillis()
            }
            condition()
        }
    }

    /**
     * A sliding-window search; when part is longer than this array, the range 0..size - part.size
     * is empty and the result is false.
     */
    private fun ByteArray.holds(part: ByteArray) = (0..size - part.size).any { copyOfRange(it, it + part.size).contentEquals(part) }

    @Test
    fun ntripAccountFeedsTheReceiver() {
        // Points provisioning away from the maker server, so the account set below is the only
        // source of corrections.
        Config.apiUrl = "http://127.0.0.1:1"
        val caster = NtripCaster("MNT", "u", "p")
        val port = caster.start()
        val receiver = connected("SN-NTRIP")
        val device = receiver.device
        val rates = CopyOnWriteArrayList<Int>()
        device.registerDataRate({}, { rates.add(it) })
        device.setAccount("127.0.0.1", port, "u", "p", "MNT")
        assertTrue(device.isUseCors())
        // A GGA without a fix, which the caster must never receive; the check on 123520 below
        // confirms this.
        val empty = "\$GPGGA,123520.00,,,,,0,00,99.99,0.0,M,0.0,M,0.0,0000,PADDING\r\n"
        receiver.send(empty)
        feedUntil(receiver) { receiver.writtenBytes().holds(correction) && rates.isNotEmpty() }
        assertTrue(caster.ggas().isNotEmpty())
        assertFalse(caster.ggas().any { it.startsWith("\$GPGGA,123520") })
        // The station position comes back from the 1005 frame and equals gga's: 4807.0380 N gives
        // 48.1173 and 01131.0000 E gives +11.516667.
        val station = device.getStationLocation()!!
        assertEquals(48.1173, station[0], 1e-6)
        assertEquals(11.516667, station[1], 1e-6)

        // A wrong password must surface as 3101, and afterwards the caster must have no open
        // connection left.
        device.setAccount("127.0.0.1", port, "u", "wrong", "MNT")
        feedUntil(receiver) { errors.contains("3101 账号或密码错误") }
        // the session it replaced, and the refused one, left the caster
        feedUntil(receiver) { caster.connections() == 0 }
        device.setAccount("127.0.0.1", port, "u", "p", "MNT")
        feedUntil(receiver) { caster.ggas().size > 2 }
        caster.stop()
        feedUntil(receiver) { errors.contains("3102 连接断开") }
        // a caster that closes the connection without answering the login
        errors.clear()
        // Port 0 takes a free port. The server accepts once and closes the connection, so the
        // login gets no answer and the error is again 3102.
        val mute = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread { mute.accept().close() }
        device.setAccount("127.0.0.1", mute.localPort, "u", "p", "MNT")
        feedUntil(receiver) { errors.contains("3102 连接断开") }
        mute.close()
        device.disconnect()
    }

    @Test
    fun provisionedAccountsOfEveryProviderFeedTheReceiver() {
        val caster = NtripCaster("MNT", "u", "p")
        val port = caster.start()
        // One account per provider, keyed by the client class NewPackageRequest should build; the
        // bdpa entry has no session_type, which reads as 0.
        val accounts = mapOf(
            NtripClient::class.java to """{"type":"ntrip","session_type":50,"ip":"127.0.0.1","port":$port,"account":"u","password":"p","mount_point":"MNT"}""",
            CmccRtkClient::class.java to """{"type":"cmcc","session_type":60,"user_id":"user","user_token":"token"}""",
            QxwzRtkClient::class.java to """{"type":"qxwz","session_type":70,"app_key":"key","app_secret":"secret","device_type":"rtk"}""",
            SixentsRtkClient::class.java to """{"type":"sixents","session_type":80,"app_key":"key","app_secret":"secret","device_type":"rtk"}""",
            BdpaClient::class.java to """{"type":"bdpa","app_key":"key","app_secret":"secret","device_type":"rtk"}""",
        )
        accounts.entries.forEachIndexed { index, (session, account) ->
            maker.account("SN-P$index", account)
            val receiver = connected("SN-P$index")
            waitFor { receiver.device.diffImp?.javaClass == session }
            feedUntil(receiver) { receiver.writtenBytes().holds(correction) }
            receiver.device.disconnect()
        }
        // No provider may report an error along the way.
        assertEquals(listOf<String>(), errors)
        caster.stop()
    }

    @Test
    fun refusalsAndProviderFailuresReachOnError() {
        maker.refuse("SN-R")
        maker.garble("SN-G")
        maker.account("SN-C", """{"type":"cmcc","session_type":60,"user_id":"user"}""")
        // SN-R is refused (1042), SN-G gets an unparseable answer (2001), and SN-C gets a cmcc
        // account without user_token, which ends in 1212.
        mapOf("SN-R" to "1042 账号启动失败", "SN-G" to "2001 Json解析异常", "SN-C" to "1212 密码错误").forEach { (serial, error) ->
            val receiver = connected(serial)
            waitFor { errors.contains(error) }
            receiver.device.disconnect()
        }
        // Config.lan is shared by every test, so it is switched back to CN after the English
        // message has been checked.
        Config.lan = com.lanlanix.device.util.Language.EN
        maker.account("SN-Q", """{"type":"qxwz","session_type":70,"app_key":"","app_secret":"","device_type":"rtk"}""")
        val receiver = connected("SN-Q")
        waitFor { errors.contains("1325 Account or key error") }
        Config.lan = com.lanlanix.device.util.Language.CN
        receiver.device.disconnect()
    }

    @Test
    fun coordinateSystemAndHeartbeatRefusalProvisionAFreshSession() {
        maker.account("SN-H", """{"type":"cmcc","session_type":60,"user_id":"user","user_token":"token"}""")
        val receiver = connected("SN-H")
        val device = receiver.device
        waitFor { device.diffImp is CmccRtkClient }
        val first = device.diffImp
        assertEquals("WGS84", maker.coordinateSystem("SN-H"))
        // Changing the coordinate system provisions again, so a new diffImp replaces the first and
        // the server records CGCS2000.
        device.setCoordinateSystem(CoordinateSystem.CGCS2000)
        waitFor { device.diffImp != null && device.diffImp !== first }
        assertEquals("CGCS2000", maker.coordinateSystem("SN-H"))
        val second = device.diffImp
        maker.refuseHeartbeat("SN-H")
        // Once heartbeats are refused, a fresh session must replace the second; the long limit
        // leaves time for heartbeats to be sent and refused.
        waitFor(ms = 75000) { device.diffImp != null && device.diffImp !== second }
        assertTrue(maker.heartbeats("SN-H") > 0)
        assertNotSame(second, device.diffImp)
        device.disconnect()
    }

    @Test
    fun assistanceFromThePhoneLocationReachesTheReceiver() {
        val assist = AssistServer()
        Config.assistUrl = assist.start()
        val app = RuntimeEnvironment.getApplication()
        // The permission and a cached GPS fix are what EphemerisUtil.getMyLocation needs to return
        // the phone's position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val phone = Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.5; longitude = 114.25; altitude = 20.0 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone)
        val receiver = connected("SN-A", "LANRTK0A")
        // The LANRTK0A receiver must be written the 1005 frame for the phone's position, and the
        // assistance server must be asked exactly once.
        waitFor { receiver.writtenBytes().holds(Rtcm1005.encode(30.5, 114.25, 20.0)) }
        assertEquals(1, assist.requests())
        receiver.device.disconnect()
        assist.stop()
    }

    @Test
    fun lowerSessionTypesNeverReplaceTheCurrentOne() {
        val device = ClassicReceiver("00:11:22:33:77:99").device
        // session(type) passes type as the session type, the rank that applyDiffImp compares.
        fun session(type: Int) = object : StationSession(null, type, {}) { override fun onMessage(gga: String) {} }
        val middle = session(50)
        device.applyDiffImp(middle)
        // A lower type (10 against 50) is ignored, while an equal type (50 again) replaces the
        // current session.
        device.applyDiffImp(session(10))
        assertEquals(middle, device.diffImp)
        val equal = session(50)
        device.applyDiffImp(equal)
        assertEquals(equal, device.diffImp)
        device.registerLocationListener(object : WLocationListener {
            override fun onReceiveLocation(location: WLocation) {}
            override fun onError(errCode: Int, message: String) { errors.add("$errCode") }
        })
        // With attachment blocked, both applyDiffImp and setAccount report 2101 and the current
        // session stays in place.
        device.attachmentBlocked = true
        device.applyDiffImp(session(10))
        device.setAccount("127.0.0.1", 1, "u", "p", "MNT")
        waitFor { errors == listOf("2101", "2101") }
        assertEquals(equal, device.diffImp)
    }

    @Test
    fun diffRateCountsBytesOverWindowsOfMoreThanOneSecond() {
        val device = ClassicReceiver("00:11:22:33:77:98").device
        val rates = CopyOnWriteArrayList<Int>()
        device.registerDataRate({}, { rates.add(it) })
        val session = object : StationSession(null, 1, {}) { override fun onMessage(gga: String) {} }
        device.applyDiffImp(session)
        // No rate is reported from the calls at 0 ms and 500 ms; the call after about 1100 ms,
        // past one second, produces exactly one rate.
        session.handleData(ByteArray(100))
        Thread.sleep(500)
        session.handleData(ByteArray(300))
        assertEquals(listOf<Int>(), rates)
        Thread.sleep(600)
        session.handleData(ByteArray(300))
        assertEquals(1, rates.size)
        assertTrue(rates[0] in 300..600) // 600 bytes over a little more than 1100 ms
    }
}

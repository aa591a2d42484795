/*
 * Checks PhoneDevice, which turns the phone's own NMEA into locations and hands corrections to the
 * GPS provider as an extra command, recorded by GpsCommandShadow. With fine location granted,
 * connecting registers one GPS request and disconnecting removes it. Without that permission
 * nothing is registered, and no info, NMEA or location is heard.
 */
package com.lanlanix.device

import android.Manifest
import android.location.LocationManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class PhoneDeviceTest {

    private val locations get() = app.getSystemService(LocationManager::class.java)!!

    @Before
    fun setUp() = noServer()

    @Test
    fun phoneNmeaComesBackAsLocationsAndCorrectionsGoToTheGpsProvider() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val phone = ScanManager.getPhoneDevice()
        val heard = Heard(phone)
        phone.connect(app)
        assertEquals(1, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size)
        // Three satellite numbers and nine empty fields fill the twelve satellite slots, so 1.5,
        // 0.8 and 1.2 are PDOP, HDOP and VDOP.
        val gsa = "\$GNGSA,A,3,01,02,03" + ",".repeat(10) + "1.5,0.8,1.2,1\r\n"
        shadowOf(locations).simulateNmeaMessage(gsa, 1L)
        shadowOf(locations).simulateNmeaMessage(GGA, 2L)
        waitFor("a location") { heard.locations.isNotEmpty() }
        assertEquals("Phone", heard.infos.single().model)
        assertEquals(listOf(gsa, GGA), heard.nmea)
        // PDOP comes from the GSA heard before the GGA, so both sentences feed the one location.
        assertEquals(1.5, heard.locations.single().pDOP!!, 0.0)
        assertEquals(-31.508333, heard.locations.single().latitude, 1e-6)

        val rtcm = ByteArray(40) { it.toByte() }
        correct(phone as DeviceBase, rtcm)
        val (command, extras) = Shadow.extract<GpsCommandShadow>(locations).commands.single()
        // The shadow joins provider and command as "provider:command".
        assertEquals("gps:ops_gpsctl", command)
        assertArrayEquals(rtcm, extras!!.getByteArray("buffer"))
        phone.disconnect()
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        // the flush loop ended with the connection: what is buffered now stays
        Thread.sleep(100)
        (phone as PhoneDevice).nmeaBuffer.append(GGA)
        // With the loop stopped, nothing consumes the appended text, so it is still there 200 ms
        // later.
        Thread.sleep(200)
        assertEquals(GGA, phone.nmeaBuffer.toString())
    }

    @Test
    fun withoutLocationPermissionNothingIsRegistered() {
        val phone = ScanManager.getPhoneDevice()
        val heard = Heard(phone)
        phone.connect(app)
        shadowOf(locations).simulateNmeaMessage(GGA, 1L)
        // The sleep and one looper pass leave time for anything the message could start before the
        // checks.
        Thread.sleep(200)
        waitFor("the main looper") { true }
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        assertNull(phone.getDeviceInfo())
        assertTrue(heard.infos.isEmpty() && heard.nmea.isEmpty())
    }
}

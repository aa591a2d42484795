/*
 * Wraps the phone's own GNSS receiver as a receiver device. On connect it requests GPS location
 * updates and raw NMEA messages; the main-looper listener appends each message to a shared buffer.
 * A background IO coroutine checks every 50 ms and, once messages have been quiet for 50 ms,
 * drains the buffer under its lock and passes the batch to Jni.injectNmea. locationManager is
 * lateinit and set only in connect, so handleData and disconnect need a connect that obtained a
 * LocationManager.
 */
package com.lanlanix.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.util.DeviceType
import com.lanlanix.device.util.EphemerisUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PhoneDevice():ReceiverBase() {
    init {
        mAddress = "Phone"
    }
    override fun getName(): String = "Phone"

    override fun getDeviceType(): DeviceType = DeviceType.PHONE


    /**
     * Wall-clock milliseconds of the last NMEA message. It is written on the main thread and read
     * by the polling coroutine, and 0 means none has arrived.
     */
    var lastUpdateTime=0L;
    override fun connect(context: Context) {
        super.connect(context)
        locationManager = ContextCompat.getSystemService(context, LocationManager::class.java) ?: return


        // OnNmeaMessageListener needs API 24 (N), so older versions disconnect at once.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) {

            // Without fine location permission, connect returns quietly after super.connect and
            // registers nothing.
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }

            locationManager.addNmeaListener(
                gpsNmeaListener,
                Handler(Looper.getMainLooper())
            )

            Jni.setDeviceCallback(
                DeviceEventRouter(
                    this,
                    EphemerisUtil.getMyLocation(context)
                )
            )

            // Asks for updates at most every 200 ms and per 1 m of movement. The fixes go to
            // onLocation, which ignores them, but the request keeps the GPS provider running.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                200,
                1f //每隔1米上报一次
                ,
                gpsLocationListener
            );
            // Collected NMEA sentences are injected once no new message has arrived for 50 ms. The
            // loop is the device's job, so disconnect (or a new connect) ends it.
            job?.cancel()
            job = CoroutineScope(Dispatchers.IO).launch {
                while (true){
                    delay(50)
                    // For example, with the last message at 1000 ms, a check at 1040 skips because
                    // 40 is not over 50, and a check at 1090 injects.
                    if ((System.currentTimeMillis()-lastUpdateTime>50)&&nmeaBuffer.length>0){
                        // Taken and cleared under the buffer's lock, so each batch is injected only
                        // once and a message appended meanwhile waits for the next one.
                        val nmea = synchronized(nmeaBuffer) {
                            nmeaBuffer.toString().also { nmeaBuffer.setLength(0) }
                        }
                        Log.i("TAG", "connect:parse  $nmea")
                        Jni.injectNmea(nmea, nmea.length);
                    }
                }

            }

            val info = DeviceInfo(
                "Phone",
                "Phone",
                "",
                "",
                "",
                "",
                "",
            )
            mDeviceInfo = info

            // Publishes the device info on the main dispatcher once setup is done.
            CoroutineScope(Dispatchers.Main).launch {
                DeviceInfoChangeTask(this@PhoneDevice, info).run()

            }
        }else{
            disconnect()
        }

    }

    lateinit var locationManager: LocationManager

    /**
     * Shared between the NMEA listener and the IO coroutine; appends and drains lock on this
     * object.
     */
    val nmeaBuffer=StringBuilder()

    private val gpsLocationListener: LocationListener = LocationListener { location: Location ->
        onLocation(location)
    }

    private val gpsNmeaListener=OnNmeaMessageListener { message, timestamp ->
        appendNmea(this,message,timestamp)
    }

    companion object {
        // Location fixes are not used; positions come from the NMEA messages
        private fun onLocation(location: Location) {

        }

        /**
         * A null message is appended as the text "null", per StringBuilder.append.
         */
        private fun appendNmea(phone: PhoneDevice, message: String?, timestamp: Long) {
            phone.lastUpdateTime=System.currentTimeMillis()
            synchronized(phone.nmeaBuffer) { phone.nmeaBuffer.append(message) }
        }
    }

    override fun setNMEAEnable(nema: NMEA, enable: Boolean) {
        JniImp.setNMEAEnable("**"+nema.type, enable)
    }

    override fun handleData(byteArray: ByteArray) {
        val bundle=Bundle()
        bundle.putByteArray("buffer",byteArray)
        // Forwards raw bytes to the GPS provider as the "ops_gpsctl" extra command, under the
        // bundle key "buffer".
        locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER,"ops_gpsctl",bundle);
    }

    override fun initProtocol() {
        clearPacks()
    }

    /**
     * Removes both listeners before the base class teardown, matching the API check used when they
     * were added.
     */
    override fun disconnect() {
        locationManager.removeUpdates(gpsLocationListener)
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) {
            locationManager.removeNmeaListener(gpsNmeaListener)
        }
        super.disconnect()

    }
}

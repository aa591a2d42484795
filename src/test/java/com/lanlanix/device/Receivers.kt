/*
 * Shared test helpers: texts for the receiver's INFO reply, the reset request and a GGA; waitFor,
 * which idles Robolectric's main looper; and Heard, which records every listener call. GattPeer
 * stands in for a BLE receiver by taking over the gatt callback, injecting notifications and
 * recording writes. UsbLinkShadow and GpsCommandShadow replace USB transfers and provider commands
 * with queues and lists the tests read. Tests call noServer and remote before connecting, GattPeer
 * before the connection change, and waitFor or next after.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.bean.WLocation
import com.lanlanix.device.listener.DeviceStatesListener
import com.lanlanix.device.listener.RTCMListener
import com.lanlanix.device.listener.WLocationListener
import com.lanlanix.device.util.Config
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowUsbDeviceConnection

// What the tests share to play a receiver and hear a device as an app does.

const val INFO = "\$INFO,LXR0001,ID7,接收机,Receiver,SN7,1.2,3.4\r\n"
const val RESET = "\r\nWONCANPROTOCOLRESET\r\n"
/**
 * 3130.5000,S and 12030.0000,W read as -31.508333 and -120.5 in the tests. The sentence also gives
 * quality 4, 12 satellites, HDOP 0.8, altitude 50.0, correction 10.0 and age 1.0.
 */
const val GGA = "\$GNGGA,092725.00,3130.5000,S,12030.0000,W,4,12,0.8,50.0,M,10.0,M,1.0,0000\r\n"

val app get() = RuntimeEnvironment.getApplication()

/** The maker's server is out of reach, so the account request on device info fails at once. */
fun noServer() {
    Config.apiUrl = "http://127.0.0.1:9"
}

fun btAdapter(): BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter.also {
    // Sets both the state and the enabled flag, so code checking either one sees Bluetooth on.
    shadowOf(it).setState(BluetoothAdapter.STATE_ON)
    shadowOf(it).setEnabled(true)
}

/**
 * Defaults to LE. Tests pass names such as WHand12345 or BDLABC123456 and get different device
 * classes back from ScanManager.getDevice.
 */
fun remote(mac: String, name: String, type: Int = BluetoothDevice.DEVICE_TYPE_LE): BluetoothDevice =
    btAdapter().getRemoteDevice(mac).also {
        shadowOf(it).setName(name)
        shadowOf(it).setType(type)
    }

/** Idles the main looper until [done], for at most [ms]. */
fun waitFor(what: String = "the receiver", ms: Long = 8000, done: () -> Boolean) {
    // done is checked after each idle, so a condition that is already true returns after one
    // looper pass. On timeout, fail throws and ends the loop.
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** Hands corrections to the device the way a correction session does. */
fun correct(device: DeviceBase, bytes: ByteArray) {
    // Only startDiffImp and handleData are used, so the connection arguments stay empty.
    val session = NtripClient("", 0, "", "", "", 0, null) {}
    device.startDiffImp(session)
    session.handleData(bytes)
}

/** Everything the device tells the app's listeners. */
class Heard(device: Device) {
    /**
     * The lists are CopyOnWriteArrayList, so waitFor can read them on the test thread while
     * callbacks add to them.
     */
    val states = CopyOnWriteArrayList<Boolean>()
    val infos = CopyOnWriteArrayList<DeviceInfo>()
    val locations = CopyOnWriteArrayList<WLocation>()
    val nmea = CopyOnWriteArrayList<String>()
    val rtcm = CopyOnWriteArrayList<Pair<List<Int>, ByteArray>>()
    val sfr = CopyOnWriteArrayList<ByteArray>()
    val errors = CopyOnWriteArrayList<Int>()

    init {
        device.registerSatesListener(object : DeviceStatesListener() {
            override fun onConnectionStateChange(isConnect: Boolean) { states += isConnect }
            override fun onDeviceInfoChange(deviceInfo: DeviceInfo) { infos += deviceInfo }
        })
        device.registerLocationListener(object : WLocationListener {
            override fun onReceiveLocation(location: WLocation) { locations += location }
            override fun onError(errCode: Int, message: String) { errors += errCode }
        })
        device.setNMEAListener { nmea += it }
        device.registerRTCMAListener(object : RTCMListener {
            // The type array becomes a list so tests can compare it with equals.
            override fun onRTCMReceiver(type: IntArray, byteArray: ByteArray) { rtcm += type.toList() to byteArray }
            override fun onSFRReceiver(byteArray: ByteArray) { sfr += byteArray }
        })
    }
}

/**
 * A BLE receiver behind the gatt a device opened: it offers services, answers the PHY request
 * with [phyStatus], passes every other event to the callback the code registered, and keeps what
 * the code writes to it (with the time of each write).
 */
class GattPeer(val gatt: BluetoothGatt, private val phyStatus: Int = BluetoothGatt.GATT_SUCCESS) : BluetoothGattCallback() {
    /**
     * Read before init replaces the shadow's callback, so this keeps the callback the device
     * registered.
     */
    val code: BluetoothGattCallback = shadowOf(gatt).gattCallback
    /**
     * Each entry pairs a System.nanoTime stamp with a copy of the written value.
     */
    val writes = LinkedBlockingQueue<Pair<Long, ByteArray>>()

    init {
        // From here on the shadow delivers gatt events to this peer, which forwards them.
        shadowOf(gatt).setGattCallback(this)
    }

    fun offer(service: String, vararg characteristics: String) {
        val s = BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        characteristics.forEach {
            val c = BluetoothGattCharacteristic(UUID.fromString(it),
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            // Each characteristic gets the standard 2902 client configuration descriptor, so
            // enabling notifications finds one.
            c.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
            s.addCharacteristic(c)
        }
        // discoverServices on the shadow gatt then reports this service.
        shadowOf(gatt).addDiscoverableService(s)
    }

    fun notify(service: String, characteristic: String, text: String) {
        val c = gatt.getService(UUID.fromString(service)).getCharacteristic(UUID.fromString(characteristic))
        // The older callback reads the value off the characteristic, so the value is set before
        // the call.
        c.value = text.toByteArray()
        code.onCharacteristicChanged(gatt, c)
    }

    /** The next write whose text passes [wanted], others skipped; fails after 5 s. */
    fun next(wanted: (String) -> Boolean = { true }): Pair<Long, ByteArray> {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            // Polls in 100 ms steps so the 5 s deadline is checked even when nothing comes. Writes
            // that fail wanted are removed from the queue for good.
            val w = writes.poll(100, TimeUnit.MILLISECONDS) ?: continue
            if (wanted(String(w.second, Charsets.ISO_8859_1))) return w
        }
        fail("no write came")
        // fail always throws. The throw only gives the compiler a way out of a function that must
        // return a value.
        throw AssertionError()
    }

    override fun onConnectionStateChange(g: BluetoothGatt?, status: Int, newState: Int) = code.onConnectionStateChange(g, status, newState)
    override fun onMtuChanged(g: BluetoothGatt?, mtu: Int, status: Int) = code.onMtuChanged(g, mtu, status)
    /**
     * Only the status is replaced, with phyStatus, so each test chooses the outcome of the PHY
     * request.
     */
    override fun onPhyUpdate(g: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) = code.onPhyUpdate(g, txPhy, rxPhy, phyStatus)
    override fun onServicesDiscovered(g: BluetoothGatt?, status: Int) = code.onServicesDiscovered(g, status)
    override fun onReadRemoteRssi(g: BluetoothGatt?, rssi: Int, status: Int) = code.onReadRemoteRssi(g, rssi, status)
    /**
     * Writes are recorded, not passed on to the device's callback. The value is copied so a later
     * write to the same characteristic cannot change it.
     */
    override fun onCharacteristicWrite(g: BluetoothGatt?, c: BluetoothGattCharacteristic, status: Int) {
        writes += System.nanoTime() to c.value.copyOf()
    }
}

/**
 * A USB serial receiver behind each UsbDeviceConnection: bulk IN reads take [incoming] (an empty
 * array fails the read), bulk OUT writes and control requests are kept. Registered for every test
 * in robolectric.properties, so all tests share one sandbox.
 */
@Implements(UsbDeviceConnection::class)
class UsbLinkShadow : ShadowUsbDeviceConnection() {
    val incoming = LinkedBlockingQueue<ByteArray>()
    val written = LinkedBlockingQueue<ByteArray>()
    val control = CopyOnWriteArrayList<Pair<Int, ByteArray>>()

    init {
        links += this
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        // For an OUT transfer, the slice is kept and reported as fully written.
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            written += buffer.copyOfRange(offset, offset + length)
            return length
        }
        // For an IN transfer, it waits 10 ms longer than the caller's timeout. An empty queue
        // returns -1.
        val data = incoming.poll(timeout + 10L, TimeUnit.MILLISECONDS) ?: return -1
        // An empty array also returns -1. In usbSerialWithItsFollowUpFrames this ends with the
        // device's port set to null.
        if (data.isEmpty()) return -1
        // Copies the whole array starting at offset, so it has to fit in the caller's buffer.
        data.copyInto(buffer, offset)
        return data.size
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        // Keeps the request code with the first length bytes of the buffer, or an empty array when
        // the buffer is null.
        control += request to (buffer?.copyOf(length) ?: ByteArray(0))
        return length
    }

    companion object {
        /**
         * Every UsbLinkShadow ever created is appended here; only tests clear the list.
         */
        val links = CopyOnWriteArrayList<UsbLinkShadow>()
    }
}

/** Keeps the extra commands sent to location providers; registered like [UsbLinkShadow]. */
@Implements(LocationManager::class)
class GpsCommandShadow : ShadowLocationManager() {
    val commands = CopyOnWriteArrayList<Pair<String, Bundle?>>()

    @Implementation
    protected fun sendExtraCommand(provider: String, command: String, extras: Bundle?): Boolean {
        // Recorded as "provider:command" with its extras. A correction appears as
        // "gps:ops_gpsctl", with the bytes under "buffer".
        commands += "$provider:$command" to extras
        return true
    }
}

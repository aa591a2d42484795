/*
 * Finds GNSS receivers over USB serial and Bluetooth discovery and wraps each one in a Device
 * subclass. scanDevice runs the serial probe first, which reports synchronously, then starts
 * Bluetooth discovery, whose results arrive later as broadcasts to DiscoveryReceiver. The receiver
 * reads the shared scanListener, filters names with checkDeviceName and picks the Device class
 * through getDevice(BluetoothDevice). cancelDiscovery clears the listener, so broadcasts that
 * arrive afterwards are ignored.
 */
package com.lanlanix.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.hoho.android.usbserial.driver.Ch34xSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.lanlanix.device.listener.OnScanListener
import com.lanlanix.device.util.FileUtil
import com.lanlanix.device.util.LogUtil

object ScanManager {


    /**
     * Set by scanBluetoothDevice only after its adapter checks pass, cleared by cancelDiscovery,
     * and read by the receiver for each found device.
     */
    private var scanListener: OnScanListener? = null


    /**
     * 扫描设备
     */
    @JvmStatic
    fun scanDevice(context: Context, callback: OnScanListener) {
        scanSerialDevice(context, callback)
        scanBluetoothDevice(context, callback)
    }

    /**
     *  扫描蓝牙设备
     */
    @JvmStatic
    fun scanBluetoothDevice(context: Context, callback: OnScanListener) {
        // Cancels a running discovery before the new one is set up.
        stopScan(context)
        //获取蓝牙管理器
        val manager = ContextCompat.getSystemService(context, BluetoothManager::class.java)
            ?: return
        //获取蓝牙适配器
        val adapter: BluetoothAdapter = manager.adapter
        //判断蓝牙状态
        if (adapter.state != BluetoothAdapter.STATE_ON) {
            // With Bluetooth off, the scan ends quietly: the callback is not stored and no error
            // is reported.
            return
        }
        //设置蓝牙扫描回调
        scanListener = callback
        // The discovery-started action is also subscribed to, but the receiver takes no action on
        // it.
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
            .apply {
                this.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            }
        // The one receiver is registered once, on the application context, whatever context the
        // scan is started from.
        val app = context.applicationContext
        if (receiverContext !== app) {
            receiverContext = app
            app.registerReceiver(
                receiver,
                filter
            )
        }
        // An ongoing discovery is cancelled and restarted, so a fresh discovery always begins.
        if (!adapter.isDiscovering) {
            adapter.startDiscovery()
        } else {
            adapter.cancelDiscovery()
            adapter.startDiscovery()
        }
    }

    /**
     *  取消扫描
     */
    @JvmStatic
    fun cancelDiscovery(context: Context) {
        // The listener is cleared before the service and state checks, so results stop even when
        // Bluetooth is off.
        scanListener = null
        //获取蓝牙管理器
        val manager = ContextCompat.getSystemService(
            context,
            BluetoothManager::class.java
        ) ?: return
        //获取蓝牙适配器
        val adapter: BluetoothAdapter = manager.adapter
        //判断蓝牙状态
        if (adapter.state != BluetoothAdapter.STATE_ON) {
            return
        }
        adapter.cancelDiscovery()
    }

    /**
     * 扫描串口
     */
    @JvmStatic
    fun scanSerialDevice(context: Context, callback: OnScanListener) {
        // Find all available drivers from attached devices.
        val manager: UsbManager = ContextCompat.getSystemService(context, UsbManager::class.java)
            ?: return
        // Maps vendor and product IDs to driver classes: SerialUtil's IDs to
        // CdcAcmMultipleConfigSerialDriver, and two other pairs to Ch34xSerialDriver.
        val probeTable = ProbeTable()
            .addProduct(SerialUtil.MAGIC_VENDOR_ID, SerialUtil.MAGIC_PRODUCT_ID, CdcAcmMultipleConfigSerialDriver::class.java)
            .addProduct(0x1a86, 0x7523, Ch34xSerialDriver::class.java)
            .addProduct(0x1a86, 0x5523, Ch34xSerialDriver::class.java)

        val availableDrivers: List<UsbSerialDriver> = UsbSerialProber(probeTable)
            .findAllDrivers(manager)

        // Only the first matching driver is reported; the callback is not called when no device
        // matches.
        if (!availableDrivers.isNullOrEmpty()) {
            val driver = availableDrivers[0]
            val device = UsbSerialDevice(driver)
            callback.onScanDevice(device)
        }
    }


    @JvmStatic
    fun getPhoneDevice():Device{
        return PhoneDevice()
    }

    /**
     * 停止扫描
     */
    @JvmStatic
    fun stopScan(context: Context) {
        //获取蓝牙管理器
        val manager =
            ContextCompat.getSystemService(context, BluetoothManager::class.java) ?: return
        //获取蓝牙适配器
        val adapter: BluetoothAdapter = manager.adapter
        // Without the BLUETOOTH_SCAN grant, the method returns and any discovery keeps running.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        if (adapter.isDiscovering) {
            LogUtil.i("scan stop ")
            adapter.cancelDiscovery()
        }
    }

    /**
     * 获取设备
     */
    @JvmStatic
    fun getDevice(context: Context, mac: String): Device? {
        //获取蓝牙管理器
        val manager =
            ContextCompat.getSystemService(context, BluetoothManager::class.java) ?: return null
        val adapter = manager.adapter
        // getRemoteDevice throws IllegalArgumentException for a malformed MAC. The result is
        // always wrapped as BluetoothGnssDevice, whatever the device type.
        val device = adapter.getRemoteDevice(mac)
        return BluetoothGnssDevice(device)//蓝牙设备
    }

    private val receiver: BroadcastReceiver = DiscoveryReceiver()
    private var receiverContext: Context? = null

    /**
     *  判断设备名称格式是否正确
     */
    fun checkDeviceName(name: String?): Boolean {
        // A null or empty name fails; any other name must match the whole FileUtil.getName()
        // pattern.
        if (name.isNullOrEmpty()) {
            return false
        }
        return FileUtil.getName().matcher(name).matches()
    }

    fun getDevice(device: BluetoothDevice): Device {
        val result: Device
        // Only pure LE devices are split by name. For example, a dual-mode device named "BDL01"
        // reports DEVICE_TYPE_DUAL and falls to BluetoothGnssDevice, while the same name on an
        // LE-only device becomes a BleDevice on API 29 and later, or a BleConnection below that.
        if (device.type == BluetoothDevice.DEVICE_TYPE_LE) {
            //蓝牙低功耗设备
            if (device.name.startsWith("BDL") || device.name.startsWith("LanlanixBLE")) {
                result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    BleDevice(device, BleUuidProvider())
                } else {
                    BleConnection(device, BleUuidProvider())
                }
            } else {
                if (device.name.startsWith("WHand") ||
                    device.name.startsWith("ZTSZ") ||
                    device.name.startsWith("Tv")) {
                    // Other LE names fall through to BleConnection with DefaultBleProfile.
                    result = NmeaHub(device)
                }else{
                    result = BleConnection(device, DefaultBleProfile())
                }

            }
        } else {
            result = BluetoothGnssDevice(device)//蓝牙设备
        }
        return result
    }

    class DiscoveryReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                }

                BluetoothDevice.ACTION_FOUND -> {
                    //发现外围蓝牙设备的广播
                    val device = intent.getParcelableExtra<BluetoothDevice>(
                        BluetoothDevice.EXTRA_DEVICE
                    ) ?: return
                    //找到可用的蓝牙设备
                    val name = device.name
                    // Without a listener, for example after cancelDiscovery, found devices are
                    // ignored.
                    val callback = scanListener ?: return
                    if (!checkDeviceName(name)) {
                        return
                    }
                    // The receiver is registered without a handler, so the callback runs on the
                    // main thread.
                    callback.onScanDevice(getDevice(device))
                }
            }
        }
    }

}

/*
 * Keeps one process-wide USB serial connection to a device and the work around it.
 * getSerialDeviceList finds drivers for a single vendor/product pair, and requestPermission asks
 * the system for access through a one-shot broadcast. connectDevice opens a connector, starts a
 * read thread and routes native data callbacks through a main-looper handler. The current device
 * is stored in the singleton, where disconnect and update find it. update needs a connected device
 * that reports its info, plus a context set by setContext or connectDevice.
 */
package com.lanlanix.device;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.listener.OnDeviceAttachListener;
import com.lanlanix.device.listener.OnUSBPermissionListener;
import com.lanlanix.device.listener.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DeviceManager {
    /**
     * Always an application context, never the caller's own context, because setContext unwraps
     * it.
     */
    public Context context;
    public Device device;
    public OnDeviceAttachListener attachListener;

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    public static class InstanceHolder {
        public static final DeviceManager INSTANCE = new DeviceManager();
    }

    public static DeviceManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public Device getDevice() {
        return device;
    }

    static {
        // Runs when DeviceManager is first initialized, so the native library is loaded before any
        // connect method can reach BDPJni.
        System.loadLibrary("BeiDouProbe");
    }

    /**
     * One shared receiver for attach events, created lazily by getReceiver; every registration
     * uses this same instance.
     */
    public static BroadcastReceiver receiver;

    /**
     * Only one attach listener is kept, so a later call replaces the earlier listener in the
     * singleton.
     */
    public static void registerDeviceAttachListener(Context context, OnDeviceAttachListener listener) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        getInstance().attachListener = listener;
        context.getApplicationContext().registerReceiver(getReceiver(), filter);
    }

    public static BroadcastReceiver getReceiver(){
        if(receiver == null){
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                        // The driver list is probed again rather than read from the intent's
                        // device, so only a device matching the probe table triggers the callback.
                        List<UsbSerialDriver> drivers = getSerialDeviceList(context);
                        // 遍历所有设备获取到我们所需要的设备列表。
                        if (drivers == null || drivers.isEmpty()) {
                            return;
                        }

                        // 取第一个设备的驱动
                        UsbSerialDriver driver = drivers.get(0);

                        if (getInstance().attachListener != null) {
                            getInstance().attachListener.onDeviceAttach(driver);
                        }
                    }
                }
            };
        }
        return receiver;
    }

    /**
     * Any current device is disconnected first, so at most one device is held. If
     * UsbConnector.create returns null, this returns null and also clears the singleton's device.
     */
    public static Device connectDevice(Context context, UsbSerialDriver driver) {
        disconnect();
        if (getInstance().getContext() == null) {
            getInstance().setContext(context.getApplicationContext());
        }
        UsbDevice device = null;
        // The same ConnectionState goes to the connector and the device, so both see one state.
        ConnectionState connectionState = new ConnectionState();
        UsbConnector connector = UsbConnector.create(context, driver, connectionState);
        if (connector != null) {
            device = new UsbDevice(connector);
            device.connectionState = connectionState;
            // Reading starts before the native listener is registered, so early data may arrive
            // before the handler is wired.
            new ReadThread(device).start();
            Handler handler = new MainLooperHandler(Looper.getMainLooper());
            BDPJni.setDataReceiverListener(new DataReceiverAdapter(device), handler);
            // Sends an empty message with this fixed code so the handler starts its own processing
            // on the main thread.
            handler.sendEmptyMessage(43525);
        }
        getInstance().device = device;
        return device;
    }

    /**
     * Same sequence as the other connectDevice, but it uses LooperHandler and stores the given
     * mode once the read thread and listener are set up.
     */
    public static Device connectDevice(Context context, UsbSerialDriver driver, int mode) {
        disconnect();
        if (getInstance().getContext() == null) {
            getInstance().setContext(context.getApplicationContext());
        }
        UsbDevice device = null;
        ConnectionState connectionState = new ConnectionState();
        UsbConnector connector = UsbConnector.create(context, driver, connectionState);
        if (connector != null) {
            device = new UsbDevice(connector);
            device.connectionState = connectionState;
            new ReadThread(device).start();
            Handler handler = new LooperHandler(Looper.getMainLooper());
            BDPJni.setDataReceiverListener(new DataReceiverAdapter(device), handler);
            handler.sendEmptyMessage(43525);
            device.mode = mode;
        }
        getInstance().device = device;
        return device;
    }

    /**
     * Does nothing when no device is connected. Otherwise the location listener is removed before
     * disconnect, so no late location callbacks reach the old listener.
     */
    public static void disconnect() {
        Device device = getInstance().getDevice();
        if (device != null) {
            device.setLocationListener(null);
            device.disconnect();
            getInstance().device = null;
            try {
                // Blocks the calling thread for 200 ms after a disconnect; an interrupt is only
                // printed and does not stop the caller.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("WrongConstant")
    public static void requestPermission(Context context, UsbSerialDriver driver, OnUSBPermissionListener permissionListener) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanlanix.device.GRANT_USB");
        BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 收到 USB 授权结果广播
                if ("com.lanlanix.device.GRANT_USB".equals(intent.getAction())) {
                    if (permissionListener != null) {
                        permissionListener.onPermissionReceiver(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                    }
                    context.unregisterReceiver(this);
                }
            }
        };
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // from this app's own package can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(permissionReceiver, filter);
        }
        Intent grantIntent = new Intent("com.lanlanix.device.GRANT_USB");
        // Restricting the intent to this package keeps the grant broadcast inside the app.
        grantIntent.setPackage(context.getPackageName());
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context,
                0, grantIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        manager.requestPermission(driver.getDevice(), permissionIntent);
    }

    public static List<UsbSerialDriver> getSerialDeviceList(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ProbeTable customTable = new ProbeTable();
        // The custom table maps this single vendor/product pair to the CDC ACM driver, so devices
        // outside it are not returned.
        customTable.addProduct(SerialUtil.MAGIC_VENDOR_ID, SerialUtil.MAGIC_PRODUCT_ID, CdcAcmSerialDriver.class);
        UsbSerialProber prober = new UsbSerialProber(customTable);
        return prober.findAllDrivers(manager);
    }

    /**
     * Returns quietly when no device is connected or the device has no info yet.
     */
    public static void update() {
        Device device = getInstance().getDevice();
        if (device == null) {
            return;
        }
        DeviceInfo deviceInfo = device.getDeviceInfo();
        if (deviceInfo == null) {
            return;
        }
        Context context = getInstance().getContext();
        // Both callbacks are empty, so progress and errors reported to this listener have no
        // effect.
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        // Target file for the download, placed in the app's external files under "download".
        File file = new File(context.getExternalFilesDir("download"), "firmware.bin");
        if (file.exists()) {
            // 文件已存在，无需创建
            file.isFile();
        } else {
            // If the parent path exists but is not a directory, isDirReady stays false and no file
            // is created, yet the request below still goes out.
            File dirFile = file.getParentFile();
            boolean isDirReady = false;
            if (dirFile != null) {
                if (dirFile.exists()) {
                    isDirReady = dirFile.isDirectory();
                } else {
                    isDirReady = dirFile.mkdirs();
                }
            }
            if (isDirReady) {
                // 如果文件不存在，则创建文件
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    // A creation failure is only printed; control continues to the version
                    // request.
                    e.printStackTrace();
                }
            }
        }

        // Each call creates its own client, so no connection pool is shared between calls.
        OkHttpClient client = new OkHttpClient();

        // 创建POST请求
        Request request = new Request.Builder()
                .url("https://updates.example/api/version/get")
                .post(new FormBody.Builder()
                        .add("device_sn", deviceInfo.getSerialNumber())
                        .add("firmware_version", deviceInfo.getFirmwareVersion())
                        .add("hardware_version", deviceInfo.getHardwareVersion())
                        .build())
                .build();

        // 发起异步请求
        client.newCall(request).enqueue(new VersionCheckCallback(progressListener, file));
    }
}

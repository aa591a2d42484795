/*
 * Ties a USB serial receiver to the native BDPJni layer and the app's listeners. connectDevice
 * opens the port, starts a writer thread, registers a callback and a main-thread Handler with
 * BDPJni, and posts 0xAA05 to that handler, which passes each message's what back to
 * BDPJni.handleMessage. Native callbacks fan out to the NMEA, satellite and location listeners,
 * queue output bytes for the writer, and create the model-specific BDPDevice once device info
 * arrives. The NTRIP socket, location listener and BDPDevice may appear in any order; whichever
 * comes last wires them together.
 */
package com.lanlanix.device.bdp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.lanlanix.device.Device;
import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.DeviceMessage;
import com.lanlanix.device.bean.Satellite;
import com.lanlanix.device.bean.WLocation;
import com.lanlanix.device.listener.LocationListener;
import com.lanlanix.device.listener.NMEAListener;
import com.lanlanix.device.listener.OnDataReceiveListener;
import com.lanlanix.device.listener.SatelliteListener;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * BDP 设备的串口连接
 */
public class SerialDevice implements Device {
    /**
     * Bytes the native layer wants sent to the receiver, drained one item at a time by the writer
     * thread.
     */
    private final BlockingQueue<byte[]> writeDataQueue = new LinkedBlockingDeque<>();
    private boolean keepWrite;
    private Thread writeThread;

    private SerialConnection connection;
    private IOManager ioManager;

    private SerialDevice(SerialConnection connection) {
        this.connection = connection;
    }

    /**
     * Returns null when the port cannot be opened, before any thread or native listener is set up.
     */
    public static SerialDevice connectDevice(Context context, UsbSerialDriver serialDriver) {
        IOManager listener = new IOManager();
        SerialConnection connection = SerialConnection.open(context, serialDriver, listener);
        if (connection == null) {
            return null;
        }
        SerialDevice device = new SerialDevice(connection);
        device.setIoManager(listener);
        device.startWrite();

        Handler mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (null != msg) {
                    // Runs on the main thread and hands each message's what code back into the
                    // native layer.
                    BDPJni.handleMessage(msg.what);

                }
            }
        };
        BDPJni.setDataReceiverListener(device.getListener(), mainHandler);

        mainHandler.sendEmptyMessage(0xAA05);

        return device;
    }

    private OnDataReceiveListener getListener() {
        return new OnDataReceiveListener() {

            @Override
            public void onNMEAReceiver(String nmea) {
                // One string may hold several sentences; each is forwarded alone with its CRLF
                // restored, e.g. "A\r\nB\r\n" gives "A\r\n" then "B\r\n".
                String[] nmeas = nmea.split("\r\n");
                if (nmeas.length == 0) {
                    return;
                }
                for (String str : nmeas) {
                    if (nmeaListener != null) {
                        nmeaListener.onNMEAReceiver(str + "\r\n");
                    }
                }
            }

            @Override
            public void onError(int code, String errMsg) {

            }

            @Override
            public void onSatelliteListener(Satellite[] satellites) {
                if (satelliteListener != null) {
                    satelliteListener.onSatelliteListener(satellites);
                }
            }

            @Override
            public void onOutputListener(byte[] data) {
                // After disconnect clears keepWrite, output is discarded instead of queued.
                if (keepWrite) {
                    writeDataQueue.offer(data);
                }
            }

            @Override
            public void onDeviceInfoReceiver(DeviceInfo deviceInfo) {
                // Only the first device-info report picks the model, and later ones are ignored; a
                // model other than BDP-1600 or BDP-2620 leaves bdpDevice null, so messages keep
                // being dropped until a known model reports.
                if (bdpDevice != null) {
                    return;
                }
                if ("BDP-1600".equals(deviceInfo.getModel())) {
                    bdpDevice = new BDP1600(deviceInfo);
                }
                if ("BDP-2620".equals(deviceInfo.getModel())) {
                    bdpDevice = new BDP2620(deviceInfo);
                    // A socket set before device info arrived is attached here; setNtripAccount
                    // covers the opposite order.
                    if (socket != null) {
                        bdpDevice.attach(socket);
                    }
                }
                if (bdpDevice == null) {
                    return;
                }
                //错误监听
                bdpDevice.setOnErrorListener(locationListener);
            }

            long lastRestartTime;

            @Override
            public void onLocationChanged(WLocation location) {
                if (null != locationListener) {
                    locationListener.onLocationChanged(location);
                }
                // A differential age above 20 or equal to 0 restarts the NTRIP socket, at most
                // once per 20 s through lastRestartTime; e.g. with such an age reported every
                // second, restarts happen at the first report and then about every 21 s.
                if (location.diffAge > 20 || location.diffAge == 0) {
                    long now = System.currentTimeMillis();
                    if (now - lastRestartTime > 20000) {
                        lastRestartTime = now;
                        if (bdpDevice != null) {
                            bdpDevice.restartSocket();
                        }
                    }
                }
            }

            @Override
            public void onMessageReceiver(DeviceMessage message) {
                if (bdpDevice == null) {
                    return;
                }
                switch (message.getType()) {
                    // Type 0xdb messages stop here and never reach the model handler.
                    case 0xdb:
                        return;
                }
                bdpDevice.handleMessage(message);
            }
        };
    }

    public void setIoManager(IOManager ioManager) {
        this.ioManager = ioManager;
    }

    @Override
    public void disconnect() {
        try {
            BDPJni.removeListener();
            keepWrite = false;
            // Interrupting wakes the writer thread from take; as keepWrite is already false, it
            // then leaves its loop.
            writeThread.interrupt();
            writeDataQueue.clear();
            if (bdpDevice != null) {
                bdpDevice.close();
            }

            // connection.disconnect stops this same IOManager again, which finds its fields
            // cleared and does nothing more.
            if (ioManager != null) {
                ioManager.stop();
                ioManager = null;
            }
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // In finally so the NTRIP socket stops even when closing the serial side throws.
            if (socket != null) {
                socket.stopSocket();
                socket = null;
            }
        }
    }

    private BDPDevice bdpDevice;

    @Override
    public void setNtripAccount(String ip, int port, String account, String password, String mountPoint) {
        NtripSocket ntripSocket = new NtripSocket(ip, port, account, password, mountPoint);
        if (bdpDevice != null) {
            bdpDevice.attach(ntripSocket);
        }
        socket = ntripSocket;
    }

    public void startWrite() {

        writeThread = new Thread() {
            @Override
            public void run() {
                super.run();
                // keepWrite becomes true only once the thread runs, so output arriving before then
                // is not queued.
                keepWrite = true;
                while (keepWrite) {
                    byte[] data = null;
                    try {
                        data = writeDataQueue.take();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (data == null) {
                        continue;
                    }
                    // Re-checked after take so data taken while disconnecting is not written.
                    if (keepWrite) {
                        write(data);
                    }
                    Log.i("TAG", "update_Write: " + writeDataQueue.size());
                    try {
                        // At most one chunk reaches the port per 50 ms plus write time; e.g. 20
                        // queued chunks take at least one second to drain.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        writeThread.start();

    }

    private LocationListener locationListener;
    private NtripSocket socket;

    /**
     * The listener also receives errors from the model handler and the serial I/O, so it is passed
     * to whichever of those already exist.
     */
    @Override
    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
        if (bdpDevice != null) {
            bdpDevice.setOnErrorListener(locationListener);
        }
        if (ioManager != null) {
            ioManager.setOnErrorListener(locationListener);
        }
    }


    private SatelliteListener satelliteListener;

    @Override
    public void setSatelliteListener(SatelliteListener satelliteListener) {
        this.satelliteListener = satelliteListener;
    }

    private NMEAListener nmeaListener;

    @Override
    public void setNMEAListener(NMEAListener nmeaListener) {
        this.nmeaListener = nmeaListener;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        if (bdpDevice == null)
            return null;
        return bdpDevice.getDeviceInfo();
    }

    /**
     * The rate is given as an interval between outputs: 200 ms is 5 Hz and 1000 ms is 1 Hz.
     */
    @Override
    public void set5Hz() {
        if (bdpDevice != null) {
            bdpDevice.setRate(200);
        }
    }

    @Override
    public void set1Hz() {
        if (bdpDevice != null) {
            bdpDevice.setRate(1000);
        }
    }

    /**
     * Goes straight to the connection, skipping the queue and its 50 ms pacing; after disconnect
     * nothing is written.
     */
    @Override
    public void write(byte[] bytes) {
        if (connection == null)
            return;
        connection.write(bytes);
    }
}

/*
 * Runs the serial port's background I/O: setSerialPort starts a SerialInputOutputManager whose
 * incoming bytes go straight to BDPJni.injectData, write hands bytes to it asynchronously, and a
 * read-loop failure reports code 1001 and then calls DeviceManager.disconnect.
 */
package com.lanlanix.device.bdp;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.lanlanix.device.DeviceManager;
import com.lanlanix.device.listener.OnErrorListener;

import java.io.IOException;

/**
 * 串口初始化、串口数据读取  回调
 */
public class IOManager implements SerialInputOutputManager.Listener {

    private OnErrorListener onErrorListener;

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    private UsbSerialPort serialPort;
    private SerialInputOutputManager usbIoManager;

    public void setSerialPort(UsbSerialPort serialPort) {
        this.serialPort = serialPort;
        // Creates and starts a new I/O manager on every call, so call it once per opened port;
        // each read blocks for at most 500 ms.
        usbIoManager = new SerialInputOutputManager(serialPort, this);
        usbIoManager.setReadTimeout(500);
        usbIoManager.start();
    }

    @Override
    public void onNewData(byte[] data) {
        BDPJni.injectData(data);
    }

    @Override
    public void onRunError(Exception e) {
        e.printStackTrace();
        if (onErrorListener != null) {
            onErrorListener.onError(1001, "串口已断开");
        }
        DeviceManager.disconnect();
    }

    public void write(byte[] data) {
        // Writes made before setSerialPort or after stop are silently dropped.
        if (serialPort == null) {
            return;
        }
        if (usbIoManager != null) {
            usbIoManager.writeAsync(data);
        }
    }

    public void stop() throws IOException {
        // The read loop is stopped before the port is closed, and both fields are cleared so a
        // repeated stop does nothing.
        if (usbIoManager != null) {
            usbIoManager.stop();
            usbIoManager = null;
        }
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
    }
}

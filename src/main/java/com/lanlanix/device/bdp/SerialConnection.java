/*
 * Opens the first port of a USB serial driver and hands it to an IOManager, after which writes and
 * disconnects go through that manager; open returns null on any failure.
 */
package com.lanlanix.device.bdp;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

//串口连接
public class SerialConnection {

    private IOManager ioManager;

    public static SerialConnection open(Context context, UsbSerialDriver serialDriver, IOManager listener)  {

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection connection = null;

        try {
            connection = manager.openDevice(serialDriver.getDevice());
            final UsbSerialPort serialPort = serialDriver.getPorts().get(0); // Most devices have just one port (port 0)
            serialPort.open(connection);

            serialPort.setDTR(true);
            SerialConnection serialConnection = new SerialConnection();
            // setSerialPort starts the read loop at once, so data can reach BDPJni before this
            // method returns.
            listener.setSerialPort(serialPort);
            serialConnection.setIoManager(listener);
            return serialConnection;

        } catch (Exception e) {
            e.printStackTrace();
            // Only the USB connection opened here is closed on failure; the exception is printed
            // and null returned.
            if (connection != null) {
                connection.close();
            }
        }
        return null;
    }

    public void setIoManager(IOManager ioManager) {
        this.ioManager = ioManager;
    }

    public void write(byte[] data) {
        if (ioManager == null) {
            return;
        }
        ioManager.write(data);
    }

    /**
     * Stopping the IOManager also closes the port; the field is cleared so a second call does
     * nothing.
     */
    public void disconnect() throws IOException {
        if (ioManager != null) {
            ioManager.stop();
            ioManager = null;
        }
    }
}

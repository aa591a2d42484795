// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), not the real library. It is
// used because no package registry available here serves that library.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;
import java.util.EnumSet;

/**
 * One serial port of a USB device.
 */
public interface UsbSerialPort extends Closeable {

    /** Data bits values for {@link #setParameters}. */
    int DATABITS_5 = 5;
    int DATABITS_6 = 6;
    int DATABITS_7 = 7;
    int DATABITS_8 = 8;

    /** Stop bits values for {@link #setParameters}; 1.5 stop bits is 3. */
    int STOPBITS_1 = 1;
    int STOPBITS_2 = 2;
    int STOPBITS_1_5 = 3;

    /** Parity values for {@link #setParameters}. */
    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_MARK = 3;
    int PARITY_SPACE = 4;

    /** Modem control lines a port may drive. */
    enum ControlLine { RTS, DTR }

    /** The driver that owns this port. */
    UsbSerialDriver getDriver();

    /** Opens the port over an already opened device connection, which the port then owns. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** Closes the port and its device connection. Does nothing if the port is not open. */
    @Override
    void close() throws IOException;

    /** Whether {@link #open} succeeded and {@link #close} has not been called since. */
    boolean isOpen();

    /**
     * Reads up to dest.length bytes. Returns the count read, or 0 if the timeout (in ms, 0 for
     * none) passed without data.
     */
    int read(byte[] dest, int timeout) throws IOException;

    /** Writes all of src, each transfer waiting at most timeout ms (0 for no limit). */
    void write(byte[] src, int timeout) throws IOException;

    /** Sets baud rate, data bits, stop bits and parity (see the constants above). */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * This interface has fewer members than the library's UsbSerialPort; for example,
     * getPortNumber, purgeHwBuffers and setBreak are not declared here.
     */
    boolean getDTR() throws IOException;

    void setDTR(boolean value) throws IOException;

    boolean getRTS() throws IOException;

    void setRTS(boolean value) throws IOException;

    /** The control lines currently set. */
    EnumSet<ControlLine> getControlLines() throws IOException;

    /** The control lines this port can drive. */
    EnumSet<ControlLine> getSupportedControlLines() throws IOException;
}

// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), not the real library. It is
// used because no package registry available here serves that library.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * Base for ports that move data with bulk transfers. A subclass claims its interfaces and sets
 * {@link #mReadEndpoint} and {@link #mWriteEndpoint} in {@link #openInt()}, and releases them in
 * {@link #closeInt()}.
 */
public abstract class CommonUsbSerialPort implements UsbSerialPort {

    /** Largest chunk handed to one bulk transfer when writing. */
    private static final int MAX_WRITE_CHUNK = 16384;

    protected final UsbDevice mDevice;
    protected final int mPortNumber;
    protected UsbDeviceConnection mConnection;
    protected UsbEndpoint mReadEndpoint;
    protected UsbEndpoint mWriteEndpoint;

    public CommonUsbSerialPort(UsbDevice device, int portNumber) {
        mDevice = device;
        mPortNumber = portNumber;
    }

    /** Claims interfaces and finds the endpoints; mConnection is already set. */
    protected abstract void openInt() throws IOException;

    /** Takes the first bulk IN and the first bulk OUT endpoint of {@code iface}. */
    protected void findBulkEndpoints(UsbInterface iface) throws IOException {
        mReadEndpoint = null;
        mWriteEndpoint = null;
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint ep = iface.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (ep.getDirection() == UsbConstants.USB_DIR_IN && mReadEndpoint == null) {
                mReadEndpoint = ep;
            } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT && mWriteEndpoint == null) {
                mWriteEndpoint = ep;
            }
        }
        if (mReadEndpoint == null || mWriteEndpoint == null) {
            throw new IOException("No bulk endpoints on interface " + iface.getId());
        }
    }

    /** Releases what {@link #openInt()} claimed; mConnection is still set. */
    protected abstract void closeInt() throws IOException;

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) {
            throw new IllegalArgumentException("Connection is null");
        }
        if (mConnection != null) {
            throw new IOException("Already open");
        }
        mConnection = connection;
        try {
            openInt();
        } catch (IOException | RuntimeException e) {
            // A failed open leaves the port closed, with the connection closed too.
            try {
                close();
            } catch (IOException ignore) {
            }
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        // The library's close throws an IOException when the port is already closed and ignores
        // any failure of closeInt. This stub returns quietly in the first case, and in the second
        // it closes the connection and then passes closeInt's exception on.
        UsbDeviceConnection connection = mConnection;
        if (connection == null) {
            return;
        }
        try {
            closeInt();
        } finally {
            mConnection = null;
            connection.close();
        }
    }

    @Override
    public boolean isOpen() {
        return mConnection != null;
    }

    @Override
    public int read(byte[] dest, int timeout) throws IOException {
        UsbDeviceConnection connection = mConnection;
        if (connection == null || mReadEndpoint == null) {
            throw new IOException("Port not open");
        }
        if (dest.length == 0) {
            throw new IllegalArgumentException("Read buffer is empty");
        }
        long start = System.nanoTime();
        // With a timeout of 0 this stub blocks in a single bulkTransfer, whereas the library reads
        // through a queued UsbRequest in that case.
        int len = connection.bulkTransfer(mReadEndpoint, dest, dest.length, timeout);
        if (len < 0) {
            // bulkTransfer gives -1 both on timeout and on failure; only a return before the
            // timeout has passed counts as a failure.
            long elapsedMs = (System.nanoTime() - start) / 1_000_000;
            if (timeout == 0 || elapsedMs < timeout) {
                throw new IOException("Read failed");
            }
            return 0;
        }
        return len;
    }

    @Override
    public void write(byte[] src, int timeout) throws IOException {
        UsbDeviceConnection connection = mConnection;
        if (connection == null || mWriteEndpoint == null) {
            throw new IOException("Port not open");
        }
        int offset = 0;
        while (offset < src.length) {
            int chunk = Math.min(src.length - offset, MAX_WRITE_CHUNK);
            int len = connection.bulkTransfer(mWriteEndpoint, src, offset, chunk, timeout);
            if (len <= 0) {
                throw new IOException("Write failed after " + offset + " of " + src.length + " bytes");
            }
            offset += len;
        }
    }
}

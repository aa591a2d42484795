// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), not the real library. It is
// used because no package registry available here serves that library.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/**
 * Reads a port on its own thread and hands the data to a listener.
 */
public class SerialInputOutputManager {

    /** Each read waits at most this long, so {@link #stop()} takes effect soon. */
    private static final int READ_TIMEOUT = 200;
    private static final int BUFFER_SIZE = 4096;

    public interface Listener {

        /** Called on the reader thread with each non-empty read. */
        void onNewData(byte[] data);

        /** Called on the reader thread when reading fails; the reader has stopped. */
        void onRunError(Exception e);
    }

    /**
     * Unlike the library's manager, this stub only reads. It has no writeAsync, and its read
     * timeout is fixed rather than settable.
     */
    private final UsbSerialPort mPort;
    private final Listener mListener;
    private volatile boolean mRunning;
    private Thread mThread;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    /** Starts the reader thread. A manager can be started once. */
    public synchronized void start() {
        if (mThread != null) {
            throw new IllegalStateException("Already started");
        }
        mRunning = true;
        mThread = new Thread(this::readLoop, "SerialInputOutputManager");
        mThread.start();
    }

    /** Asks the reader thread to end after its current read; the listener gets no error. */
    public void stop() {
        mRunning = false;
    }

    private void readLoop() {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (mRunning) {
                int len = mPort.read(buffer, READ_TIMEOUT);
                if (len > 0) {
                    mListener.onNewData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (Exception e) {
            if (mRunning) {
                mRunning = false;
                mListener.onRunError(e);
            }
        }
    }
}

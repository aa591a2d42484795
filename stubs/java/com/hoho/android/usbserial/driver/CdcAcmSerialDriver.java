// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), not the real library. It is
// used because no package registry available here serves that library.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Driver for a CDC ACM device with one communications and one data interface in its active
 * configuration. It exposes one port.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    /** Class request type, host to interface. */
    private static final int REQTYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_TIMEOUT = 5000;

    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts;

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
        mPorts = Collections.singletonList(new CdcAcmSerialPort(device, 0));
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }

    public class CdcAcmSerialPort extends CommonUsbSerialPort {

        private UsbInterface mControlInterface;
        private UsbInterface mDataInterface;
        private boolean mDtr;
        private boolean mRts;

        public CdcAcmSerialPort(UsbDevice device, int portNumber) {
            super(device, portNumber);
        }

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        protected void openInt() throws IOException {
            // The first communications interface and the first data interface are used.
            mControlInterface = null;
            mDataInterface = null;
            // The whole interface list is searched whatever the port number, and a device lacking
            // either class throws; usb-serial-for-android instead opens a device whose single
            // interface holds all the endpoints.
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface iface = mDevice.getInterface(i);
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && mControlInterface == null) {
                    mControlInterface = iface;
                } else if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && mDataInterface == null) {
                    mDataInterface = iface;
                }
            }
            if (mControlInterface == null) {
                throw new IOException("No CDC control interface");
            }
            if (mDataInterface == null) {
                throw new IOException("No CDC data interface");
            }
            if (!mConnection.claimInterface(mControlInterface, true)) {
                throw new IOException("Could not claim control interface");
            }
            if (!mConnection.claimInterface(mDataInterface, true)) {
                throw new IOException("Could not claim data interface");
            }
            findBulkEndpoints(mDataInterface);
        }

        @Override
        protected void closeInt() {
            if (mControlInterface != null) {
                mConnection.releaseInterface(mControlInterface);
            }
            if (mDataInterface != null) {
                mConnection.releaseInterface(mDataInterface);
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (baudRate <= 0) {
                throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
            }
            if (dataBits < DATABITS_5 || dataBits > DATABITS_8) {
                throw new IllegalArgumentException("Invalid data bits: " + dataBits);
            }
            // CDC stop bit codes: 0 = 1, 1 = 1.5, 2 = 2.
            byte stopCode;
            switch (stopBits) {
                case STOPBITS_1:
                    stopCode = 0;
                    break;
                case STOPBITS_1_5:
                    stopCode = 1;
                    break;
                case STOPBITS_2:
                    stopCode = 2;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid stop bits: " + stopBits);
            }
            // The parity constants are the CDC parity codes.
            if (parity < PARITY_NONE || parity > PARITY_SPACE) {
                throw new IllegalArgumentException("Invalid parity: " + parity);
            }
            // Line coding: baud rate as 4 little-endian bytes, then stop, parity and data bits.
            byte[] lineCoding = {
                    (byte) baudRate,
                    (byte) (baudRate >> 8),
                    (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24),
                    stopCode,
                    (byte) parity,
                    (byte) dataBits};
            sendControl(SET_LINE_CODING, 0, lineCoding);
        }

        @Override
        public boolean getDTR() {
            return mDtr;
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            mDtr = value;
            sendControlLines();
        }

        @Override
        public boolean getRTS() {
            return mRts;
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            mRts = value;
            sendControlLines();
        }

        @Override
        public EnumSet<ControlLine> getControlLines() {
            EnumSet<ControlLine> lines = EnumSet.noneOf(ControlLine.class);
            if (mRts) lines.add(ControlLine.RTS);
            if (mDtr) lines.add(ControlLine.DTR);
            return lines;
        }

        @Override
        public EnumSet<ControlLine> getSupportedControlLines() {
            return EnumSet.of(ControlLine.RTS, ControlLine.DTR);
        }

        private void sendControlLines() throws IOException {
            // Bit 0 is DTR, bit 1 is RTS.
            sendControl(SET_CONTROL_LINE_STATE, (mDtr ? 1 : 0) | (mRts ? 2 : 0), null);
        }

        private void sendControl(int request, int value, byte[] data) throws IOException {
            if (mConnection == null || mControlInterface == null) {
                throw new IOException("Port not open");
            }
            int length = data == null ? 0 : data.length;
            int len = mConnection.controlTransfer(REQTYPE_CLASS_OUT, request, value,
                    mControlInterface.getId(), data, length, CONTROL_TIMEOUT);
            if (len < 0) {
                throw new IOException("Control transfer 0x" + Integer.toHexString(request) + " failed");
            }
        }
    }
}

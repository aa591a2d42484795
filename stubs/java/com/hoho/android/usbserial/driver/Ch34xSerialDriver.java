// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), not the real library. It is
// used because no package registry available here serves that library.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Driver for WCH CH340/CH341 USB serial chips. It exposes one port, opened at 9600 8N1.
 */
public class Ch34xSerialDriver implements UsbSerialDriver {

    /** Vendor request type, host to device. */
    private static final int REQTYPE_VENDOR_OUT = 0x40;
    private static final int REQ_SERIAL_INIT = 0xA1;
    private static final int REQ_WRITE_REG = 0x9A;
    private static final int REQ_MODEM_CTRL = 0xA4;
    private static final int CONTROL_TIMEOUT = 5000;

    /** Register pairs written by REQ_WRITE_REG: wValue names two registers, wIndex their values. */
    private static final int REG_PRESCALER_DIVISOR = 0x1312;
    private static final int REG_LCR = 0x2518;

    /** Line control register bits. */
    private static final int LCR_ENABLE_RX = 0x80;
    private static final int LCR_ENABLE_TX = 0x40;
    private static final int LCR_STOP_BITS_2 = 0x04;
    private static final int LCR_PARITY_ODD = 0x08;
    private static final int LCR_PARITY_EVEN = 0x18;
    private static final int LCR_PARITY_MARK = 0x28;
    private static final int LCR_PARITY_SPACE = 0x38;

    /** Modem control bits; the chip takes them inverted. */
    private static final int MODEM_DTR = 0x20;
    private static final int MODEM_RTS = 0x40;

    /** Base clock of the baud rate generator. */
    private static final int CLOCK_HZ = 48_000_000;

    private static final int DEFAULT_BAUD_RATE = 9600;

    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts;

    public Ch34xSerialDriver(UsbDevice device) {
        mDevice = device;
        mPorts = Collections.singletonList(new Ch34xSerialPort(device, 0));
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }

    public class Ch34xSerialPort extends CommonUsbSerialPort {

        private UsbInterface mInterface;
        private boolean mDtr;
        private boolean mRts;

        public Ch34xSerialPort(UsbDevice device, int portNumber) {
            super(device, portNumber);
        }

        @Override
        public UsbSerialDriver getDriver() {
            return Ch34xSerialDriver.this;
        }

        @Override
        protected void openInt() throws IOException {
            if (mDevice.getInterfaceCount() == 0) {
                throw new IOException("Device has no interface");
            }
            // Only interface 0 is claimed and searched for endpoints; usb-serial-for-android
            // claims every interface and takes the endpoints from the last one.
            mInterface = mDevice.getInterface(0);
            if (!mConnection.claimInterface(mInterface, true)) {
                throw new IOException("Could not claim interface 0");
            }
            findBulkEndpoints(mInterface);
            // Setup here is this one write, with no reads; the library also reads chip registers
            // back during setup and fails the open when they differ from what it expects.
            vendorOut(REQ_SERIAL_INIT, 0, 0);
            setParameters(DEFAULT_BAUD_RATE, DATABITS_8, STOPBITS_1, PARITY_NONE);
            sendControlLines();
        }

        @Override
        protected void closeInt() {
            if (mInterface != null) {
                mConnection.releaseInterface(mInterface);
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (dataBits < DATABITS_5 || dataBits > DATABITS_8) {
                throw new IllegalArgumentException("Invalid data bits: " + dataBits);
            }
            int lcr = LCR_ENABLE_RX | LCR_ENABLE_TX | (dataBits - DATABITS_5);
            switch (stopBits) {
                case STOPBITS_1:
                    break;
                case STOPBITS_2:
                    lcr |= LCR_STOP_BITS_2;
                    break;
                // Stop bits 1.5 also land here as an IllegalArgumentException; the library throws
                // UnsupportedOperationException for them.
                default:
                    throw new IllegalArgumentException("Unsupported stop bits: " + stopBits);
            }
            switch (parity) {
                case PARITY_NONE:
                    break;
                case PARITY_ODD:
                    lcr |= LCR_PARITY_ODD;
                    break;
                case PARITY_EVEN:
                    lcr |= LCR_PARITY_EVEN;
                    break;
                case PARITY_MARK:
                    lcr |= LCR_PARITY_MARK;
                    break;
                case PARITY_SPACE:
                    lcr |= LCR_PARITY_SPACE;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid parity: " + parity);
            }
            vendorOut(REQ_WRITE_REG, REG_PRESCALER_DIVISOR, baudRateValue(baudRate));
            vendorOut(REQ_WRITE_REG, REG_LCR, lcr);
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
            int bits = (mDtr ? MODEM_DTR : 0) | (mRts ? MODEM_RTS : 0);
            vendorOut(REQ_MODEM_CTRL, ~bits & 0xFF, 0);
        }

        private void vendorOut(int request, int value, int index) throws IOException {
            if (mConnection == null) {
                throw new IOException("Port not open");
            }
            int len = mConnection.controlTransfer(REQTYPE_VENDOR_OUT, request, value, index,
                    null, 0, CONTROL_TIMEOUT);
            if (len < 0) {
                throw new IOException("Vendor request 0x" + Integer.toHexString(request) + " failed");
            }
        }
    }

    /**
     * The prescaler/divisor register pair for a baud rate: the rate is
     * CLOCK_HZ / (2^(11 - 3 * prescaler) * divisor), divisor 2..256. The fastest clock whose
     * divisor fits is used. The low byte (prescaler register) also sets bit 2 (that clock
     * factor) and bit 7 (send received bytes without waiting for a full packet); the high byte
     * holds 256 - divisor.
     */
    private static int baudRateValue(int baudRate) {
        if (baudRate <= 0) {
            throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
        }
        for (int prescaler = 3; prescaler >= 0; prescaler--) {
            double clock = (double) CLOCK_HZ / (1 << (11 - 3 * prescaler));
            long divisor = Math.round(clock / baudRate);
            if (divisor > 256) {
                continue;
            }
            if (divisor < 2) {
                throw new IllegalArgumentException("Baud rate too high: " + baudRate);
            }
            return ((256 - (int) divisor) << 8) | 0x80 | 0x04 | prescaler;
        }
        throw new IllegalArgumentException("Baud rate too low: " + baudRate);
    }
}

/*
 * Provides a USB serial driver for CDC ACM devices whose control and data interfaces may sit in a
 * configuration other than the first. The constructor scans the device's configurations, records
 * the index of the first one holding both a communications-class and a CDC-data interface, and
 * creates a single port. The port's openInt, which relies on mConnection already being set,
 * switches to that configuration, claims both interfaces and picks the bulk endpoints. After that,
 * setParameters, setDTR, setRTS and setBreak send CDC class requests as control transfers. RTS and
 * DTR are cached in the port, so each line-state request carries both bits.
 */
package com.lanlanix.device;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.hoho.android.usbserial.driver.CommonUsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class CdcAcmMultipleConfigSerialDriver implements UsbSerialDriver {

    public final UsbDevice mDevice;
    /**
     * Configuration used by openInt; stays 0 when no configuration has both interface classes.
     */
    public final int configIndex;
    /**
     * Always holds exactly one port, and getPorts returns this same list rather than a copy.
     */
    public final ArrayList<UsbSerialPort> ports;

    public CdcAcmMultipleConfigSerialDriver(UsbDevice device) {
        mDevice = device;
        ports = new ArrayList<>();
        int configurationCount = device.getConfigurationCount();
        // Fallback index 0 is kept when nothing matches, so openInt then fails with "No control
        // interface" or "No data interface" if configuration 0 lacks them.
        int configIndex0 = 0;
        // pick the first configuration that has both a CDC control and a CDC data interface
        for (int i = 0; i< configurationCount; i++) {
            UsbConfiguration configuration = device.getConfiguration(i);
            int interfaceCount = configuration.getInterfaceCount();
            int hasCdc = 0;
            int hasData = 0;
            for (int j = 0; j< interfaceCount; j++) {
                UsbInterface anInterface = configuration.getInterface(j);
                int interfaceClass = anInterface.getInterfaceClass();
                if (interfaceClass == UsbConstants.USB_CLASS_COMM){
                    hasCdc = 1;
                }
                if (interfaceClass == UsbConstants.USB_CLASS_CDC_DATA){
                    hasData = 1;
                }
            }
            // The break makes the first match win: with configurations [storage only, CDC+data,
            // CDC+data] the index becomes 1.
            if (hasCdc!=0&&hasData!=0){
                configIndex0 = i;
                break;
            }
        }
        configIndex = configIndex0;
        // The driver's only port, created with port number 0.
        ports.add(new CdcAcmConfigSerialPort(mDevice));
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    public final class CdcAcmConfigSerialPort extends CommonUsbSerialPort {

        public final CdcAcmMultipleConfigSerialDriver driver;
        /**
         * Interfaces are filled in by openInt and released by closeInt.
         */
        public UsbInterface dataInterface;
        public UsbInterface controlInterface;
        /**
         * Cached line states, never read back from the device; both start off.
         */
        public boolean rtsEnabled = false;
        public boolean dtrEnabled = false;

        public CdcAcmConfigSerialPort(UsbDevice device) {
            super(device, 0);
            driver = CdcAcmMultipleConfigSerialDriver.this;
        }

        @Override
        public final UsbSerialDriver getDriver() {
            return driver;
        }

        @Override
        public final void openInt() throws IOException {
            // Re-scans the stored configuration; if several interfaces share a class, the last one
            // found is kept because the loop overwrites.
            UsbConfiguration configuration = mDevice.getConfiguration(configIndex);
            int interfaceCount = configuration.getInterfaceCount();
            for (int i = 0; i< interfaceCount; i++) {
                UsbInterface iface = configuration.getInterface(i);
                if(iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlInterface = iface;
                } else if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    dataInterface = iface;
                }
            }
            if (controlInterface==null){
                throw new IOException("No control interface");
            }

            // The device is switched to the chosen configuration before claiming, so the
            // interfaces claimed belong to it.
            mConnection.setConfiguration(configuration);

            // Passing true asks Android to detach any kernel driver holding the interface.
            if (!mConnection.claimInterface(controlInterface, true)) {
                throw new IOException("Could not claim control interface");
            }

            // Only the first endpoint of the control interface is checked; it must be interrupt
            // IN, and the control interface stays claimed if this check throws.
            final UsbEndpoint endpoint = controlInterface.getEndpoint(0);
            if ((endpoint.getDirection() != UsbConstants.USB_DIR_IN) || (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_INT))
                throw new IOException("Invalid control endpoint");

            if (dataInterface==null)
                throw new IOException("No data interface");
            if (!mConnection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim data interface");
            }
            // Later matching endpoints overwrite earlier ones, and a missing bulk IN or OUT
            // endpoint leaves that endpoint unset without an error.
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = dataInterface.getEndpoint(i);
                if((ep.getDirection() == UsbConstants.USB_DIR_IN) && (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK))
                    mReadEndpoint = ep;
                if((ep.getDirection() == UsbConstants.USB_DIR_OUT) && (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK))
                    mWriteEndpoint = ep;
            }
        }

        @Override
        public final void closeInt() {
            // Any exception while releasing is swallowed so that closing does not throw.
            try {
                mConnection.releaseInterface(controlInterface);
                mConnection.releaseInterface(dataInterface);
            } catch (Exception ignore) {
            }
        }

        @Override
        public final void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (baudRate <= 0) {
                throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
            }
            if ((dataBits < DATABITS_5) || (dataBits > DATABITS_8)) {
                throw new IllegalArgumentException("Invalid data bits: " + dataBits);
            }
            // Stop-bit codes do not follow the listed order: 1 maps to 0, 1.5 to 1, 2 to 2.
            byte stopBitsByte;
            switch (stopBits) {
                case STOPBITS_1:
                    stopBitsByte = 0;
                    break;
                case STOPBITS_2:
                    stopBitsByte = 2;
                    break;
                case STOPBITS_1_5:
                    stopBitsByte = 1;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid stop bits: " + stopBits);
            }
            byte parityBitesByte;
            switch (parity) {
                case PARITY_NONE:
                    parityBitesByte = 0;
                    break;
                case PARITY_ODD:
                    parityBitesByte = 1;
                    break;
                case PARITY_EVEN:
                    parityBitesByte = 2;
                    break;
                case PARITY_MARK:
                    parityBitesByte = 3;
                    break;
                case PARITY_SPACE:
                    parityBitesByte = 4;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid parity: " + parity);
            }
            // Seven-byte line coding: the baud rate little-endian in four bytes, then stop bits,
            // parity and data bits; 115200 (0x0001C200) becomes 00 C2 01 00.
            byte[] msg = {
                    (byte) (baudRate & 0xff),
                    (byte) ((baudRate >> 8) & 0xff),
                    (byte) ((baudRate >> 16) & 0xff),
                    (byte) ((baudRate >> 24) & 0xff),
                    stopBitsByte,
                    parityBitesByte,
                    (byte) dataBits};
            int len;

            // 0x21 is a host-to-device class request to an interface and 0x20 is CDC
            // SET_LINE_CODING; a negative length means the transfer failed within the 5000 ms
            // timeout.
            len = mConnection.controlTransfer(0x21, 0x20, 0, 0, msg, msg.length, 5000);
            if (len < 0)
                throw new IOException("controlTransfer failed");
        }

        @Override
        public final boolean getDTR() {
            return dtrEnabled;
        }

        @Override
        public final void setDTR(boolean value) throws IOException {
            // The cached flag changes before the request, so it holds the new value even when the
            // transfer throws.
            dtrEnabled = value;
            int len;
            // CDC SET_CONTROL_LINE_STATE: bit 0 is DTR and bit 1 is RTS, so RTS on with DTR off
            // sends 2.
            len = mConnection.controlTransfer(0x21, 0x22, (rtsEnabled ? 2 : 0) | (dtrEnabled ? 1 : 0), 0, null, 0, 5000);
            if (len < 0)
                throw new IOException("controlTransfer failed");
        }

        @Override
        public final boolean getRTS() {
            return rtsEnabled;
        }

        @Override
        public final void setRTS(boolean value) throws IOException {
            rtsEnabled = value;
            int len;
            // Both bits are sent every time, so changing RTS keeps the current DTR state.
            len = mConnection.controlTransfer(0x21, 0x22, (rtsEnabled ? 2 : 0) | (dtrEnabled ? 1 : 0), 0, null, 0, 5000);
            if (len < 0)
                throw new IOException("controlTransfer failed");
        }

        @Override
        public final EnumSet<ControlLine> getControlLines() {
            // Built from the cached flags only; the device is not queried.
            final EnumSet<ControlLine> set = EnumSet.noneOf(ControlLine.class);
            if (rtsEnabled) set.add(ControlLine.RTS);
            if (dtrEnabled) set.add(ControlLine.DTR);
            return set;
        }

        @Override
        public final EnumSet<ControlLine> getSupportedControlLines() {
            return EnumSet.of(
                    ControlLine.RTS,
                    ControlLine.DTR);
        }

        public final void setBreak(boolean value) throws IOException {
            int len;
            // CDC SEND_BREAK: a duration of 0xFFFF holds the break until a later call with 0 ends
            // it.
            len = mConnection.controlTransfer(0x21, 0x23, value ? 0xFFFF : 0, 0, null, 0, 5000);
            if (len < 0)
                throw new IOException("controlTransfer failed");
        }

    }
}

// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), not the real library. It is
// used because no package registry available here serves that library.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * A driver bound to one attached USB device, exposing that device's serial ports.
 */
public interface UsbSerialDriver {

    /** The USB device this driver was created for. */
    UsbDevice getDevice();

    /** The serial ports of the device, in port-number order. */
    List<UsbSerialPort> getPorts();
}

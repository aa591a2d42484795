// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), not the real library. It is
// used because no package registry available here serves that library.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates drivers for the attached devices listed in a {@link ProbeTable}.
 */
public class UsbSerialProber {

    private final ProbeTable mProbeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        mProbeTable = probeTable;
    }

    /**
     * One driver for each attached device whose ids are in the table, created through the driver
     * class's public (UsbDevice) constructor.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) {
                drivers.add(driver);
            }
        }
        return drivers;
    }

    /**
     * This method is private here, while the library's probeDevice is public.
     */
    private UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = mProbeTable.findDriver(device);
        if (driverClass == null) {
            return null;
        }
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + driverClass.getName(), e);
        }
    }
}

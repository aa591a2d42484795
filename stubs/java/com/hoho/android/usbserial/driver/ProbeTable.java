// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), not the real library. It is
// used because no package registry available here serves that library.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps USB vendor/product id pairs to driver classes.
 */
public class ProbeTable {

    private final Map<Integer, Class<? extends UsbSerialDriver>> mProducts = new HashMap<>();

    /** Binds a vendor/product id pair to a driver class, replacing any earlier binding. */
    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        mProducts.put(key(vendorId, productId), driverClass);
        return this;
    }

    /** The driver class bound to the device's vendor/product ids, or null. */
    public Class<? extends UsbSerialDriver> findDriver(UsbDevice device) {
        return mProducts.get(key(device.getVendorId(), device.getProductId()));
    }

    private static int key(int vendorId, int productId) {
        return ((vendorId & 0xFFFF) << 16) | (productId & 0xFFFF);
    }
}

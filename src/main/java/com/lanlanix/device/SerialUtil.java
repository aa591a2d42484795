/*
 * Builds a USB serial prober that recognizes only the vendor and product ID pair in
 * MAGIC_VENDOR_ID and MAGIC_PRODUCT_ID, driving matching devices with the CDC ACM driver.
 */
package com.lanlanix.device;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialProber;

public class SerialUtil {

    public static final int MAGIC_VENDOR_ID = 0x0483;
    public static final int MAGIC_PRODUCT_ID = 0x5740;

    public static UsbSerialProber getSerialProbe(){

        ProbeTable table = new ProbeTable();
        table.addProduct(MAGIC_VENDOR_ID,MAGIC_PRODUCT_ID, CdcAcmSerialDriver.class);

        return new UsbSerialProber(table);
    }
}

/*
 * Immutable pair of a device's vendor ID and its product string, filled in by UsbManager from the
 * device's sysfs attribute files; the package-private constructor leaves creation to that package.
 */
package com.draratro.filemgr.sysbususb;

/**
 * One USB device as the kernel lists it under /sys/bus/usb/devices.
 */
public class UsbDevice {

    private final String vid;
    private final String productName;

    UsbDevice(String vid, String productName) {
        this.vid = vid;
        this.productName = productName;
    }

    /** Vendor ID, four lower-case hex digits (the device's idVendor). */
    public String getVID() {
        return vid;
    }

    /** Product string (the device's product), or null when the device gives none. */
    public String getProductName() {
        return productName;
    }
}

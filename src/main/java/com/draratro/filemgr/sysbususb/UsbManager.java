/*
 * Builds a fresh snapshot of the attached USB devices on each call by listing the kernel's sysfs
 * device folder and reading two attribute files per entry. An entry counts as a device only when
 * its idVendor file can be read, while its product file is optional. Nothing is cached between
 * calls.
 */
package com.draratro.filemgr.sysbususb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the attached USB devices from /sys/bus/usb/devices, where the kernel lists them.
 */
public class UsbManager {

    /** Folder the kernel lists the USB devices in. */
    File devicesDir = new File("/sys/bus/usb/devices");

    /**
     * The USB devices attached now, keyed by their folder's name (such as 1-1). Interfaces (such
     * as 1-1:1.0) have no idVendor and are left out. The map is empty, never null, when the folder
     * cannot be read.
     */
    public HashMap<String, UsbDevice> getUsbDevices() {
        HashMap<String, UsbDevice> devices = new HashMap<String, UsbDevice>();
        // listFiles gives null when the folder is missing or cannot be listed, and that leaves the
        // map empty.
        File[] entries = devicesDir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                String vid = readLine(new File(entry, "idVendor"));
                if (vid != null) {
                    devices.put(entry.getName(), new UsbDevice(vid, readLine(new File(entry, "product"))));
                }
            }
        }
        return devices;
    }

    /** First line of a sysfs attribute, or null when it is missing or unreadable. */
    private static String readLine(File file) {
        String line = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            line = reader.readLine();
        } catch (IOException e) {
            // 属性なし
        } finally {
            // reader stays null when opening the file failed, so only a reader that was opened is
            // closed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        return line;
    }
}

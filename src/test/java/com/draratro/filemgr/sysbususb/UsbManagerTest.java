/*
 * Checks that UsbManager builds its device map from whatever folder devicesDir names, reading the
 * same files the kernel exposes. Both device folders become UsbDevice entries keyed by folder
 * name, and the interface folder does not. Values lose their trailing newline, a missing product
 * file gives a null product name, and an unreadable folder gives an empty map.
 */
package com.draratro.filemgr.sysbususb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

public class UsbManagerTest {

    @Rule
    public TemporaryFolder sys = new TemporaryFolder();

    /**
     * Writes text under the temporary root, creating parent folders first so that a path like
     * 1-1/idVendor can be written in one call.
     */
    private void write(String path, String text) throws IOException {
        File file = new File(sys.getRoot(), path);
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    @Test
    public void readsTheDevicesTheKernelLists() throws IOException {
        // laid out like /sys/bus/usb/devices: a root hub, a device and the device's interface
        write("usb1/idVendor", "1d6b\n");
        write("1-1/idVendor", "054c\n");
        write("1-1/product", "Storage Media\n");
        // An interface folder: it has no idVendor file, and the map below leaves it out.
        write("1-1:1.0/bInterfaceClass", "08\n");
        UsbManager manager = new UsbManager();
        manager.devicesDir = sys.getRoot();

        HashMap<String, UsbDevice> devices = manager.getUsbDevices();
        // Two entries, usb1 and 1-1, with no entry for the interface folder.
        assertEquals(2, devices.size());
        assertEquals("054c", devices.get("1-1").getVID());
        assertEquals("Storage Media", devices.get("1-1").getProductName());
        assertEquals("1d6b", devices.get("usb1").getVID());
        // usb1 has no product file, so its product name is null, not empty.
        assertNull(devices.get("usb1").getProductName());

        // A folder that can't be read gives no devices.
        manager.devicesDir = new File(sys.getRoot(), "missing");
        assertTrue(manager.getUsbDevices().isEmpty());
    }
}

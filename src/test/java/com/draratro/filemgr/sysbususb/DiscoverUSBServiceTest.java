/*
 * Follows the USB auto-start from boot to the start screen. With the auto-exec and USB-service
 * preferences set, the boot broadcast schedules a repeating alarm, and firing that alarm starts
 * DiscoverUSBService. The test points the service's UsbManager at a temporary folder laid out like
 * the kernel's device list. A storage device appearing there makes the service start an activity
 * marked usb_plugged, which the start screen turns into a home intent marked isStartUSB, while a
 * second tick with the same device starts nothing.
 */
package com.draratro.filemgr.sysbususb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.startup.StartUpActivityTest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The USB auto-start: the boot's alarm, and the service it starts. The "yes" that allows it is
 * asked below API 23 only (Robolectric runs 35), so the test sets it as that answer leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverUSBServiceTest {

    /**
     * Takes the place of the devices folder that the service scans.
     */
    @Rule
    public TemporaryFolder sys = new TemporaryFolder();

    @Test
    public void afterABootTheAlarmsServiceStartsTheAppInUsbModeWhenTheStorageIsPlugged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefAccess.getInstance().setAutoExecSelected(true);
        PrefAccess.getInstance().setUSBServiceAllowed(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // alarm exists.
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // A 2000 ms interval means a repeating alarm, one tick every two seconds.
        assertEquals(2000, alarm.getIntervalMs());
        // Firing sends the alarm's PendingIntent, which Robolectric records as a started service
        // rather than running it.
        shadowOf(alarms).fireAlarm(alarm);

        Intent started = shadowOf(app).getNextStartedService();
        // The service is built from the very intent the alarm sent and only created here, so
        // devicesDir can be swapped before the first start command.
        ServiceController<DiscoverUSBService> service =
                Robolectric.buildService(DiscoverUSBService.class, started).create();
        // mUsbManager cannot be reached from the test directly, so reflection opens it.
        Field manager = DiscoverUSBService.class.getDeclaredField("mUsbManager");
        manager.setAccessible(true);
        ((UsbManager) manager.get(service.get())).devicesDir = sys.getRoot();
        // One device folder holding the two files the scan reads, each ending in a newline as
        // sysfs files do.
        File storage = sys.newFolder("1-1");
        Files.writeString(new File(storage, "idVendor").toPath(), "054c\n");
        Files.writeString(new File(storage, "product").toPath(), "Storage Media\n");
        // One start command stands for one alarm tick.
        service.startCommand(0, 1);

        Intent usb = shadowOf(app).getNextStartedActivity();
        assertTrue(usb.getBooleanExtra("usb_plugged", false));
        // StartUpActivityTest.start carries the USB intent through to the HOME screen, and the
        // intent it returns keeps the USB start flag.
        Intent home = StartUpActivityTest.start(usb, StartUpActivityTest.HOME);
        assertTrue(home.getBooleanExtra("isStartUSB", false));
        // the next alarm with the storage still plugged starts nothing
        service.startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedActivity());
        // destroy runs onDestroy, so the service does not outlive the test.
        service.destroy();
    }
}

/*
 * Checks that DiscoveringPWSService, run through Robolectric's ServiceController, shows a
 * notification while a PwsStandIn device answers on the network and removes it once that device
 * stops. It also checks that the notification's tap intent, passed to StartUpActivityTest.start,
 * ends connected to the device. The After method destroys the service, drops the process-wide
 * PwsManager connection and stops the device, so the next test starts with no connection.
 */
package com.draratro.filemgr.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.draratro.filemgr.webapi.PwsManager;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.PwsStandIn;

/** The background discovery, started as Android starts a service. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveringPWSServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Replaced by each startDevice call, so stop() stops only the last device started.
     */
    PwsStandIn device;
    ServiceController<DiscoveringPWSService> service;

    @After
    public void stop() {
        service.destroy();
        // PwsManager is a singleton that outlives the test, so its connection is dropped here.
        PwsManager.getInstance().disconnectPws();
        device.stop();
    }

    void startDevice() throws Exception {
        // Each call makes new temporary folders, so the device started again later begins with
        // empty storage.
        device = new PwsStandIn(tmp.newFolder(), tmp.newFolder(), null, null);
        device.start();
    }

    @Test
    public void aDeviceFoundIsNotifiedUntilItLeavesAndTheTapStartsTheAppConnectedToIt() throws Exception {
        startDevice();
        // startCommand takes the flags and the start id, as Android passes them to onStartCommand.
        service = Robolectric.buildService(DiscoveringPWSService.class).create().startCommand(0, 1);
        // a second start replaces the first's timer, which stops: a stopped timer takes no task
        Timer first = service.get().timer;
        service.startCommand(0, 2);
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // await idles the main looper up to 300 times, 50 ms apart (about 15 s), before it fails.
        StartUpActivityTest.await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification found = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(found.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("PWS"));

        device.stop();
        StartUpActivityTest.await(() -> shadowOf(nm).getAllNotifications().isEmpty());

        // The first device has stopped, so the tap needs a running device to find and connect to.
        startDevice();
        // getSavedIntent is the intent inside the notification's PendingIntent; HOME answers every
        // dialog of that start.
        assertNotNull(StartUpActivityTest.start(shadowOf(found.contentIntent).getSavedIntent(),
                StartUpActivityTest.HOME));
        assertEquals("PWS", PwsManager.getInstance().getConnectedPws().deviceName);
    }
}

/*
 * Runs WebApiClient's jobs end to end against a PwsStandIn device that serves two temporary
 * folders as SD and USB storage. Before each test the folders are filled, the device is started,
 * and DiscoverPws runs until it reports finished with exactly one device. That response is handed
 * to the PwsManager singleton the way DiscoverFlow does, and PwsManager then supplies the client.
 * Every client call returns a Future that get() waits on with a timeout, and a failure arrives as
 * an ExecutionException wrapping a WebApiException. After each test the singleton disconnects and
 * the device stops, because the singleton outlives the test.
 */
package com.draratro.filemgr.webapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.draratro.filemgr.StatusBarManager;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.startup.CheckApiSetIdFlow;
import com.draratro.filemgr.util.DateTool;
import com.draratro.filemgr.util.UiThreadHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PwsStandIn;

/**
 * The web API's jobs, through the WebApiClient that PwsManager makes once DiscoverPws found the
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PwsManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set up fresh by connect() before each test.
     */
    Context app;
    PwsStandIn device;
    File sd;
    File usb;
    PwsManager.Pws pws;
    WebApiClient client;

    @Before
    public void connect() throws Exception {
        sd = tmp.newFolder("sd");
        usb = tmp.newFolder("usb");
        // The space in "a b.jpg" shows up as %20 in download URLs, and with the empty Sub folder,
        // DCIM lists exactly two entries.
        write(new File(sd, "DCIM/a b.jpg"), "jpg");
        new File(sd, "DCIM/Sub").mkdirs();
        // c.PNG has an upper-case extension and d.txt matches no pattern, which the search test
        // relies on.
        write(new File(sd, "x/c.PNG"), "png");
        write(new File(sd, "x/d.txt"), "txt");
        device = new PwsStandIn(sd, usb, null, null);
        device.start();

        app = RuntimeEnvironment.getApplication();
        // UiThreadHandler and PwsManager are set up before discovery, and the client is read only
        // after connectedPws has run.
        UiThreadHandler.setup();
        PwsManager.getInstance().setup(app);
        pws = connectAsDiscoverFlowDoes(discover());
        client = PwsManager.getInstance().getWebClient();
    }

    @After
    public void disconnect() {
        PwsManager.getInstance().disconnectPws();
        device.stop();
    }

    /**
     * Starts discovery and polls the main looper until a listener method other than discover()
     * fires or ten seconds pass; idling lets any callbacks posted to the main looper run. Only a
     * clean finish with exactly one response passes.
     */
    DiscoverPws.OnBoardResponse discover() throws Exception {
        final List<DiscoverPws.OnBoardResponse> found = new ArrayList<>();
        final List<Object> end = new ArrayList<>();
        DiscoverPws discoverPws = new DiscoverPws(app);
        discoverPws.setOnDiscoverListener(new DiscoverPws.OnDiscoverListener() {
            public void discover(DiscoverPws.OnBoardResponse r) { found.add(r); }
            public void error(Exception ex) { end.add(ex); }
            public void cancelled() { end.add("cancelled"); }
            public void finished() { end.add("finished"); }
        });
        discoverPws.startDiscover();
        long deadline = System.currentTimeMillis() + 10000;
        while (end.isEmpty() && System.currentTimeMillis() < deadline) {
            idleMainLooper();
        }
        assertEquals("[finished]", end.toString());
        assertEquals(1, found.size());
        return found.get(0);
    }

    static PwsManager.Pws connectAsDiscoverFlowDoes(DiscoverPws.OnBoardResponse res) {
        PwsManager.Pws pws = new PwsManager.Pws();
        pws.hostname = res.hostname;
        pws.deviceName = res.deviceName;
        // isOwner is true only for the exact string "1"; null or any other value means not owner.
        pws.isOwner = "1".equals(res.isOwnerAccessAllowed);
        pws.onboardResponse = res;
        PwsManager.getInstance().connectedPws(pws);
        return pws;
    }

    /**
     * Runs whatever is queued on the main looper, then sleeps 10 ms so background work can
     * progress between polls instead of the loop spinning.
     */
    static void idleMainLooper() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    static <T> T get(Future<T> task) throws Exception {
        // Twenty seconds bounds a hung call, which then fails with a TimeoutException instead of
        // blocking the suite.
        return task.get(20, TimeUnit.SECONDS);
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Finds the JPEG in a listing by its path, and fails with the whole list as the message when
     * it is absent.
     */
    static FileInfo jpg(List<FileInfo> list) {
        for (FileInfo f : list) {
            if (f.filePath.equals("/DCIM/a b.jpg")) {
                return f;
            }
        }
        throw new AssertionError(list);
    }

    @Test
    public void discoveryFindsTheStandIn() {
        assertEquals("127.0.0.1", pws.hostname);
        assertEquals("PWS", pws.deviceName);
        assertTrue(pws.isOwner);
        assertTrue(CheckApiSetIdFlow.checkApiSetId(app, pws.onboardResponse.apiSetId));
        assertEquals(pws, PwsManager.getInstance().getConnectedPws());
        assertNotNull(client);
    }

    @Test
    public void listsAFolder() throws Exception {
        List<FileInfo> list = get(client.getFileList(WebApiClient.StorageType.SD, "/DCIM"));
        assertEquals(2, list.size());
        FileInfo jpg = jpg(list);
        assertEquals("a b.jpg", jpg.fileName);
        assertFalse(jpg.isDirectory);
        // Three bytes, the length of the text "jpg" written into the file.
        assertEquals(3, jpg.fileSize);
        // Storage 0 stands for SD in the URL, and the space is encoded as %20.
        assertEquals("http://127.0.0.1:55080/download/0/DCIM/a%20b.jpg", jpg.fileUri.toString());
        // With two entries, index XOR 1 turns 0 into 1 and 1 into 0, so this picks the other entry
        // whatever order the listing used.
        FileInfo sub = list.get(list.indexOf(jpg) ^ 1);
        assertEquals("/DCIM/Sub", sub.filePath);
        assertTrue(sub.isDirectory);
    }

    @Test
    public void searchesByExtension() throws Exception {
        List<String> paths = new ArrayList<>();
        // The query holds two extension patterns in one string. c.PNG is found by "*.png", so
        // matching ignores case, and d.txt is not found.
        for (FileInfo f : get(client.fileSearch(WebApiClient.StorageType.SD, "*.jpg*.png"))) {
            paths.add(f.filePath);
        }
        // Sorted so that the comparison does not depend on the order of the search results.
        paths.sort(null);
        assertEquals("[/DCIM/a b.jpg, /x/c.PNG]", paths.toString());
    }

    @Test
    public void copiesFromSdToUsb() throws Exception {
        FileInfo jpg = jpg(get(client.getFileList(WebApiClient.StorageType.SD, "/DCIM")));
        get(client.copy(jpg, WebApiClient.StorageType.USB, "/a b.jpg"));
        // The copy lands at the USB path given, with the SD file's content.
        assertEquals("jpg", read(new File(usb, "a b.jpg")));
    }

    @Test
    public void uploads() throws Exception {
        File local = tmp.newFile("up.txt");
        write(local, "uploaded");
        // A fixed past time, so the device copy cannot end up with it by chance.
        local.setLastModified(DateTool.parseDate("yyyyMMddHHmmss", "20200102030405").getTime());
        get(client.upload(local, WebApiClient.StorageType.USB, "/up.txt", null));
        File onDevice = new File(usb, "up.txt");
        assertEquals("uploaded", read(onDevice));
        // The upload carries the local file's modification time over to the device copy.
        assertEquals(local.lastModified(), onDevice.lastModified());
    }

    @Test
    public void downloads() throws Exception {
        File remote = new File(sd, "DCIM/a b.jpg");
        remote.setLastModified(DateTool.parseDate("yyyyMMddHHmmss", "20200102030405").getTime());
        File local = new File(tmp.getRoot(), "a b.jpg");
        get(client.download(WebApiClient.StorageType.SD, "/DCIM/a b.jpg", local, null));
        assertEquals("jpg", read(local));
        // Likewise, the download gives the local file the remote file's time.
        assertEquals(remote.lastModified(), local.lastModified());
    }

    @Test
    public void deletesAFolderWithItsFiles() throws Exception {
        get(client.delete(WebApiClient.StorageType.SD, "/DCIM"));
        // The folder goes together with its file and its empty subfolder, while the other folder
        // is untouched.
        assertFalse(new File(sd, "DCIM").exists());
        assertTrue(new File(sd, "x/d.txt").exists());
    }

    @Test
    public void readsTheSettingItSet() throws Exception {
        get(client.setSystemDeviceName("Den"));
        assertEquals("Den", get(client.getSystemConfig()).deviceName);
    }

    @Test
    public void aFailingResultReachesTheCallerWithItsCode() throws Exception {
        try {
            get(client.delete(WebApiClient.StorageType.SD, "/missing"));
            fail();
        } catch (ExecutionException e) {
            // The cause carries the device's result code, here FILE_NOT_FOUND for a path that
            // never existed.
            assertEquals(WebApiClient.Result.FILE_NOT_FOUND, ((WebApiException) e.getCause()).getResult());
        }
    }

    @Test
    public void theMonitorWarnsOfALowBatteryAndSetsTheClock() throws Exception {
        // The notification is posted through StatusBarManager, so it is set up first.
        StatusBarManager.getInstance().setup(app);
        get(client.setSystemDateTime(DateTool.parseDate("yyyyMMddHHmmss", "20010101000000")));
        // The device clock was just put far in the past, so a current time afterwards can only
        // come from the monitor; a battery level of 10 is low enough to raise the warning.
        device.set("BATTERY", "10");

        PwsManager.getInstance().startPwsMonitoringService();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long deadline = System.currentTimeMillis() + 10000;
        // Polls until the low-battery notification is posted or ten seconds pass.
        while (shadowOf(nm).getNotification(StatusBarManager.NOTIFICATION_ID_LOW_BATTERY) == null
                && System.currentTimeMillis() < deadline) {
            idleMainLooper();
        }
        assertNotNull(shadowOf(nm).getNotification(StatusBarManager.NOTIFICATION_ID_LOW_BATTERY));
        long deviceClock = DateTool.parseDate("yyyyMMddHHmmss", device.get("DATETIME")).getTime();
        // A device clock within a minute of the test's clock shows that the monitor set the device
        // time.
        assertTrue(Math.abs(deviceClock - System.currentTimeMillis()) < 60000);
    }
}

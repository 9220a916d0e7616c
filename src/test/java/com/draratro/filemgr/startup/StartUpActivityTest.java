/*
 * Drives StartUpActivity under Robolectric from launcher, NFC and notification intents, and checks
 * where each start ends: the file browser's home, Wi-Fi settings, or finishing. start builds the
 * activity and hands it to drive, which loops: it idles the main looper, lets the shadow Wi-Fi
 * join the network the app enabled, and answers each newly shown AlertDialog through the caller's
 * function, recording its title in seen. The loop stops once an activity is started or the start
 * finishes. The static seen and start hold one start at a time, and After drops PwsManager's
 * connection and stops the PwsStandIn device.
 */
package com.draratro.filemgr.startup;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.draratro.filemgr.BaseActivity;
import com.draratro.filemgr.R;
import com.draratro.filemgr.StatusBarManager;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.sysbususb.AlarmManagerUtils;
import com.draratro.filemgr.util.DateTool;
import com.draratro.filemgr.util.TemporaryFileManager;
import com.draratro.filemgr.webapi.PwsManager;
import com.draratro.filemgr.webapi.WebApiClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Phone;
import standin.PwsStandIn;

/** The app's start, from its launcher (NFC, notification, USB) intent to the file browser's home. */
@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    /** Answers each dialog as a user going home does: agree, OK, yes; skip when no device is found. */
    public static final BiFunction<AlertDialog, String, Integer> HOME = (d, title) ->
            title.equals("No device found") ? BUTTON_NEGATIVE : BUTTON_POSITIVE;

    /** The titles of the dialogs the last start showed, in turn. */
    public static final List<String> seen = new ArrayList<>();
    /**
     * drive reads started activities and finishing from this field, so a test that builds the
     * activity itself must assign it here before calling drive.
     */
    public static StartUpActivity start;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    PwsStandIn device;

    /** The connection is the process's, and a test's process goes on. */
    @After
    public void leaveTheHome() {
        PwsManager.getInstance().disconnectPws();
        // Null when the test never called device(). Tests that build a local PwsStandIn stop it
        // themselves.
        if (device != null) {
            device.stop();
        }
    }

    PwsStandIn device() throws Exception {
        // Unlike the other devices built here, this one gets stubs/data, a path relative to the
        // test's working directory.
        device = new PwsStandIn(tmp.newFolder(), tmp.newFolder(), null, new File("stubs/data"));
        device.start();
        return device;
    }

    /**
     * An explicit MAIN/LAUNCHER intent, like the one the home screen sends to open
     * StartUpActivity.
     */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartUpActivity.class);
    }

    /**
     * Starts StartUpActivity as Android does from intent and answers each dialog with the button
     * answer gives (0: none); returns the intent of the screen the start opens, null if it ends.
     */
    public static Intent start(Intent intent, BiFunction<AlertDialog, String, Integer> answer)
            throws InterruptedException {
        // Cleared so seen holds only this start's dialogs. setup() takes the activity through
        // create, start and resume.
        seen.clear();
        start = Robolectric.buildActivity(StartUpActivity.class, intent).setup().get();
        return drive(answer);
    }

    /**
     * Runs up to 600 rounds 50 ms apart (about 30 s) before failing with the titles seen. answered
     * keeps the last dialog handled, so no dialog is answered twice, and an answer of 0 leaves the
     * dialog open.
     */
    static Intent drive(BiFunction<AlertDialog, String, Integer> answer) throws InterruptedException {
        Dialog answered = null;
        for (int i = 0; i < 600; i++) {
            // Runs the work queued on the main thread, so results that background work posts back
            // reach the activity in this round.
            shadowOf(Looper.getMainLooper()).idle();
            // Joining the network before dialogs are read lets a flow waiting for the Wi-Fi
            // connection move on within the same round.
            joinTheNetworkTheAppEnabled();
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the latest dialog is looked at each round, so if two dialogs open in one round,
            // only the later one is answered.
            if (d != answered && d instanceof AlertDialog && d.isShowing()) {
                answered = d;
                // String.valueOf turns a missing title into "null" rather than throwing, so an
                // untitled dialog still reaches answer.
                String title = String.valueOf(shadowOf((AlertDialog) d).getTitle());
                seen.add(title);
                int button = answer.apply((AlertDialog) d, title);
                // getButton returns null for a button the dialog lacks. Nothing is clicked then,
                // and the loop keeps waiting.
                if (button != 0 && ((AlertDialog) d).getButton(button) != null) {
                    ((AlertDialog) d).getButton(button).performClick();
                }
            }
            // getNextStartedActivity consumes the intent. A started screen is returned even if the
            // activity is also finishing.
            Intent next = shadowOf(start).getNextStartedActivity();
            // Finishing without starting a screen returns null, the "ends" case of start.
            if (next != null || start.isFinishing()) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the start stays; dialogs: " + seen);
    }

    /**
     * Waits up to 300 rounds of 50 ms (about 15 s), then asserts once more, so a timeout fails the
     * test instead of returning quietly.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The phone joins the Wi-Fi network the app enabled last. */
    static void joinTheNetworkTheAppEnabled() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
        // Comparing against the current network id joins only once per newly enabled network, not
        // on every round of drive.
        if (last != null && wifi.getConnectionInfo().getNetworkId() != last.first) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            // WifiConfiguration keeps the SSID in quotes ("\"PWS\"" in the NFC test). The
            // connection info takes it without them.
            shadowOf(info).setSSID(shadowOf(wifi).getWifiConfiguration(last.first).SSID.replace("\"", ""));
            shadowOf(info).setNetworkId(last.first);
            shadowOf(wifi).setConnectionInfo(info);
        }
    }

    @Test
    public void startReachesHomeWithTheDevicesTabs() throws Exception {
        // Named folders rather than the device() helper, so the After method doesn't see this
        // device; the finally below stops it.
        PwsStandIn device = new PwsStandIn(tmp.newFolder("sd"), tmp.newFolder("usb"), null, null);
        device.start();
        try {
            ActionBar bar = Phone.launch().getActionBar();
            assertEquals(3, bar.getTabCount());
            assertEquals(FileBrowseActivity.TAB_SD, bar.getTabAt(0).getTag());
            assertEquals(FileBrowseActivity.TAB_USB, bar.getTabAt(1).getTag());
            assertEquals(FileBrowseActivity.TAB_LOCAL, bar.getTabAt(2).getTag());
            assertEquals("PWS", PwsManager.getInstance().getConnectedPws().deviceName);
            // the owner's system info is read on the way
            assertEquals("1.0.2", PwsManager.getInstance().getConnectedPws().sysConfig.fwVersion);
        } finally {
            device.stop();
        }
    }

    @Test
    public void startWithNoDeviceSkipsToTheLocalHome() throws Exception {
        // No device is started in this test, so no PWS connection can be made.
        FileBrowseActivity home = Phone.launch();
        assertNull(PwsManager.getInstance().getConnectedPws());
        assertEquals(0, home.getActionBar().getTabCount());
        GridView tiles = (GridView) home.findViewById(R.id.contents_type_grid);
        assertEquals(5, tiles.getAdapter().getCount());
        assertNotNull(home.findViewById(R.id.storage_spinner));
    }

    @Test
    public void eulaDeclinedEndsTheStartAndAgreedIsNotAskedAgain() throws Exception {
        // Every dialog is declined, and the license is the first. null means the start finished
        // without opening a screen.
        assertNull(start(launcher(), (d, title) -> BUTTON_NEGATIVE));
        assertEquals("[License agreement]", seen.toString());
        assertFalse(PrefAccess.getInstance().isEulaAccepted());
        // Turned while it asks, the screen asks once, and takes the answer.
        start = Robolectric.buildActivity(StartUpActivity.class, launcher()).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct().count());
        // Cleared by hand because drive, unlike start, doesn't clear seen.
        seen.clear();
        assertNotNull(drive(HOME));
        assertTrue(PrefAccess.getInstance().isEulaAccepted());
        // Started twice more: the acceptance persists, and the last start shows no license dialog.
        assertNotNull(start(launcher(), HOME));
        assertTrue(PrefAccess.getInstance().isEulaAccepted());
        assertNotNull(start(launcher(), HOME));
        assertFalse(seen.contains("License agreement"));
    }

    @Test
    public void firstStartFromApi23OnTurnsTheUsbAutoStartOffUnasked() throws Exception {
        // A "yes" given before the phone moved to API 23, with the alarm the app then set.
        PrefAccess prefs = PrefAccess.getInstance();
        prefs.setAutoExecSelected(true);
        prefs.setUSBServiceAllowed(true);
        // Sets the alarm, so the test can see that the start cancels it.
        AlarmManagerUtils.startAlarm(app);
        assertNotNull(start(launcher(), HOME));
        assertFalse(seen.contains(app.getString(R.string.auto_startup_application)));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(prefs.isUSBServiceAllowed());
        // The flag reads false after one start, so a later start doesn't repeat the turn-off.
        assertFalse(prefs.isOsMFirst());
        // getNextStoppedService is the oldest stop request Robolectric recorded since the last
        // call.
        assertEquals("com.draratro.filemgr.sysbususb.DiscoverUSBService",
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void nfcTagJoinsTheOwnersWifiWithThePassphraseAskedThenFindsTheDevice() throws Exception {
        // device() sets the field, so After stops this device.
        device();
        // discovery remembered the owner's device before, by the MAC address it reports
        PrefAccess.getInstance().setOwnerConnectHistory("00:11:22:33:44:55");
        // One scanned access point named PWS with WPA2-PSK, for the app to match against the name
        // on the tag.
        ScanResult ap = new ScanResult();
        ap.SSID = "PWS";
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(List.of(ap));
        // owner security on, guest network on, the MAC, the name's and the guest passphrase's lengths
        byte[] payload = {1, 1, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 3, 0, 'P', 'W', 'S'};
        // Wrapped as a single MIME record in EXTRA_NDEF_MESSAGES, the way Android delivers a tag
        // it has read.
        NdefMessage tag = new NdefMessage(NdefRecord.createMime("application/octet-stream", payload));
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(app, StartUpActivity.class)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {tag});

        // The passphrase is typed before BUTTON_POSITIVE is returned, so the click takes
        // "secret99".
        assertNotNull(start(intent, (d, title) -> {
            if (title.equals("Connect as")) {
                ((EditText) d.findViewById(R.id.inputPassPhraseText)).setText("secret99");
            }
            return BUTTON_POSITIVE;
        }));
        assertTrue(seen.contains("Connect as"));
        int id = shadowOf(wifi).getLastEnabledNetwork().first;
        // Both values are quoted because WifiConfiguration stores the SSID and the key in quotes.
        assertEquals("\"PWS\"", shadowOf(wifi).getWifiConfiguration(id).SSID);
        assertEquals("\"secret99\"", shadowOf(wifi).getWifiConfiguration(id).preSharedKey);
        assertTrue(PwsManager.getInstance().getConnectedPws().isOwner);
    }

    @Test
    public void noDeviceOffersRetryAndWifiSettingsThenSeveralGiveAChoice() throws Exception {
        // With the license already accepted, the first dialog is "No device found".
        PrefAccess.getInstance().setEulaAccepted(true);
        // seen gets each title before answer runs. The first dialog (size 1) gets positive and
        // retries; the second (size 2) gets neutral, which opens Wi-Fi settings.
        Intent settings = start(launcher(),
                (d, title) -> seen.size() == 1 ? BUTTON_POSITIVE : BUTTON_NEUTRAL);
        assertEquals("[No device found, No device found]", seen.toString());
        assertEquals("android.settings.WIFI_SETTINGS", settings.getAction());

        // With a neighbour added, the next search finds two devices, which the choice list counts.
        device().addNeighbour("PWS-2");
        // Returning from Wi-Fi settings delivers this result to the waiting activity, and drive
        // then goes on with the same start.
        shadowOf(start).receiveResult(settings, Activity.RESULT_OK, null);
        // A one-element array, because the lambda can't assign a local variable.
        int[] choices = {0};
        assertNotNull(drive((d, title) -> {
            if (title.equals("Choose a storage device")) {
                choices[0] = d.getListView().getAdapter().getCount();
                // Item 1 is the list's second entry, which the final assertion expects to be
                // PWS-2.
                shadowOf(d).clickOnItem(1);
            }
            return BUTTON_POSITIVE;
        }));
        assertEquals(2, choices[0]);
        assertEquals("PWS-2", PwsManager.getInstance().getConnectedPws().deviceName);
    }

    @Test
    public void aGuestSkipsTheSystemInfoAndReachesTheGuestHome() throws Exception {
        device().set("isOwnerAccessAllowed", "0");
        ActionBar bar = Phone.launch().getActionBar();
        assertEquals(FileBrowseActivity.TAB_GUEST, bar.getTabAt(0).getTag());
        assertFalse(PwsManager.getInstance().getConnectedPws().isOwner);
        // Owner access is refused, so the connection is a guest's and no system info is read.
        assertNull(PwsManager.getInstance().getConnectedPws().sysConfig);
    }

    @Test
    public void onlineFirmwareOfferedIsDownloadedCheckedAndSent() throws Exception {
        device().setInternet("Home");
        // null: once the firmware is sent, the start finishes with RESULT_APP_FINISH instead of
        // opening the home.
        assertNull(start(launcher(), HOME));
        assertTrue(seen.contains("Firmware update"));
        // The bytes the device received equal the stub file, so the download reached the device
        // unchanged.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/update/firmware-1.1.0.bin")),
                device.getFirmware());
        assertEquals(BaseActivity.RESULT_APP_FINISH, shadowOf(start).getResultCode());
    }

    @Test
    public void declinedFirmwareUpdateGoesOnToTheHome() throws Exception {
        device().setInternet("Home");
        device.set("FIRMVER", "1.0.1");
        assertNotNull(start(launcher(),
                (d, title) -> title.equals("Firmware update") ? BUTTON_NEGATIVE : BUTTON_POSITIVE));
        assertTrue(seen.contains("Firmware update"));
        // Declined, so the device received no firmware at all.
        assertNull(device.getFirmware());
    }

    @Test
    public void aDeviceAt100IsInitialisedWithTheBundledFirmwareUnasked() throws Exception {
        // At 1.0.0 the bundled asset is sent with no "Firmware update" question, and the start
        // ends.
        device().set("FIRMVER", "1.0.0");
        assertNull(start(launcher(), HOME));
        assertFalse(seen.contains("Firmware update"));
        assertArrayEquals(Files.readAllBytes(Path.of("src/main/assets/update/PWS-1-1.0.2.bin")),
                device.getFirmware());
    }

    @Test
    public void aDeviceWithAnUnsupportedApiSetIsRefused() throws Exception {
        // An apiSetId of 2 brings an error dialog right after the license, and the start ends.
        device().set("apiSetId", "2");
        assertNull(start(launcher(), HOME));
        assertEquals("[License agreement, Error]", seen.toString());
        assertEquals(app.getString(R.string.msg_fw_nosupport_apisetid),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theAndroidMNoticeAndTheOpenWifiWarningCanBeTurnedOff() throws Exception {
        device().set("OWNSEC", "0");
        BiFunction<AlertDialog, String, Integer> dontShowAgain = (d, title) -> {
            if (title.equals("Warning")) {
                ((CheckBox) d.findViewById(android.R.id.checkbox)).setChecked(true);
            }
            return BUTTON_POSITIVE;
        };
        assertNotNull(start(launcher(), dontShowAgain));
        // Both warnings had "don't show again" checked. The next start shows no dialog at all,
        // since the license is also accepted.
        assertEquals("[License agreement, Warning, Warning]", seen.toString());
        // Dropped so the second start discovers the device again instead of keeping the
        // connection.
        PwsManager.getInstance().disconnectPws();
        assertNotNull(start(launcher(), HOME));
        assertEquals("[]", seen.toString());
    }

    @Test
    public void backDuringDiscoveryGoesToTheFileBrowserDisconnected() throws Exception {
        PwsManager.Pws before = new PwsManager.Pws();
        before.hostname = "127.0.0.1";
        PwsManager.getInstance().connectedPws(before);
        PrefAccess.getInstance().setEulaAccepted(true);
        start = Robolectric.buildActivity(StartUpActivity.class, launcher()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(start.flowManager.getCurrentFlow() instanceof DiscoverFlow);
        // Back during discovery opens the file browser and drops the earlier connection.
        start.onBackPressed();
        assertEquals(FileBrowseActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertNull(PwsManager.getInstance().getConnectedPws());
        // the search's cancel reaches the start, which closes under the file browser
        await(start::isFinishing);
    }

    @Test
    public void theHomesMonitorWarnsOfALowBatteryAndSetsTheDevicesClock() throws Exception {
        device().set("BATTERY", "10");
        // Sets the device's clock far from now, and get() waits until it is set, so a clock near
        // now afterwards shows the app set it.
        new WebApiClient(app, PwsStandIn.HOST).setSystemDateTime(
                DateTool.parseDate("yyyyMMddHHmmss", "20010101000000")).get();
        Phone.launch();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getNotification(StatusBarManager.NOTIFICATION_ID_LOW_BATTERY) != null);
        long clock = DateTool.parseDate("yyyyMMddHHmmss", device.get("DATETIME")).getTime();
        // Within a minute of the phone's clock.
        assertTrue(Math.abs(clock - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void withoutATemporaryFolderTheStartExplainsAndEnds() throws Exception {
        File parent = new File(Environment.getExternalStorageDirectory(),
                app.getString(R.string.auto_dir_parent));
        // Reverse path order puts each child before its parent ("a/b" sorts after "a"), so every
        // folder is empty by the time it is deleted.
        Files.walk(parent.toPath()).map(Path::toFile).sorted((a, b) -> b.compareTo(a)).forEach(File::delete);
        // A plain file with the folder's name leaves no way to make the temporary folder there.
        assertTrue(parent.createNewFile());
        // setup runs again so TemporaryFileManager sees the blocked path before the start.
        TemporaryFileManager.getInstance().setup(app);
        try {
            start = Robolectric.buildActivity(StartUpActivity.class, launcher()).setup().get();
            start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            // Cleared by hand because drive doesn't clear seen.
            seen.clear();
            assertNull(drive(HOME));
            assertEquals(app.getString(R.string.wrn_sd_card_required),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            // Removes the file and sets up again, so the rest of the test and later tests get a
            // working temporary folder.
            parent.delete();
            TemporaryFileManager.getInstance().setup(app);
        }

        // One there that can't be listed holds nothing to clean up.
        File cache = TemporaryFileManager.getInstance().getTempDir();
        // delete() succeeds only on an empty folder. createNewFile then puts a plain file at the
        // same path.
        assertTrue(cache.delete() && cache.createNewFile());
        try {
            TemporaryFileManager.getInstance().setup(app);
            // listFiles returns null for a plain file. setup must cope with that and keep the same
            // path.
            assertEquals(cache, TemporaryFileManager.getInstance().getTempDir());
        } finally {
            cache.delete();
            // Restores a real temporary folder for the tests that follow.
            TemporaryFileManager.getInstance().setup(app);
        }
    }
}

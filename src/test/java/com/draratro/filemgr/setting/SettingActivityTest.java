package com.draratro.filemgr.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.startup.DiscoveringPWSService;
import com.draratro.filemgr.sysbususb.DiscoverUSBService;
import com.draratro.filemgr.webapi.PwsManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.Phone;
import standin.PwsStandIn;

/** Each settings job from the file browser's menu, with the device stand-in as owner or guest. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    PwsStandIn device;
    SettingActivity settings;

    @Before
    public void startDevice() throws Exception {
        device = new PwsStandIn(tmp.newFolder("sd"), tmp.newFolder("usb"), null,
                new File("stubs/data"));
        device.start();
    }

    @After
    public void stopDevice() throws Exception {
        endRebootWaits();
        PwsManager.getInstance().disconnectPws();
        device.stop();
    }

    @Test
    public void menuOffersTheOwnerAllAndTheGuestOther() throws Exception {
        open("1", R.id.action_settings);
        assertEquals("[setting_security, setting_internet_connection, setting_permission,"
                + " setting_power_management, setting_system, setting_other]", keys());
        tap("setting_other");
        assertEquals("[setting_display, setting_auto_exec, setting_pws, setting_dlna]", keys());
        open("0", R.id.action_settings);
        assertEquals("[setting_other]", keys());
        tap("setting_other");
        assertEquals("[setting_display, setting_auto_exec]", keys());
    }

    @Test
    public void aboutShowsVersionAndLicencesAndItsThirtiethTapTogglesTheServices() throws Exception {
        open("0", R.id.menu_about);
        assertEquals("1.0\n" + settings.getString(R.string.app_copyrights),
                pref("setting_app_version").getSummary());
        tap("setting_app_license");
        WebView licences = (WebView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.softwareLicenseWebView);
        assertTrue(shadowOf(licences).getLastLoadData().data.contains(
                "<br/>Apache HttpClient Mime 4.5.14 (httpmime) - Apache License, Version 2.0<br/>"));

        ShadowAlarmManager alarms = shadowOf(settings.getSystemService(AlarmManager.class));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < AboutAppFragment.CLICK_NUM; i++) {
            assertEquals(0, alarms.getScheduledAlarms().size());
            tap("setting_app_version");
        }
        assertTrue(PrefAccess.getInstance().isUSBServiceAllowed());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(DiscoveringPWSService.class.getName(),
                app.getNextStartedService().getComponent().getClassName());
        for (int i = 0; i < AboutAppFragment.CLICK_NUM; i++) {
            tap("setting_app_version");
        }
        assertFalse(PrefAccess.getInstance().isUSBServiceAllowed());
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(DiscoverUSBService.class.getName(),
                app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void systemInformationShowsFirmwareAndCopyrightAndUpdatesTheFirmware() throws Exception {
        open("1", R.id.action_settings);
        tap("setting_system");
        until(() -> "1.0.2".equals(pref("setting_system_software_version").getSummary()));
        tap("setting_pws_copyright");
        until(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog()
                .findViewById(R.id.softwareLicenseWebView) != null);
        WebView copyright = (WebView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.softwareLicenseWebView);
        assertTrue(shadowOf(copyright).getLastLoadData().data.startsWith(
                "<html><body>PWS stand-in<br/>This stand-in"));

        tap("setting_system_software_update");
        press(saying(R.string.msg_confirm_fwupdate), DialogInterface.BUTTON_POSITIVE);
        press(saying(R.string.msg_start_fwupdate), DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/update/firmware-1.1.0.bin")),
                device.getFirmware());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void deviceSettingsSwitchNfcResetAndRenameThenWaitForTheRestart() throws Exception {
        open("1", R.id.action_settings);
        tap("setting_other", "setting_pws");
        until(() -> "PWS".equals(pref("setting_system_device_name").getSummary()));
        assertTrue(((SwitchPreference) pref("setting_switch_nfc")).isChecked());
        tap("setting_switch_nfc");
        until(() -> "0".equals(device.get("NFCON")));

        device.set("DEVNAME", "Old");
        tap("setting_reset_factory_default");
        press(saying(R.string.conf_reset), DialogInterface.BUTTON_POSITIVE);
        until(() -> "2".equals(device.getLastSysCtrl()));
        assertEquals("PWS", device.get("DEVNAME"));

        rename("-PWS");
        press(saying(R.string.err_rename_item_failed), DialogInterface.BUTTON_POSITIVE);
        rename("Den-1");
        until(() -> "Den-1".equals(pref("setting_system_device_name").getSummary()));
        assertEquals("Den-1", device.get("DEVNAME"));
        AlertDialog restarting = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.restarting_pws),
                ((TextView) restarting.findViewById(android.R.id.text1)).getText().toString());
        long start = System.currentTimeMillis();
        press(saying(R.string.notice_need_to_relaunch_application), DialogInterface.BUTTON_POSITIVE);
        assertTrue(System.currentTimeMillis() - start > 25000);
        assertFalse(restarting.isShowing());
    }

    void rename(String name) {
        tap("setting_system_device_name");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = (EditText) dialog.findViewById(R.id.deviceNameInputText);
        text.setText(name);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Home with the device connected as owner ("1") or guest ("0"), then the menu entry. */
    void open(String owner, int menuItem) throws Exception {
        PwsManager.getInstance().disconnectPws();
        device.set("isOwnerAccessAllowed", owner);
        FileBrowseActivity home = Phone.launch();
        shadowOf(home).clickMenuItem(menuItem);
        settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
    }

    PreferenceFragment screen() {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    Preference pref(String key) {
        return screen().findPreference(key);
    }

    String keys() {
        List<String> keys = new ArrayList<>();
        PreferenceGroup group = screen().getPreferenceScreen();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            keys.add(group.getPreference(i).getKey());
        }
        return keys.toString();
    }

    /** Taps the rows, as the screen's list does. */
    void tap(String... keys) {
        for (String key : keys) {
            pref(key).performClick(screen().getPreferenceScreen());
            settings.getFragmentManager().executePendingTransactions();
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while the app's tasks work, until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    /** The dialog on top once it shows the message. */
    AlertDialog saying(int message) throws InterruptedException {
        String text = settings.getString(message);
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing()
                    && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * A change the device takes makes RebootWaitTask wait R.string.pws_reboot_wait_time seconds
     * of real sleeps; all but one test end that wait by interrupting it, as a cancel would.
     */
    static void endRebootWaits() throws InterruptedException {
        List<Thread> waits = new ArrayList<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals(RebootWaitTask.class.getName())) {
                    waits.add(thread);
                }
            }
        });
        for (Thread t : waits) {
            t.interrupt();
            t.join(5000);
        }
        idle();
    }
}

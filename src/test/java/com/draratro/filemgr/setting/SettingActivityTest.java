/*
 * Opens SettingActivity from the file browser's menu against a running PwsStandIn and drives each
 * settings screen as a user would. It checks both the preference rows shown and the values the
 * device holds afterwards. A fresh device on temporary sd and usb folders starts before each test
 * and stops after it, once any RebootWaitTask threads have been interrupted. open sets the shared
 * screen and settings fields that every helper reads, so it comes first in each test. Work on the
 * app's own threads is awaited with until, which idles the main looper in a loop; dialogs are read
 * as ShadowDialog's latest one, so the helpers act on whichever dialog is on top.
 */
package com.draratro.filemgr.setting;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.database.CoreDbHelper.FileExtensionTable.ExtensionDbInfo;
import com.draratro.filemgr.database.ExtensionDbClient;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.startup.DiscoveringPWSService;
import com.draratro.filemgr.sysbususb.DiscoverUSBService;
import com.draratro.filemgr.util.SpinnerItem;
import com.draratro.filemgr.webapi.PwsManager;
import com.draratro.filemgr.webapi.WebApiClient;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.Phone;
import standin.PwsStandIn;

/** Each settings job from the file browser's menu, with the device stand-in as owner or guest. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Root for the device's sd and usb folders; the guest-folder test checks a new folder under
     * usb.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Made anew for each test, so values one test writes with device.set don't reach the next.
     */
    PwsStandIn device;
    /**
     * Kept so a test can recreate the activity the way a screen rotation does.
     */
    ActivityController<SettingActivity> screen;
    /**
     * The current activity; it must be reassigned after screen.recreate.
     */
    SettingActivity settings;

    @Before
    public void startDevice() throws Exception {
        // The fourth argument points at stubs/data, which holds the firmware file the update test
        // compares against.
        device = new PwsStandIn(tmp.newFolder("sd"), tmp.newFolder("usb"), null,
                new File("stubs/data"));
        device.start();
    }

    @After
    public void stopDevice() throws Exception {
        // Interrupts any reboot wait before disconnecting, so a sleeping RebootWaitTask doesn't
        // outlive the test and report into the next one.
        endRebootWaits();
        PwsManager.getInstance().disconnectPws();
        device.stop();
    }

    @Test
    public void menuOffersTheOwnerEverythingAndTheGuestOther() throws Exception {
        // With owner access ("1") the top list has six groups; with guest access ("0") it has only
        // the other group, with two of its four rows.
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
    public void aboutShowsVersionAndLicencesAndTheThirtiethTapTogglesServices() throws Exception {
        open("0", R.id.menu_about);
        assertEquals("1.0.0\n" + settings.getString(R.string.app_copyrights),
                summary("setting_app_version"));
        tap("setting_app_license");
        assertTrue(html().contains("<br/>Apache HttpClient Mime 4.5.14 (httpmime) - Apache License,"
                + " Version 2.0<br/>"));
        // The shadows record scheduled alarms and started or stopped services, and the test reads
        // those records instead of the system's.
        ShadowAlarmManager alarms = shadowOf(settings.getSystemService(AlarmManager.class));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // No alarm may exist before the CLICK_NUM-th tap; this is checked before every tap.
        for (int i = 0; i < AboutAppFragment.CLICK_NUM; i++) {
            assertEquals(0, alarms.getScheduledAlarms().size());
            tap("setting_app_version");
        }
        // After CLICK_NUM taps the USB service is allowed, one alarm is set and
        // DiscoveringPWSService has been started.
        assertTrue(PrefAccess.getInstance().isUSBServiceAllowed());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(DiscoveringPWSService.class.getName(),
                app.getNextStartedService().getComponent().getClassName());
        // Another CLICK_NUM taps turn it back off: no alarm, and DiscoverUSBService stopped.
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
        // The firmware version arrives from the device in the background, so the test waits for
        // the summary to change.
        until(() -> summary("setting_system_software_version").equals("1.0.2"));
        tap("setting_pws_copyright");
        until(() -> ShadowDialog.getLatestDialog().isShowing()
                && view(R.id.softwareLicenseWebView) != null);
        assertTrue(html().startsWith("<html><body>PWS stand-in<br/>This stand-in"));
        tap("setting_system_software_update");
        // Two dialogs in turn: the confirmation, then the notice that the update has started.
        ok(R.string.msg_confirm_fwupdate);
        ok(R.string.msg_start_fwupdate);
        // The device ends up with exactly the bytes of the firmware file, so the whole file was
        // sent unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/update/firmware-1.1.0.bin")),
                device.getFirmware());
        // The activity finishes itself once the update starts.
        assertTrue(settings.isFinishing());
    }

    /** The one test that lets RebootWaitTask's wait run to its end. */
    @Test
    public void deviceSettingsSwitchNfcResetAndRenameThenWaitForTheRestart() throws Exception {
        open("1", R.id.action_settings);
        // tap takes keys in order, opening the other group and then its pws screen inside it.
        tap("setting_other", "setting_pws");
        until(() -> summary("setting_system_device_name").equals("PWS"));
        // NFC starts on, so one tap turns it off and the device's NFCON becomes 0.
        assertTrue(((SwitchPreference) pref("setting_switch_nfc")).isChecked());
        tap("setting_switch_nfc");
        until(() -> "0".equals(device.get("NFCON")));
        // The device's name is changed first, so the reset can be seen bringing back the default
        // PWS.
        device.set("DEVNAME", "Old");
        tap("setting_reset_factory_default");
        ok(R.string.conf_reset);
        // Waits for the device to record the reset's system control call before the name is read
        // back.
        until(() -> "2".equals(device.getLastSysCtrl()));
        assertEquals("PWS", device.get("DEVNAME"));

        tap("setting_system_device_name");
        // A name that starts with a hyphen is refused with the rename error, and the device keeps
        // its name.
        enter(R.id.deviceNameInputText, "-PWS");
        ok(R.string.err_rename_item_failed);
        tap("setting_system_device_name");
        enter(R.id.deviceNameInputText, "Den-1");
        // Den-1 is accepted: both the summary and the device change.
        until(() -> summary("setting_system_device_name").equals("Den-1"));
        assertEquals("Den-1", device.get("DEVNAME"));
        // The restart progress dialog, kept to check that it has closed once the wait is over.
        Dialog restarting = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.restarting_pws),
                ((TextView) view(android.R.id.text1)).getText().toString());
        // This test lets the wait run, so the relaunch notice only comes after more than 25
        // seconds of real time.
        long start = System.currentTimeMillis();
        ok(R.string.notice_need_to_relaunch_application);
        assertTrue(System.currentTimeMillis() - start > 25000);
        assertFalse(restarting.isShowing());
    }

    @Test
    public void securitySetsTheOwnerEncryptionAndPasswordAndTheAddress() throws Exception {
        open("1", R.id.action_settings);
        tap("setting_security");
        // Looked up before the wait because the row exists from the start; only its summary fills
        // in after the device answers.
        ListPreference encryption = (ListPreference) pref("setting_owner_encryption_type");
        until(() -> summary("setting_owner_network_address").equals("192.168.10.0"));
        assertEquals(settings.getString(R.string.security_wpa2), encryption.getSummary());
        // Entry 0 is non-secure and asks for no password; the device's OWNSEC becomes 0.
        choose(encryption, 0);
        until(() -> summary("setting_owner_encryption_type")
                .equals(settings.getString(R.string.security_nonsecure)));
        assertEquals("0", device.get("OWNSEC"));
        choose(encryption, 1);
        // Seven characters are too few: the owner password error shows and the list stays at 0.
        enter(R.id.passwordInputText, "seven77");
        ok(R.string.err_password_owner);
        assertEquals("0", encryption.getValue());
        choose(encryption, 1);
        // Eight characters pass, so the device gets OWNSEC 1 and the password.
        enter(R.id.passwordInputText, "eight888");
        until(() -> summary("setting_owner_encryption_type")
                .equals(settings.getString(R.string.security_wpa2)));
        assertEquals("1 eight888", device.get("OWNSEC") + " " + device.get("OWNPASS"));

        tap("setting_owner_network_address");
        NumberPicker picker = (NumberPicker) view(R.id.networkAddressPicker);
        // The picker holds the third octet: 10, from 192.168.10.0.
        assertEquals(10, picker.getValue());
        picker.setValue(30);
        ok();
        until(() -> summary("setting_owner_network_address").equals("192.168.30.0"));
        // The device stores the host address ending in .1, while the summary shows the network
        // address ending in .0.
        assertEquals("192.168.30.1", device.get("OWNADR"));
    }

    @Test
    public void guestAccessAsksForAFolderFirstAndSetsEncryptionAddressAndFolder() throws Exception {
        open("1", R.id.action_settings);
        tap("setting_permission");
        Preference folder = pref("setting_guest_directory");
        until(() -> summary("setting_guest_network_address").equals("192.168.20.0"));
        // The guest folder row is disabled while guest access is off.
        assertFalse(folder.isEnabled());
        // Guest access is turned on and off by the Switch in the action bar, not by a row.
        Switch access = (Switch) settings.getActionBar().getCustomView();
        access.performClick();
        // Turning guest access on asks for a folder first; OK with no folder gives the must-select
        // error.
        pickGuestFolder(1, null);
        ok(R.string.err_must_select_guest_folder);
        // Storage 1 with /Music is accepted, and the device's GSTON, GSTSTOR and GSTFLD become 1,
        // 1 and /Music.
        pickGuestFolder(1, "/Music");
        until(folder::isEnabled);
        assertEquals("1 1 /Music",
                device.get("GSTON") + " " + device.get("GSTSTOR") + " " + device.get("GSTFLD"));
        tap("setting_guest_directory");
        // The folder dialog, its picker and the picker's new folder dialog come back with a
        // rotated screen; the new folder is made, and the folder dialog answers that screen.
        dialog("DIALOG_TAG_EDIT_GUEST_FOLDER").findViewById(R.id.folder_button).performClick();
        dialog("DIALOG_TAG_PICKDIR").findViewById(R.id.button_createfolder).performClick();
        // Waits for the new-folder dialog to be showing before the activity is recreated.
        dialog("cfDialog");
        // recreate rebuilds the activity as a rotation would. settings must point at the new one,
        // and the dialog fragments are found again under the same tags.
        settings = screen.recreate().get();
        AlertDialog create = dialog("cfDialog");
        ((EditText) create.findViewById(R.id.edit_folder_name)).setText("Shared");
        create.getButton(BUTTON_POSITIVE).performClick();
        // Shared appears under the usb folder, the storage the guest folder was picked on above.
        until(() -> new File(tmp.getRoot(), "usb/Shared").isDirectory());
        dialog("DIALOG_TAG_PICKDIR").getButton(BUTTON_NEGATIVE).performClick();
        // Cancelling the picker returns to the folder dialog, where storage 0 and /DCIM are chosen
        // instead.
        pickGuestFolder(0, "/DCIM");
        until(() -> "/DCIM".equals(device.get("GSTFLD")));
        assertEquals("0", device.get("GSTSTOR"));

        ListPreference encryption = (ListPreference) pref("setting_guest_encryption_type");
        choose(encryption, 0);
        // Each guest change ends with the relaunch notice, which must be dismissed before the
        // device value is read.
        ok(R.string.notice_need_to_relaunch_application);
        assertEquals(settings.getString(R.string.security_nonsecure), encryption.getSummary());
        assertEquals("0", device.get("GSTSEC"));
        choose(encryption, 1);
        enter(R.id.passwordInputText, "seven77");
        // The same seven-character rule as the owner's, with the guest password error.
        ok(R.string.err_password_guest);
        choose(encryption, 1);
        enter(R.id.passwordInputText, "guest888");
        ok(R.string.notice_need_to_relaunch_application);
        assertEquals("1 guest888", device.get("GSTSEC") + " " + device.get("GSTPASS"));

        tap("setting_guest_network_address");
        ((NumberPicker) view(R.id.networkAddressPicker)).setValue(40);
        // Two OKs: the picker's own, then the relaunch notice.
        ok();
        ok(R.string.notice_need_to_relaunch_application);
        assertEquals("192.168.40.0", summary("setting_guest_network_address"));
        // As for the owner, the device keeps the .1 address and the summary shows .0.
        assertEquals("192.168.40.1", device.get("GSTADR"));
        ((Switch) settings.getActionBar().getCustomView()).performClick();
        // Turning the switch off disables the folder row again and sets GSTON to 0.
        until(() -> !pref("setting_guest_directory").isEnabled());
        assertEquals("0", device.get("GSTON"));
    }

    @Test
    public void internetConnectionTurnsOnAndAddsEditsAndDeletesNetworks() throws Exception {
        // Two access points the device reports in its scan, with signals 40 and 70.
        device.addAccessPoint("Home", "00:00:00:00:00:01", "WPA2PSK", 40);
        device.addAccessPoint("Cafe", "00:00:00:00:00:02", "NONE", 70);
        open("1", R.id.action_settings);
        tap("setting_internet_connection");
        Preference contents = pref("setting_check_contents_access");
        // Two rows: the contents-access row and the access point group that points reads.
        until(() -> screen().getPreferenceScreen().getPreferenceCount() == 2);
        assertFalse(contents.isEnabled());
        Switch internet = (Switch) settings.getActionBar().getCustomView();
        internet.performClick();
        until(contents::isEnabled);
        // Turning the internet on starts a reboot wait, and restarted ends it before the next
        // change.
        restarted();
        assertEquals("1", device.get("WISPON"));
        // Cafe comes before Home by its stronger signal; the open network has no summary, which
        // shows as null.
        assertEquals("[Cafe null, Home Secured with WPA2PSK]", points());

        // Tapping an open network saves it without a password dialog.
        tap("00:00:00:00:00:02");
        until(() -> points().startsWith("[Cafe Saved,"));
        restarted();
        tap("00:00:00:00:00:01");
        enter(R.id.passwordInputText, "home");
        // A four-character password is refused with the owner password error.
        ok(R.string.err_password_owner);
        tap("00:00:00:00:00:01");
        enter(R.id.passwordInputText, "homepass");
        until(() -> points().endsWith("Home Saved, Secured with WPA2PSK]"));
        restarted();
        device.setInternet("Home");
        settings.findViewById(R.id.refreshButton).performClick();
        // Once the device reports Home as its connection, the refresh lists it first as Connected.
        until(() -> points().equals("[Home Connected, Cafe Saved]"));

        tap("00:00:00:00:00:01");
        ((Spinner) view(R.id.ipAssignmentSpinner)).setSelection(1);
        ((Spinner) view(R.id.dnsServiceSpinner)).setSelection(1);
        // The saved entry checked below holds these addresses, so the spinners' second entries
        // must turn on manual IP and DNS.
        typed(R.id.ipAddressText, "192.168.1.50");
        typed(R.id.netmaskAddressText, "255.255.255.0");
        typed(R.id.defaultGatewayText, "192.168.1.1");
        typed(R.id.primaryDnsText, "8.8.8.8");
        typed(R.id.secondaryDnsText, "8.8.4.4");
        enter(R.id.passwordText, "homepass");
        // The device keeps each saved network as one bar-separated line, which here carries the
        // typed addresses.
        until(() -> device.getWisps().contains(
                "1|WPA2PSK|192.168.1.50|255.255.255.0|192.168.1.1|1|8.8.8.8|8.8.4.4|486F6D65"));
        restarted();
        tap("00:00:00:00:00:01");
        // Reopening Home shows the saved static address.
        assertEquals("192.168.1.50", ((EditText) view(R.id.ipAddressText)).getText().toString());
        press(BUTTON_NEGATIVE);
        tap("00:00:00:00:00:02");
        // The neutral button deletes the saved Cafe, leaving one saved network.
        press(BUTTON_NEUTRAL);
        until(() -> device.getWisps().size() == 1);
        restarted();
        tap("setting_check_contents_access");
        // The contents-access row sets the device's WISPSRV to 1.
        until(() -> "1".equals(device.get("WISPSRV")));
        internet.performClick();
        until(() -> !contents.isEnabled());
        // Turning the internet off disables that row again and sets WISPON to 0.
        assertEquals("0", device.get("WISPON"));
    }

    @Test
    public void fileSharingSwitchesDlnaAndUpdatesAndRebuildsItsDatabase() throws Exception {
        open("1", R.id.action_settings);
        tap("setting_other", "setting_dlna");
        Switch dlna = (Switch) settings.getActionBar().getCustomView();
        // DLNA is already on on the device, so the test waits for the switch to show it checked.
        until(dlna::isChecked);
        choose((ListPreference) pref("setting_update_dlna_db"), 1);
        ok(R.string.conf_dlna_update);
        ok(R.string.msg_dlna_update_started);
        // The index of the chosen entry appears after the colon of the recorded system control
        // call: 1 here, 0 for the rebuild below.
        assertEquals("4:1", device.getLastSysCtrl());
        choose((ListPreference) pref("setting_rebuild_dlna_db"), 0);
        ok(R.string.conf_dlna_rebuild);
        ok(R.string.msg_dlna_rebuild_started);
        assertEquals("5:0", device.getLastSysCtrl());
        dlna.performClick();
        // Turning DLNA off disables the database rows and sets DLNAON to 0.
        until(() -> !pref("setting_update_dlna_db").isEnabled());
        assertEquals("0", device.get("DLNAON"));
    }

    @Test
    public void displaySwitchesThumbnailsAndEditsAnExtensionForTheFileBrowser() throws Exception {
        open("0", R.id.action_settings);
        tap("setting_other", "setting_display");
        // Thumbnails start on; this row writes the app's own preference and makes no device call.
        assertTrue(PrefAccess.getInstance().isThumbnailEnabled());
        tap("setting_switch_thumbnail");
        assertFalse(PrefAccess.getInstance().isThumbnailEnabled());

        tap("setting_file_extension");
        // Extension rows are keyed by the extension's database id, found by looking up a.jpg.
        String jpg = Integer.toString(ExtensionDbClient.getInstance().getExtDbInfo("a.jpg").id);
        assertEquals("jpg", pref(jpg).getTitle());
        tap(jpg);
        ((Spinner) view(R.id.fileTypeSpinner)).setSelection(3);
        // Idles so the file type spinner's listener refills the app spinner for the new type.
        idle();
        Spinner app = (Spinner) view(R.id.executeAppSpinner);
        // The app itself is the first app offered; selection 1 below is the entry for no app.
        assertEquals(settings.getString(R.string.app_name),
                ((SpinnerItem) app.getSelectedItem()).itemName);
        app.setSelection(1);
        ok();
        ExtensionDbInfo opened = ExtensionDbClient.getInstance().getExtDbInfo("a.jpg");
        // File type entry 3 stores image/png for jpg, and with no app chosen the package is null.
        assertEquals("image/png", opened.mimeType);
        assertNull(opened.execPkg);
        assertEquals("Type: PNG image\nOpens with: " + settings.getString(R.string.no_app_selected),
                summary(jpg));
    }

    @Test
    public void powerShowsTheBatteryAndCharging() throws Exception {
        device.set("BATTERY", "65");
        device.set("ACPOWER", "1");
        open("1", R.id.action_settings);
        tap("setting_power_management");
        // Device values 65 and 1 for BATTERY and ACPOWER read back as the percentage, with
        // charging.
        until(() -> summary("setting_battery_left").equals("Battery 65% (charging)"));
    }

    @Test
    public void autoStartSwitchSetsAndCancelsTheUsbServicesAlarm() throws Exception {
        open("0", R.id.action_settings);
        tap("setting_other");
        ShadowAlarmManager alarms = shadowOf(settings.getSystemService(AlarmManager.class));
        // Starts off: one tap allows the USB service and sets one alarm, and a second tap cancels
        // the alarm and stops DiscoverUSBService.
        assertFalse(((SwitchPreference) pref("setting_auto_exec")).isChecked());
        tap("setting_auto_exec");
        assertTrue(PrefAccess.getInstance().isUSBServiceAllowed());
        assertEquals(1, alarms.getScheduledAlarms().size());
        tap("setting_auto_exec");
        assertFalse(PrefAccess.getInstance().isUSBServiceAllowed());
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(DiscoverUSBService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()
                        .getComponent().getClassName());
    }

    @Test
    public void namesAndPasswordsOutsideTheirRulesAreRefusedOrCut() throws Exception {
        device.set("GSTON", "1");
        open("1", R.id.action_settings);
        tap("setting_other", "setting_pws");
        until(() -> summary("setting_system_device_name").equals("PWS"));
        tap("setting_system_device_name");
        // An empty name gets the character error; a trailing hyphen gets the rename error.
        enter(R.id.deviceNameInputText, "");
        ok(R.string.err_pws_name_chars);
        tap("setting_system_device_name");
        enter(R.id.deviceNameInputText, "PWS-");
        ok(R.string.err_rename_item_failed);
        tap("setting_system_device_name");
        // The field's filters drop a text with a space entirely and cut a longer one to 15
        // characters.
        assertEquals("", typed(R.id.deviceNameInputText, "a b"));
        assertEquals("ABCDEFGHIJKLMNO", typed(R.id.deviceNameInputText, "ABCDEFGHIJKLMNOPQ"));
        press(BUTTON_NEGATIVE);
        // Cancel leaves the device's name as it was.
        assertEquals("PWS", device.get("DEVNAME"));

        // Two back steps pop the pws screen and the other group, back to the top list.
        back();
        back();
        tap("setting_security");
        until(() -> !summary("setting_owner_network_address").equals("null"));
        choose((ListPreference) pref("setting_owner_encryption_type"), 1);
        // The owner password field drops the non-ASCII character and keeps at most 63 characters;
        // the guest field below keeps 16.
        assertEquals("", typed(R.id.passwordInputText, "\u00e4"));
        assertEquals(63, typed(R.id.passwordInputText, "p".repeat(70)).length());
        enter(R.id.passwordInputText, "");
        ok(R.string.err_password_empty);
        back();
        tap("setting_permission");
        until(() -> !summary("setting_guest_network_address").equals("null"));
        choose((ListPreference) pref("setting_guest_encryption_type"), 1);
        assertEquals(16, typed(R.id.passwordInputText, "p".repeat(20)).length());
        // No password was ever sent, so both device fields stay empty.
        assertEquals("", device.get("OWNPASS") + device.get("GSTPASS"));
    }

    @Test
    public void wispAndScanEntriesKeepEmptyFieldsAndDecodeHexSsids() throws Exception {
        // The SSID holds an accented letter and a bar, to check that the device's bar-separated
        // entries keep it whole.
        device.addAccessPoint("Caf\u00e9|5G", "00:00:00:00:00:09", "WPA2PSK", 63);
        open("1", R.id.action_settings);
        WebApiClient client = PwsManager.getInstance().getWebClient();
        FPSettings.WispInfo wisp = wisp("Caf\u00e9|5G", "WPA2PSK");
        wisp.password = "cafepass";
        wisp.dnsManual = true;
        wisp.dnsAddress1 = "1.1.1.1";
        wisp.dnsAddress2 = "";
        // Calls the web client directly, waiting on each future with get.
        client.addWispInfo(wisp).get();
        FPSettings.WispInfo[] saved = client.getWispInfo().get();
        assertEquals(1, saved.length);
        // With ipStatic false the address is empty, and the empty second DNS is kept as a field
        // rather than dropped, so the line ends in a space.
        assertEquals("Caf\u00e9|5G WPA2PSK false  true 1.1.1.1 ", saved[0].ssid + " "
                + saved[0].security + " " + saved[0].ipStatic + " " + saved[0].ipAddress + " "
                + saved[0].dnsManual + " " + saved[0].dnsAddress1 + " " + saved[0].dnsAddress2);
        FPSettings.WifiSurveyInfo[] scan = client.getWifiSurveyInfo().get();
        assertEquals(1, scan.length);
        // The scan entry keeps the same SSID whole, with its BSSID, security, signal and channel.
        assertEquals("Caf\u00e9|5G 00:00:00:00:00:09 WPA2PSK 63 6", scan[0].ssid + " "
                + scan[0].bssid + " " + scan[0].security + " " + scan[0].signal + " "
                + scan[0].channel);
    }

    @Test
    public void accessPointsListConnectedFirstThenBySignalThenSavedOutOfRange() throws Exception {
        device.set("WISPON", "1");
        device.addAccessPoint("A", "00:00:00:00:00:01", "NONE", 20);
        device.addAccessPoint("B", "00:00:00:00:00:02", "WPA2PSK", 90);
        device.addAccessPoint("C", "00:00:00:00:00:03", "NONE", 55);
        device.addAccessPoint("D", "00:00:00:00:00:04", "WPA2PSK", 70);
        open("1", R.id.action_settings);
        // C becomes the connection after the browser has opened.
        device.setInternet("C");
        PwsManager.getInstance().getWebClient().addWispInfo(wisp("C", "NONE")).get();
        // Gone is saved but absent from the scan.
        PwsManager.getInstance().getWebClient().addWispInfo(wisp("Gone", "NONE")).get();
        tap("setting_internet_connection");
        until(() -> screen().getPreferenceScreen().getPreferenceCount() == 2);
        // The connected network comes first, then the rest by signal (90, 70, 20), then saved
        // networks out of range last.
        assertEquals("[C Connected, B Secured with WPA2PSK, D Secured with WPA2PSK, A null,"
                + " Gone Saved]", points());
    }

    /** Home with the device connected as owner ("1") or guest ("0"), then the menu entry. */
    void open(String owner, int menuItem) throws Exception {
        // Disconnecting first makes the launch connect again with the owner flag just set on the
        // device.
        PwsManager.getInstance().disconnectPws();
        device.set("isOwnerAccessAllowed", owner);
        FileBrowseActivity home = Phone.launch();
        shadowOf(home).clickMenuItem(menuItem);
        // The settings activity is built from the intent the menu click started, then taken
        // through its lifecycle by setup.
        screen = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        settings = screen.get();
    }

    PreferenceFragment screen() {
        // The preference fragment in the content area, which every row lookup goes through.
        return (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    Preference pref(String key) {
        return screen().findPreference(key);
    }

    String summary(String key) {
        // String.valueOf turns a missing summary into "null", which some waits compare against.
        return String.valueOf(pref(key).getSummary());
    }

    String keys() {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < screen().getPreferenceScreen().getPreferenceCount(); i++) {
            keys.add(screen().getPreferenceScreen().getPreference(i).getKey());
        }
        return keys.toString();
    }

    /** The access point rows: SSID and summary. */
    String points() {
        List<String> rows = new ArrayList<>();
        // The second row of the screen is taken as the access point group.
        PreferenceGroup group = (PreferenceGroup) screen().getPreferenceScreen().getPreference(1);
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            rows.add(group.getPreference(i).getTitle() + " " + group.getPreference(i).getSummary());
        }
        return rows.toString();
    }

    static FPSettings.WispInfo wisp(String ssid, String security) {
        FPSettings.WispInfo wisp = new FPSettings.WispInfo();
        wisp.ssid = ssid;
        wisp.security = security;
        return wisp;
    }

    /** Taps the rows, as the screen's list does. */
    void tap(String... keys) {
        for (String key : keys) {
            // executePendingTransactions makes a sub screen's fragment current before the next key
            // is looked up in it.
            pref(key).performClick(screen().getPreferenceScreen());
            settings.getFragmentManager().executePendingTransactions();
            idle();
        }
    }

    /** The back key, as Activity.onBackPressed takes it (Robolectric's shadow only finishes). */
    void back() {
        settings.getFragmentManager().popBackStackImmediate();
    }

    /**
     * Picks the list's entry from its dialog. The list closes its dialog through a post to the
     * dialog's window, which Robolectric leaves waiting: the test closes it as that post would.
     */
    void choose(ListPreference list, int index) {
        list.performClick(screen().getPreferenceScreen());
        shadowOf((AlertDialog) list.getDialog()).clickOnItem(index);
        list.getDialog().dismiss();
        idle();
    }

    /** The dialog of the dialog fragment shown under tag. */
    AlertDialog dialog(String tag) {
        idle();
        // idle comes first, so a fragment shown by a post is already in the manager.
        return (AlertDialog) ((DialogFragment) settings.getFragmentManager().findFragmentByTag(tag))
                .getDialog();
    }

    /** Chooses the guest folder dialog's storage, the folder as the picker answers, then OK. */
    void pickGuestFolder(int storage, String path) {
        idle();
        GuestFolderEditFragment edit = (GuestFolderEditFragment) settings.getFragmentManager()
                .findFragmentByTag("DIALOG_TAG_EDIT_GUEST_FOLDER");
        AlertDialog dialog = (AlertDialog) edit.getDialog();
        ((Spinner) dialog.findViewById(R.id.device_spinner)).setSelection(storage);
        idle();
        // select gets the path as the picker would answer; null leaves no folder chosen.
        edit.select(path);
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while the app's tasks work, until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Forty seconds leaves room for the 25-second reboot wait.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            // Sleeps so the app's worker threads get time between idles.
            Thread.sleep(10);
        }
    }

    static View view(int id) {
        // Always the latest dialog, so the id must belong to the dialog on top.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static String html() {
        // The data last loaded into the licence web view.
        return shadowOf((WebView) view(R.id.softwareLicenseWebView)).getLastLoadData().data;
    }

    /** Types into the dialog on top, through its field's filters, and reads what stays. */
    static String typed(int field, String text) {
        ((EditText) view(field)).setText(text);
        // Reads the field back after setText, so any cut made by its input filters shows.
        return ((EditText) view(field)).getText().toString();
    }

    /** Types into the dialog on top and presses its OK. */
    static void enter(int field, String text) {
        typed(field, text);
        ok();
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static void ok() {
        press(BUTTON_POSITIVE);
    }

    /** Waits for the dialog saying the message on top, and presses its OK. */
    void ok(int message) throws InterruptedException {
        String text = settings.getString(message);
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Matches only a showing AlertDialog with exactly this message, so an older or hidden
            // dialog doesn't count.
            return d instanceof AlertDialog && d.isShowing()
                    && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        });
        ok();
    }

    /**
     * Ends the reboot wait that the change the device just took started, before its notice could
     * come in the middle of the next steps.
     */
    static void restarted() throws InterruptedException {
        // Waits until a wait thread exists, since the change starts it only after the device
        // answers.
        until(() -> !rebootWaits().isEmpty());
        endRebootWaits();
    }

    /**
     * A change the device takes makes RebootWaitTask wait R.string.pws_reboot_wait_time seconds
     * of real sleeps; all but one test end that wait by interrupting it, as a cancel would.
     */
    static void endRebootWaits() throws InterruptedException {
        for (Thread t : rebootWaits()) {
            // The interrupt ends the task's sleep early; join then waits up to five seconds for
            // the thread to finish.
            t.interrupt();
            t.join(5000);
        }
        // Idles so that whatever the ended task posts to the main thread runs now.
        idle();
    }

    static List<Thread> rebootWaits() {
        List<Thread> waits = new ArrayList<>();
        // Finds the threads by a RebootWaitTask frame anywhere in their stacks, since the test
        // holds no other handle on them.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals(RebootWaitTask.class.getName())) {
                    waits.add(thread);
                }
            }
        });
        return waits;
    }
}

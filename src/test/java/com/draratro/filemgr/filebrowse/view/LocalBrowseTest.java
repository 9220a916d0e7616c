package com.draratro.filemgr.filebrowse.view;

import static com.draratro.filemgr.filebrowse.view.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.draratro.filemgr.StatusBarManager;
import com.draratro.filemgr.filebrowse.CopyService;
import com.draratro.filemgr.help.HelpActivity;
import org.robolectric.Robolectric;
import standin.PwsStandIn;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.ExternalStorageSpinnerItem;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.filebrowse.FileSort;
import com.draratro.filemgr.player.PlayerShareDataAccess;
import com.draratro.filemgr.player.movie.MoviePlayerActivity;
import com.draratro.filemgr.player.music.MusicPlayerActivity;
import com.draratro.filemgr.player.photo.PhotoViewerActivity;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.util.SpinnerItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowStatFs;

import standin.PhoneStorage;

/** The file browser's jobs on the phone's own storage. */
@RunWith(RobolectricTestRunner.class)
public class LocalBrowseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File phone;
    FileBrowseActivity a;

    @Before
    public void phone() throws Exception {
        // a spinner's pick is seen once, when the spinner lays out, as on a phone
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        PhoneStorage.install();
        phone = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(phone, 1000, 500, 500);
        String[] names = {"notes.txt", "report.pdf", "archive.zip", "DCIM/a.jpg", "DCIM/b.png",
                "Movies/m.mp4", "Music/s.mp3", ".hidden/x.txt"};
        for (int i = 0; i < names.length; i++) {
            write(names[i], names[i]).setLastModified(1500000000000L + i * 3000000000L);
        }
        new File(phone, "DCIM/Sub").mkdirs();
    }

    @After
    public void end() throws Exception {
        settle();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    File write(String name, String text) throws Exception {
        File f = new File(phone, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    void back() {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    BrowseFragment folder(String name) throws Exception {
        BrowseFragment f = tile(a, 4);
        return load(a, () -> tap(f, name));
    }

    /** The activity the app asked Android for last. */
    Intent started() throws Exception {
        Intent[] i = new Intent[1];
        until(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    @Test
    public void homeOffersThePhonesStorageAndFiveTiles() throws Exception {
        a = home();
        ok(a.getString(R.string.msg_tutorial_1_3_0));
        Spinner storages = (Spinner) a.findViewById(R.id.storage_spinner);
        ExternalStorageSpinnerItem internal = (ExternalStorageSpinnerItem) storages.getSelectedItem();
        assertEquals(a.getString(R.string.internal_storage), internal.dispName);
        assertEquals(phone.getPath(), internal.rootPath);
        assertTrue(a.mActionItems.menuSetting.isVisible());
        assertFalse(a.mActionItems.menuSort.isVisible());
        assertFalse(a.mActionItems.menuHardwareInformationIfRoom.isVisible());
    }

    @Test
    public void foldersBrowseWithBreadcrumbsAndBack() throws Exception {
        a = home();
        BrowseFragment f = tile(a, 4);
        assertEquals(Arrays.asList("DCIM", "FileManager", "Movies", "Music", "archive.zip",
                "notes.txt", "report.pdf"), names(f));
        load(a, () -> tap(f, "DCIM"));
        assertEquals(Arrays.asList("Sub", "a.jpg", "b.png"), names(f));
        Spinner crumbs = (Spinner) a.findViewById(R.id.breadcrumbs_spinner);
        assertEquals(2, crumbs.getCount());
        assertEquals("DCIM", ((SpinnerItem) crumbs.getSelectedItem()).itemName);
        load(a, () -> tap(f, "Sub"));
        assertTrue(names(f).isEmpty());
        // the top breadcrumb jumps to the storage's top; back returns to where the jump started
        load(a, () -> crumbs.setSelection(0));
        assertEquals(7, names(f).size());
        load(a, this::back);
        assertTrue(names(f).isEmpty());
        load(a, this::back);
        load(a, this::back);
        back();
        until(a::isHomeShowing);
        // back on the home quits
        back();
        assertTrue(a.isFinishing());
    }

    @Test
    public void photoVideoMusicAndDocumentViewsListTheMediaIndex() throws Exception {
        a = home();
        assertEquals(Arrays.asList("m.mp4"), names(tile(a, 1)));
        assertEquals(a.getString(R.string.browse_video), a.getActionBar().getTitle());
        back();
        assertEquals(Arrays.asList("s.mp3"), names(tile(a, 2)));
        back();
        assertEquals(Arrays.asList("notes.txt", "report.pdf"), names(tile(a, 3)));
        back();
        // photos by month, newest first: one header row and one row for each month
        BrowseFragment tiles = tile(a, 0);
        assertTrue(tiles instanceof PhotoTileFragment);
        assertEquals(Arrays.asList("b.png", "a.jpg"), names(tiles));
        assertEquals(16, tiles.mListView.getAdapter().getCount());
        assertTrue(a.mActionItems.menuChangeViewTypeList.isVisible());
        BrowseFragment list = load(a, () -> shadowOf(a).clickMenuItem(R.id.action_change_view_type_list));
        assertTrue(list instanceof LogicalViewFragment);
        assertEquals(Arrays.asList("a.jpg", "b.png"), names(list));
        assertTrue(a.mActionItems.menuChangeViewTypeGrid.isVisible());
        assertTrue(load(a, () -> shadowOf(a).clickMenuItem(R.id.action_change_view_type_grid))
                instanceof PhotoTileFragment);
    }

    @Test
    public void thumbnailsComeFromTheMediaIndex() throws Exception {
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888));
        a = home();
        BrowseFragment f = folder("DCIM");
        until(() -> {
            ImageView icon = (ImageView) f.mListView.getChildAt(position(f, "a.jpg"))
                    .findViewById(R.id.thumbnail_view);
            return icon.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 7;
        });
    }

    /** Picks a row of the sort dialog; the names as sorted. */
    List<String> sort(BrowseFragment f, int row, int rows) throws Exception {
        shadowOf(a).clickMenuItem(R.id.action_sort);
        ListView orders = (ListView) dialog(a, "sort").findViewById(R.id.sort_listView);
        assertEquals(rows, orders.getCount());
        orders.performItemClick(null, row, row);
        until(() -> a.getFragmentManager().findFragmentByTag("sort") == null);
        return names(f);
    }

    @Test
    public void sortsByEachOrderTheDialogOffersAndKeepsIt() throws Exception {
        a = home();
        String[] dirs = {"DCIM", "FileManager", "Movies", "Music"};
        for (int i = 0; i < dirs.length; i++) {
            new File(phone, dirs[i]).setLastModified(1400000000000L + (i % 2) * 1000000000L - i);
        }
        BrowseFragment f = tile(a, 4);
        // folders always first; names without case, dates, extensions (a tie goes by name)
        assertEquals(Arrays.asList("Music", "Movies", "FileManager", "DCIM", "report.pdf",
                "notes.txt", "archive.zip"), sort(f, 1, 6));
        assertEquals(Arrays.asList("Movies", "DCIM", "Music", "FileManager", "notes.txt",
                "report.pdf", "archive.zip"), sort(f, 2, 6));
        assertEquals(Arrays.asList("FileManager", "Music", "DCIM", "Movies", "archive.zip",
                "report.pdf", "notes.txt"), sort(f, 3, 6));
        assertEquals(Arrays.asList("DCIM", "FileManager", "Movies", "Music", "report.pdf",
                "notes.txt", "archive.zip"), sort(f, 4, 6));
        assertEquals(Arrays.asList("Music", "Movies", "FileManager", "DCIM", "archive.zip",
                "notes.txt", "report.pdf"), sort(f, 5, 6));
        // kept for the next list
        back();
        assertEquals(5, FileSort.getSortOrder(true));
        assertEquals("archive.zip", names(tile(a, 4)).get(4));
        back();
        // the photo tiles offer the two date orders
        assertEquals(Arrays.asList("a.jpg", "b.png"), sort(tile(a, 0), 0, 2));
        assertEquals(2, PrefAccess.getInstance().getTileSortOrder());
    }

    @Test
    public void reloadReadsTheFolderAgain() throws Exception {
        a = home();
        BrowseFragment f = folder("DCIM");
        write("DCIM/c.jpg", "c");
        assertTrue(a.mActionItems.menuReload.isVisible());
        load(a, () -> shadowOf(a).clickMenuItem(R.id.action_reload));
        assertEquals(Arrays.asList("Sub", "a.jpg", "b.png", "c.jpg"), names(f));
    }

    String selected() {
        return ((TextView) a.mActionModeSelection.getCustomView()).getText().toString();
    }

    @Test
    public void selectsByLongPressOrMenuThenAllAndNone() throws Exception {
        a = home();
        BrowseFragment f = folder("DCIM");
        longPress(f, "a.jpg");
        assertEquals(FileBrowseActivity.ACTIONBAR_SELECT, a.mActionBarMode);
        assertEquals("1 item selected", selected());
        assertTrue(a.mActionItems.menuInformation.isVisible());
        tap(f, "b.png");
        assertEquals("2 items selected", selected());
        assertFalse(a.mActionItems.menuInformation.isVisible());
        assertTrue(a.mActionItems.menuShare.isVisible());
        selectionMenu(a, R.id.bro_sel_selectall);
        assertEquals("3 items selected", selected());
        // a folder can't be shared
        assertFalse(a.mActionItems.menuShare.isVisible());
        selectionMenu(a, R.id.bro_sel_selectall_cancel);
        assertEquals("0 items selected", selected());
        back();
        assertEquals(FileBrowseActivity.ACTIONBAR_BROWSE, a.mActionBarMode);
        // from the menu
        shadowOf(a).clickMenuItem(R.id.action_mulchselect);
        tap(f, "b.png");
        assertEquals(Arrays.asList("b.png"), names(f.getChoicedFileList()));
    }

    @Test
    public void opensFilesInItsPlayersOrAnotherAppOrSaysItCant() throws Exception {
        a = home();
        BrowseFragment f = folder("DCIM");
        tap(f, "b.png");
        assertEquals(PhotoViewerActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(1, PlayerShareDataAccess.getInstance().getFilePosition());
        load(a, this::back);
        tap(load(a, () -> tap(browse(a), "Movies")), "m.mp4");
        assertEquals(MoviePlayerActivity.class.getName(), started().getComponent().getClassName());
        load(a, this::back);
        tap(load(a, () -> tap(browse(a), "Music")), "s.mp3");
        assertEquals(MusicPlayerActivity.class.getName(), started().getComponent().getClassName());
        load(a, this::back);
        tap(browse(a), "notes.txt");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(Uri.fromFile(new File(phone, "notes.txt")), view.getData());
        tap(browse(a), "archive.zip");
        ok(a.getString(R.string.err_cant_open_file));
    }

    @Test
    public void showsInformationAndRenames() throws Exception {
        a = home();
        BrowseFragment f = tile(a, 4);
        longPress(f, "notes.txt");
        selectionMenu(a, R.id.action_information);
        Dialog info = dialog(a, "info");
        assertEquals("notes.txt", ((TextView) info.findViewById(R.id.fileNameText)).getText().toString());
        assertEquals("1 KB", ((TextView) info.findViewById(R.id.fileSizeText)).getText().toString());
        info.findViewById(R.id.renameButton).performClick();
        android.app.AlertDialog rename = alert(a.getString(R.string.edit_file_title));
        ((EditText) shadowOf(rename).getView()).setText("memo.txt");
        load(a, () -> press(rename, DialogInterface.BUTTON_POSITIVE));
        assertTrue(names(f).contains("memo.txt"));
        assertTrue(new File(phone, "memo.txt").exists());
        assertFalse(new File(phone, "notes.txt").exists());
    }

    void createFolder(String name) throws Exception {
        until(() -> a.getFragmentManager().findFragmentByTag("createFolder") == null);
        shadowOf(a).clickMenuItem(R.id.action_createFolder);
        Dialog d = dialog(a, "createFolder");
        ((EditText) d.findViewById(R.id.edit_folder_name)).setText(name);
        load(a, () -> press(d, DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void createsAFolderAfterRefusingABadName() throws Exception {
        a = home();
        BrowseFragment f = tile(a, 4);
        assertTrue(a.mActionItems.menuCreateFolder.isVisible());
        createFolder("a:b");
        ok(a.getString(R.string.err_create_new_folder_failed));
        createFolder("Trips");
        assertTrue(names(f).contains("Trips"));
        assertTrue(new File(phone, "Trips").isDirectory());
    }

    @Test
    public void deletesTheSelection() throws Exception {
        a = home();
        BrowseFragment f = tile(a, 4);
        longPress(f, "notes.txt");
        tap(f, "report.pdf");
        selectionMenu(a, R.id.action_delete);
        Dialog confirm = dialog(a, "delete");
        load(a, () -> press(confirm, DialogInterface.BUTTON_POSITIVE));
        assertEquals(Arrays.asList("DCIM", "FileManager", "Movies", "Music", "archive.zip"), names(f));
        assertFalse(new File(phone, "report.pdf").exists());
        assertEquals(FileBrowseActivity.ACTIONBAR_BROWSE, a.mActionBarMode);
    }

    /**
     * An SD card the app can't write (its writability probe is there and can't be removed), as a
     * volume of the folder that holds the phone's storage; the picker knows it as "sdcard1".
     */
    File readOnlyCard() throws Exception {
        File card = tmp.getRoot();
        new File(card, ".com.draratro.filemgr.writableCheck/in-use").mkdirs();
        PhoneStorage.VOLUMES.put("sdcard1", card);
        return card;
    }

    @Test
    public void deletesThroughTheSystemPickerOnStorageItCantWrite() throws Exception {
        File photo = new File(readOnlyCard(), "x.jpg");
        photo.createNewFile();
        a = home();
        Spinner storages = (Spinner) a.findViewById(R.id.storage_spinner);
        for (int i = 0; i < storages.getCount(); i++) {
            if (((ExternalStorageSpinnerItem) storages.getItemAtPosition(i)).rootPath
                    .equals(tmp.getRoot().getCanonicalPath())) {
                storages.setSelection(i);
            }
        }
        until(() -> a.mActionItems.menuExternalDelete.isVisible());
        shadowOf(a).clickMenuItem(R.id.action_external_delete);
        press(dialog(a, "DIALOG_TAG_PICKERUI_DELETE"), DialogInterface.BUTTON_POSITIVE);
        Intent pick = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(PhoneStorage.document("sdcard1", "x.jpg")));
        press(dialog(a, "delete"), DialogInterface.BUTTON_POSITIVE);
        until(() -> !photo.exists());
    }

    /** Opens the copy dialog for the selection, once it lists the destinations. */
    CopyConfirmationFragment copyDialog() throws Exception {
        selectionMenu(a, R.id.action_copy);
        dialog(a, "DIALOG_TAG_COPY");
        CopyConfirmationFragment copy = (CopyConfirmationFragment) a.getFragmentManager()
                .findFragmentByTag("DIALOG_TAG_COPY");
        until(() -> copy.mFolderSpinner.getAdapter() != null);
        return copy;
    }

    Notification notice() {
        return shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(StatusBarManager.NOTIFICATION_ID_COPY);
    }

    String noticeTitle() {
        Notification n = notice();
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** CopyService, as Android starts it for the copy the browser asked for. */
    CopyService copyService() throws Exception {
        Intent[] copy = new Intent[1];
        until(() -> {
            Intent i = shadowOf(a).getNextStartedService();
            if (i != null && i.getComponent().getClassName().equals(CopyService.class.getName())) {
                copy[0] = i;
            }
            return copy[0] != null;
        });
        return Robolectric.buildService(CopyService.class, copy[0]).create().startCommand(0, 1).get();
    }

    /** Runs the copy asked for to its end; the notice's title. */
    String copied() throws Exception {
        copyService();
        until(() -> !"null".equals(String.valueOf(noticeTitle())));
        return noticeTitle();
    }

    @Test
    public void movesIntoAFolderMadeInTheFolderPicker() throws Exception {
        a = home();
        longPress(folder("DCIM"), "a.jpg");
        CopyConfirmationFragment copy = copyDialog();
        copy.mFolderSpinner.setSelection(1);
        dialog(a, "DIALOG_TAG_PICKDIR");
        PickDirectoryFragment pick = (PickDirectoryFragment) a.getFragmentManager()
                .findFragmentByTag("DIALOG_TAG_PICKDIR");
        until(() -> pick.mProgress.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("DCIM", "FileManager", "Movies", "Music"), names(pick.mFileInfos));
        pick.mCreateFolderButton.performClick();
        Dialog create = dialog(a, "cfDialog");
        ((EditText) create.findViewById(R.id.edit_folder_name)).setText("Backup");
        press(create, DialogInterface.BUTTON_POSITIVE);
        until(() -> names(pick.mFileInfos).contains("Backup"));
        int backup = names(pick.mFileInfos).indexOf("Backup");
        pick.mListView.performItemClick(null, backup, backup);
        until(() -> pick.mFileInfos.isEmpty() && pick.mProgress.getVisibility() == View.GONE);
        press(pick.getDialog(), DialogInterface.BUTTON_POSITIVE);
        until(() -> copy.mTargetFolder != null);
        assertEquals(new File(phone, "Backup").getPath(), copy.mTargetFolder);
        copy.mMoveCheckBox.setChecked(true);
        press(copy.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.copy_completed), copied());
        assertTrue(new File(phone, "Backup/a.jpg").exists());
        assertFalse(new File(phone, "DCIM/a.jpg").exists());
    }

    @Test
    public void copiesIntoTheAutoFoldersRenamingAClash() throws Exception {
        a = home();
        BrowseFragment f = folder("DCIM");
        for (int i = 0; i < 2; i++) {
            longPress(f, "b.png");
            press(copyDialog().getDialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(a.getString(R.string.copy_completed), copied());
            StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_COPY);
        }
        assertEquals(Arrays.asList("Documents", "Music", "Others", "Photos", "Videos"),
                sorted(new File(phone, "FileManager").list((d, n) -> !n.startsWith("."))));
        assertEquals(Arrays.asList("b (1).png", "b.png"),
                sorted(new File(phone, "FileManager/Photos").list()));
    }

    static List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void refusesACopyTheDestinationHasNoRoomFor() throws Exception {
        ShadowStatFs.registerStats(phone, 1000, 0, 0);
        a = home();
        longPress(folder("DCIM"), "a.jpg");
        press(copyDialog().getDialog(), DialogInterface.BUTTON_POSITIVE);
        ok(a.getString(R.string.err_copy_abort_storagefull));
    }

    @Test
    public void copiesThroughTheSystemPickerToStorageItCantWrite() throws Exception {
        File card = readOnlyCard();
        a = home();
        longPress(folder("DCIM"), "a.jpg");
        CopyConfirmationFragment copy = copyDialog();
        for (int i = 0; i < copy.mDeviceSpinner.getCount(); i++) {
            if (((SpinnerItem) copy.mDeviceSpinner.getItemAtPosition(i)).itemPath.equals(card.getPath())) {
                copy.mDeviceSpinner.setSelection(i);
            }
        }
        // no folder of its own: only the picker
        until(() -> copy.mFolderButton.getVisibility() == View.VISIBLE);
        copy.mFolderButton.performClick();
        press(dialog(a, "DIALOG_TAG_PICKERUI_COPY"), DialogInterface.BUTTON_POSITIVE);
        Intent create = started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("image/jpeg", create.getType());
        assertEquals("a.jpg", create.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(a).receiveResult(create, Activity.RESULT_OK,
                new Intent().setData(PhoneStorage.create("sdcard1", "a.jpg")));
        press(copy.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.copy_completed), copied());
        assertEquals("DCIM/a.jpg", new String(Files.readAllBytes(new File(card, "a.jpg").toPath())));
    }

    @Test
    public void copyNoticeCancelsAndQuittingAsksWhileACopyRuns() throws Exception {
        a = home();
        longPress(folder("DCIM"), "a.jpg");
        press(copyDialog().getDialog(), DialogInterface.BUTTON_POSITIVE);
        CopyService service = copyService();
        assertEquals(R.layout.filebrowse_copy_notification, notice().contentView.getLayoutId());
        // while it runs, as Android tells
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(a, CopyService.class);
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Arrays.asList(running));
        // the notice's cancel
        service.onStartCommand(new Intent(a, CopyService.class)
                .setAction("com.draratro.filemgr.action.COPY_NOTIFICATION"), 0, 2);
        until(() -> a.getString(R.string.app_name).equals(noticeTitle()));
        assertEquals(a.getString(R.string.copy_canceled),
                notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        load(a, this::back);
        back();
        until(a::isHomeShowing);
        back();
        press(alert(a.getString(R.string.wrn_quit_copying)), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        back();
        press(alert(a.getString(R.string.wrn_quit_copying)), DialogInterface.BUTTON_POSITIVE);
        until(a::isFinishing);
    }

    @Test
    public void sharesTheSelectedFiles() throws Exception {
        a = home();
        BrowseFragment f = folder("DCIM");
        longPress(f, "a.jpg");
        tap(f, "b.png");
        selectionMenu(a, R.id.action_share);
        Intent chooser = started();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(new File(phone, "DCIM/a.jpg")),
                Uri.fromFile(new File(phone, "DCIM/b.png"))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(FileBrowseActivity.ACTIONBAR_BROWSE, a.mActionBarMode);
    }

    @Test
    public void helpIsFetchedUnpackedAndBrowsedBackAndForward() throws Exception {
        PwsStandIn server = new PwsStandIn(null, null, null, new File("stubs/data"));
        server.start();
        try {
            a = home();
            shadowOf(a).clickMenuItem(R.id.menu_help);
            ok(a.getString(R.string.dl_help_conf));
            Intent view = started();
            File index = new File(phone, "FileManager/.help/1.0/en/index.html");
            assertEquals(Uri.fromFile(index), view.getData());
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class, view).setup().get();
            WebView web = (WebView) help.findViewById(R.id.helpWebView);
            assertEquals(view.getData().toString(), web.getUrl());
            // pages load, and the first is in the history, as on a phone
            shadowOf(web).performSuccessfulPageLoadClientCallbacks();
            shadowOf(web).pushEntryToHistory(web.getUrl());
            // the first page's link to the second
            String page2 = Uri.fromFile(new File(index.getParentFile(), "page2.html")).toString();
            assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page2));
            web.loadUrl(page2);
            until(() -> web.canGoBack());
            shadowOf(help).clickMenuItem(R.id.action_help_back);
            assertEquals(view.getData().toString(), web.getUrl());
            shadowOf(help).clickMenuItem(R.id.action_help_forward);
            assertEquals(page2, web.getUrl());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unmountEntryShowsWhileTheDevicesStickIsIn() throws Exception {
        a = home();
        assertFalse(a.mActionItems.menuUnmount.isVisible());
        // what DiscoverUSBService stores once it finds the stick
        PrefAccess.getInstance().setUSBServiceAllowed(true);
        PrefAccess.getInstance().setSonyUSBPlugged(true);
        a.invalidateOptionsMenu();
        until(() -> a.mActionItems.menuUnmount.isVisible());
        shadowOf(a).clickMenuItem(R.id.menu_unmount);
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, started().getAction());
    }

    @Test
    public void usbDetectionAsFarAsItRunsOnThisAndroid() throws Exception {
        a = home();
        // below API 23 onCreate turns it on where the system's detection screen is
        assertFalse(a.isSupportUsbDetection);
        a.isSupportUsbDetection = true;
        a.execCheckExternalStorageTask();
        settle();
        Spinner storages = (Spinner) a.findViewById(R.id.storage_spinner);
        assertEquals(FileBrowseActivity.USBDISK_DETECT_ITEM,
                ((ExternalStorageSpinnerItem) storages.getItemAtPosition(1)).dispName);
        storages.setSelection(1);
        Intent detect = started();
        assertEquals("com.sonyericsson.usbux.dialogs.UsbHostDetectActivity",
                detect.getComponent().getClassName());
        shadowOf(a).receiveResult(detect, Activity.RESULT_OK, null);
        // no stick turns up in the checks that follow
        ok(a.getString(R.string.err_local_device_not_connect));
        until(() -> storages.getSelectedItemPosition() == 0);
    }
}

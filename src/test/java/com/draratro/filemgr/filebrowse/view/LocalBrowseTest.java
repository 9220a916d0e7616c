/*
 * Drives the file browser activity through a user's gestures on Robolectric's emulated phone
 * storage. Each test checks what the screens list, which menu items show, which intents go to
 * Android and what ends up on disk. Every test starts from the fixture the @Before method writes,
 * opens the activity with Ui.home() and steps through it with the Ui helpers. Those helpers poll
 * the main looper until the app's background reads, copies and dialogs have settled. The field a
 * holds the activity under test, and each test must set it before folder(), started() or
 * selected() can use it.
 */
package com.draratro.filemgr.filebrowse.view;

import static com.draratro.filemgr.filebrowse.view.Ui.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.CopyService;
import com.draratro.filemgr.filebrowse.ExternalStorageSpinnerItem;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.filebrowse.FileSort;
import com.draratro.filemgr.help.HelpActivity;
import com.draratro.filemgr.player.PlayerShareDataAccess;
import com.draratro.filemgr.player.movie.MoviePlayerActivity;
import com.draratro.filemgr.player.music.MusicPlayerActivity;
import com.draratro.filemgr.player.photo.PhotoViewerActivity;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.util.SpinnerItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowStatFs;

import standin.PhoneStorage;
import standin.PwsStandIn;

/** The file browser's jobs on the phone's own storage (Robolectric's). */
@RunWith(RobolectricTestRunner.class)
public class LocalBrowseTest {

    /**
     * A fresh folder per test, which readOnlyCard() registers as a second storage volume beside
     * the phone's own.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The emulated external storage root that PhoneStorage.install() provides; every fixture file
     * is written under it.
     */
    File phone;
    /**
     * Set by each test through home(); the helper methods below read it.
     */
    FileBrowseActivity a;

    /**
     * Builds the same storage for every test: eight files whose contents are their own paths, one
     * empty folder, and 500 of 1000 blocks free so copies have room.
     */
    @Before
    public void phone() throws Exception {
        // a spinner's pick is seen once, when the spinner lays out, as on a phone
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        PhoneStorage.install();
        phone = Environment.getExternalStorageDirectory();
        // Registers 1000 blocks in total, with 500 free and 500 available;
        // refusesACopyTheDestinationHasNoRoomFor overrides this with zero free.
        ShadowStatFs.registerStats(phone, 1000, 500, 500);
        // The expected top listing in the first test leaves .hidden out, so folders whose names
        // start with a dot are expected not to show.
        String[] names = {"notes.txt", "report.pdf", "archive.zip", "DCIM/a.jpg", "DCIM/b.png",
                "Movies/m.mp4", "Music/s.mp3", ".hidden/x.txt"};
        for (int i = 0; i < names.length; i++) {
            // Modification times rise by 3,000,000,000 ms (about 35 days) per index, so notes.txt
            // is oldest and each later file newer, and a.jpg and b.png fall in different months;
            // the long literal keeps the product from int overflow.
            write(names[i]).setLastModified(1500000000000L + i * 3000000000L);
        }
        // An empty subfolder, so DCIM lists a folder before its two photos and opening Sub gives
        // an empty list.
        new File(phone, "DCIM/Sub").mkdirs();
    }

    /**
     * Waits out any progress dialog a test left behind, then clears the property so later test
     * classes don't see it.
     */
    @After
    public void end() throws Exception {
        settle();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Writes a file whose contents are its own relative name (notes.txt holds 9 bytes), creating
     * parent folders first; copy checks later read these contents back, e.g. a copied a.jpg must
     * hold "DCIM/a.jpg".
     */
    File write(String name) throws Exception {
        File f = new File(phone, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), name.getBytes());
        return f;
    }

    /**
     * Opens the folders tile, then the named folder, and returns the browse screen once that
     * folder's list is read.
     */
    BrowseFragment folder(String name) throws Exception {
        BrowseFragment f = tile(a, 4);
        return load(a, () -> tap(f, name));
    }

    /**
     * The class name in the activity intent Ui.started returns for a.
     */
    String started() throws Exception {
        return Ui.started(a).getComponent().getClassName();
    }

    @Test
    public void homeThenFoldersWithBreadcrumbsAndBackThenQuit() throws Exception {
        a = home();
        // Dismisses the tutorial message shown on this launch, before anything else is tapped.
        ok(a.getString(R.string.msg_tutorial_1_3_0));
        // The storage picker starts on the phone's own storage, whose root is the emulated
        // external directory.
        ExternalStorageSpinnerItem internal = (ExternalStorageSpinnerItem)
                ((Spinner) a.findViewById(R.id.storage_spinner)).getSelectedItem();
        assertEquals(a.getString(R.string.internal_storage), internal.dispName);
        assertEquals(phone.getPath(), internal.rootPath);
        // On the home screen, settings show but sort doesn't.
        assertTrue(a.mActionItems.menuSetting.isVisible());
        assertFalse(a.mActionItems.menuSort.isVisible());
        BrowseFragment f = tile(a, 4);
        // Folders come first, then files, each by name; FileManager isn't written by the fixture,
        // and .hidden is left out.
        assertEquals(asList("DCIM", "FileManager", "Movies", "Music", "archive.zip", "notes.txt",
                "report.pdf"), names(f));
        load(a, () -> tap(f, "DCIM"));
        assertEquals(asList("Sub", "a.jpg", "b.png"), names(f));
        Spinner crumbs = (Spinner) a.findViewById(R.id.breadcrumbs_spinner);
        // Two breadcrumbs, the storage's top and DCIM, with DCIM selected.
        assertEquals(2, crumbs.getCount());
        assertEquals("DCIM", ((SpinnerItem) crumbs.getSelectedItem()).itemName);
        load(a, () -> tap(f, "Sub"));
        // the top breadcrumb jumps to the storage's top; back returns to where the jump started
        load(a, () -> crumbs.setSelection(0));
        // Seven is the size of the top listing asserted above.
        assertEquals(7, names(f).size());
        load(a, () -> back(a));
        // The first back returns to Sub, where the jump started, and Sub is empty.
        assertTrue(names(f).isEmpty());
        // Two more backs climb to DCIM, then to the top; the next back isn't wrapped in load
        // because it leaves the list for the home tiles, and a back from home finishes the
        // activity.
        load(a, () -> back(a));
        load(a, () -> back(a));
        back(a);
        until(a::isHomeShowing);
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void photoVideoMusicAndDocumentViewsListTheMediaIndex() throws Exception {
        a = home();
        // Tile 1 (videos) lists only m.mp4, under the video title; back returns home before each
        // next tile.
        assertEquals(asList("m.mp4"), names(tile(a, 1)));
        assertEquals(a.getString(R.string.browse_video), a.getActionBar().getTitle());
        back(a);
        assertEquals(asList("s.mp3"), names(tile(a, 2)));
        back(a);
        // The documents view holds the text and PDF files but not archive.zip.
        assertEquals(asList("notes.txt", "report.pdf"), names(tile(a, 3)));
        back(a);
        // photo tiles by month, newest first: a row of header and a row of tiles for each month
        BrowseFragment tiles = tile(a, 0);
        assertTrue(tiles instanceof PhotoTileFragment);
        // b.png is newer than a.jpg by the times set in setup, so it comes first.
        assertEquals(asList("b.png", "a.jpg"), names(tiles));
        assertEquals(16, tiles.mListView.getAdapter().getCount());
        assertTrue(a.mActionItems.menuChangeViewTypeList.isVisible());
        // load sees a new fragment here because the switch replaces the tile fragment with a
        // LogicalViewFragment.
        BrowseFragment list = load(a, () -> menu(a, R.id.action_change_view_type_list));
        assertTrue(list instanceof LogicalViewFragment);
        assertEquals(asList("a.jpg", "b.png"), names(list));
        assertTrue(load(a, () -> menu(a, R.id.action_change_view_type_grid)) instanceof PhotoTileFragment);
    }

    @Test
    public void thumbnailsComeFromTheMediaIndex() throws Exception {
        // Every thumbnail the media index hands out becomes this 7-pixel bitmap; the fixture files
        // hold only text, so a width of 7 below shows the icon came from the index.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888));
        a = home();
        BrowseFragment f = folder("DCIM");
        // Thumbnails load in the background, so this polls until a.jpg's row shows the stub.
        until(() -> {
            ImageView icon = (ImageView) f.mListView.getChildAt(position(f, "a.jpg"))
                    .findViewById(R.id.thumbnail_view);
            return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 7;
        });
    }

    /** Picks a row of the sort dialog; the files (after the folders) as sorted. */
    List<String> sort(BrowseFragment f, int row, int rows) throws Exception {
        // rows tells how many orders the dialog must offer: six for the folder list, two for the
        // photo tiles.
        menu(a, R.id.action_sort);
        ListView orders = (ListView) dialog(a, "sort").findViewById(R.id.sort_listView);
        assertEquals(rows, orders.getCount());
        // Clicks the row as a tap would, with position and id both equal to row.
        orders.performItemClick(null, row, row);
        // The dialog closes itself after a pick; waiting for its tag to go keeps the next call's
        // dialog() from finding this one.
        until(() -> a.getFragmentManager().findFragmentByTag("sort") == null);
        // With two rows the list is the photo tiles and is returned whole; otherwise items 4 to 6
        // are the three files after the four folders (DCIM, FileManager, Movies, Music).
        return rows == 2 ? names(f) : names(f).subList(4, 7);
    }

    @Test
    public void sortsByEachOrderTheDialogOffersAndKeepsIt() throws Exception {
        a = home();
        BrowseFragment f = tile(a, 4);
        // by name, date and extension; each ascending, then descending
        String[][] orders = {{"archive.zip", "notes.txt", "report.pdf"},
                {"notes.txt", "report.pdf", "archive.zip"}, {"report.pdf", "notes.txt", "archive.zip"}};
        // Runs from row 5 down to 0. Row i sorts by orders[i / 2] and is reversed when i is odd;
        // e.g. i = 3 gives date descending: archive.zip, report.pdf, notes.txt.
        for (int i = 5; i >= 0; i--) {
            List<String> files = new ArrayList<>(asList(orders[i / 2]));
            if (i % 2 == 1) {
                Collections.reverse(files);
            }
            assertEquals(files, sort(f, i, 6));
            // Whatever the order, index 3 is still a folder, so folders stay ahead of files.
            assertTrue(f.mFileInfos.get(3).isDirectory);
        }
        // Leaves extension descending picked, then checks that it survives leaving and reopening
        // the folders tile. Zip sorts last by extension, so descending puts archive.zip first
        // among the files, at index 4.
        sort(f, 5, 6);
        back(a);
        assertEquals(5, FileSort.getSortOrder(true));
        assertEquals("archive.zip", names(tile(a, 4)).get(4));
        back(a);
        // the photo tiles offer the two date orders
        assertEquals(asList("a.jpg", "b.png"), sort(tile(a, 0), 0, 2));
        assertEquals(2, PrefAccess.getInstance().getTileSortOrder());
    }

    @Test
    public void reloadReadsTheFolderAgain() throws Exception {
        a = home();
        BrowseFragment f = folder("DCIM");
        // Written after the list was read, so it can only show once the reload reads the folder
        // again.
        write("DCIM/c.jpg");
        assertTrue(a.mActionItems.menuReload.isVisible());
        load(a, () -> menu(a, R.id.action_reload));
        assertEquals(asList("Sub", "a.jpg", "b.png", "c.jpg"), names(f));
    }

    /**
     * The selection count that selection mode shows as its action bar's custom view.
     */
    String selected() {
        return ((TextView) a.mActionModeSelection.getCustomView()).getText().toString();
    }

    @Test
    public void selectsByLongPressOrMenuThenAllAndNone() throws Exception {
        a = home();
        BrowseFragment f = folder("DCIM");
        // A long press starts selection mode with that row checked; the information item shows
        // only while exactly one item is selected.
        longPress(f, "a.jpg");
        assertEquals("1 item selected", selected());
        assertTrue(a.mActionItems.menuInformation.isVisible());
        // In selection mode a tap checks the row instead of opening it.
        tap(f, "b.png");
        assertEquals("2 items selected", selected());
        assertFalse(a.mActionItems.menuInformation.isVisible());
        assertTrue(a.mActionItems.menuShare.isVisible());
        // Select all also checks the folder Sub, and with a folder selected the share item hides.
        selectionMenu(a, R.id.bro_sel_selectall);
        assertEquals("3 items selected", selected());
        // a folder can't be shared
        assertFalse(a.mActionItems.menuShare.isVisible());
        selectionMenu(a, R.id.bro_sel_selectall_cancel);
        assertEquals("0 items selected", selected());
        // Back ends selection mode; the multi-select menu item then starts it with nothing
        // checked, so one tap selects only b.png.
        back(a);
        assertEquals(FileBrowseActivity.ACTIONBAR_BROWSE, a.mActionBarMode);
        menu(a, R.id.action_mulchselect);
        tap(f, "b.png");
        assertEquals(asList("b.png"), names(f.getChoicedFileList()));
    }

    @Test
    public void opensFilesInItsPlayersOrAnotherAppOrSaysItCant() throws Exception {
        a = home();
        // An image opens in the app's own photo viewer, and the shared position it reads is
        // checked as 1.
        tap(folder("DCIM"), "b.png");
        assertEquals(PhotoViewerActivity.class.getName(), started());
        assertEquals(1, PlayerShareDataAccess.getInstance().getFilePosition());
        // Each back returns to the top folder list before the next folder is opened.
        load(a, () -> back(a));
        tap(load(a, () -> tap(browse(a), "Movies")), "m.mp4");
        assertEquals(MoviePlayerActivity.class.getName(), started());
        load(a, () -> back(a));
        tap(load(a, () -> tap(browse(a), "Music")), "s.mp3");
        assertEquals(MusicPlayerActivity.class.getName(), started());
        load(a, () -> back(a));
        // A type without an in-app player goes to other apps as a VIEW intent carrying the file's
        // MIME type and file URI.
        tap(browse(a), "notes.txt");
        Intent view = Ui.started(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(Uri.fromFile(new File(phone, "notes.txt")), view.getData());
        // archive.zip ends in the cannot-open message, which must be dismissed.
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
        assertEquals("notes.txt", text(info, R.id.fileNameText));
        // notes.txt holds 9 bytes, which the dialog shows as 1 KB.
        assertEquals("1 KB", text(info, R.id.fileSizeText));
        info.findViewById(R.id.renameButton).performClick();
        // The rename button opens an alert whose custom view is the edit field.
        AlertDialog rename = alert(a.getString(R.string.edit_file_title));
        ((EditText) shadowOf(rename).getView()).setText("memo.txt");
        // Confirming renames the file on disk and reads the list again, so the new name is listed
        // and the old file is gone.
        load(a, () -> yes(rename));
        assertTrue(names(f).contains("memo.txt"));
        assertFalse(new File(phone, "notes.txt").exists());
    }

    /**
     * Waits for any earlier create-folder dialog to close so dialog() finds the new one, then
     * types the name and confirms.
     */
    void createFolder(String name) throws Exception {
        until(() -> a.getFragmentManager().findFragmentByTag("createFolder") == null);
        menu(a, R.id.action_createFolder);
        Dialog d = dialog(a, "createFolder");
        ((EditText) d.findViewById(R.id.edit_folder_name)).setText(name);
        load(a, () -> yes(d));
    }

    @Test
    public void createsAFolderAfterRefusingABadName() throws Exception {
        a = home();
        BrowseFragment f = tile(a, 4);
        assertTrue(a.mActionItems.menuCreateFolder.isVisible());
        // A name with a colon is refused with an error; dismissing it lets the next create go
        // ahead.
        createFolder("a:b");
        ok(a.getString(R.string.err_create_new_folder_failed));
        createFolder("Trips");
        assertTrue(names(f).contains("Trips"));
        assertTrue(new File(phone, "Trips").isDirectory());
    }

    /**
     * An SD card the app can't write (its writability probe is there and can't be removed), a
     * volume beside the phone's storage; the picker knows it as "sdcard1".
     */
    File readOnlyCard() throws Exception {
        File card = tmp.getRoot();
        new File(card, ".com.draratro.filemgr.writableCheck/in-use").mkdirs();
        // Registers the card as volume sdcard1, the name the PhoneStorage document URIs below use.
        PhoneStorage.VOLUMES.put("sdcard1", card);
        return card;
    }

    @Test
    public void deletesTheSelectionOrThroughTheSystemPickerOnStorageItCantWrite() throws Exception {
        // A file on the read-only card, deleted through the system picker in the second half of
        // the test.
        File photo = new File(readOnlyCard(), "x.jpg");
        photo.createNewFile();
        a = home();
        BrowseFragment f = tile(a, 4);
        longPress(f, "notes.txt");
        tap(f, "report.pdf");
        selectionMenu(a, R.id.action_delete);
        Dialog confirm = dialog(a, "delete");
        load(a, () -> yes(confirm));
        // Both selected files are gone from the list and from disk, and selection mode has ended.
        assertEquals(asList("DCIM", "FileManager", "Movies", "Music", "archive.zip"), names(f));
        assertFalse(new File(phone, "report.pdf").exists());
        assertEquals(FileBrowseActivity.ACTIONBAR_BROWSE, a.mActionBarMode);
        back(a);
        until(a::isHomeShowing);
        // Lets the storage list be read again before picking from it.
        settle();
        // Picks the card by its root path, which is the photo's parent folder.
        pick((Spinner) a.findViewById(R.id.storage_spinner), item -> photo.getParent()
                .equals(((ExternalStorageSpinnerItem) item).rootPath));
        // The external-delete item shows for the unwritable volume; it first explains the picker,
        // then asks Android to open a document.
        until(() -> a.mActionItems.menuExternalDelete.isVisible());
        menu(a, R.id.action_external_delete);
        yes(dialog(a, "DIALOG_TAG_PICKERUI_DELETE"));
        Intent picker = Ui.started(a);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Answers the picker with a document URI for x.jpg on sdcard1; the browser then asks for
        // confirmation and deletes through that URI.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(PhoneStorage.document("sdcard1", "x.jpg")));
        yes(dialog(a, "delete"));
        // The delete runs in the background, so this waits for the file to vanish.
        until(() -> !photo.exists());
    }

    @Test
    public void movesIntoAFolderMadeInTheFolderPicker() throws Exception {
        a = home();
        longPress(folder("DCIM"), "a.jpg");
        CopyConfirmationFragment copy = copyDialog(a);
        PickDirectoryFragment pick = pickFolder(a, copy);
        // The folder picker lists folders only, so the three top-level files are absent.
        assertEquals(asList("DCIM", "FileManager", "Movies", "Music"), names(pick.mFileInfos));
        pick.mCreateFolderButton.performClick();
        Dialog create = dialog(a, "cfDialog");
        ((EditText) create.findViewById(R.id.edit_folder_name)).setText("Backup");
        yes(create);
        // The new folder shows once the picker reads its list again.
        until(() -> names(pick.mFileInfos).contains("Backup"));
        open(pick, "Backup");
        // Confirming the picker while inside Backup makes Backup the copy's target folder.
        yes(pick.getDialog());
        until(() -> new File(phone, "Backup").getPath().equals(copy.mTargetFolder));
        // Move instead of copy, so the source is removed after it is copied.
        copy.mMoveCheckBox.setChecked(true);
        yes(copy.getDialog());
        // copied runs CopyService to its end and returns the finished notice's title.
        assertEquals(a.getString(R.string.copy_completed), copied(a));
        assertTrue(new File(phone, "Backup/a.jpg").exists());
        assertFalse(new File(phone, "DCIM/a.jpg").exists());
    }

    @Test
    public void copiesIntoTheAutoFoldersRenamingAClash() throws Exception {
        a = home();
        BrowseFragment f = folder("DCIM");
        // Copies b.png twice to the dialog's default destination; the second copy finds b.png
        // already there.
        for (int i = 0; i < 2; i++) {
            longPress(f, "b.png");
            yes(copyDialog(a).getDialog());
            assertEquals(a.getString(R.string.copy_completed), copied(a));
        }
        // The default destination sorts copies into type folders under FileManager; names starting
        // with a dot are left out of the check.
        assertEquals(asList("Documents", "Music", "Others", "Photos", "Videos"),
                sorted(new File(phone, "FileManager").list((d, n) -> !n.startsWith("."))));
        // The clash keeps the first copy and names the second with " (1)" before the extension.
        assertEquals(asList("b (1).png", "b.png"), sorted(new File(phone, "FileManager/Photos").list()));
    }

    /**
     * Sorts the array in place and returns a fixed-size list backed by it.
     */
    static List<String> sorted(String[] names) {
        Arrays.sort(names);
        return asList(names);
    }

    @Test
    public void refusesACopyTheDestinationHasNoRoomFor() throws Exception {
        // Zero free blocks on the phone storage, which also holds the default destination, so the
        // copy is refused with the storage-full error.
        ShadowStatFs.registerStats(phone, 1000, 0, 0);
        a = home();
        longPress(folder("DCIM"), "a.jpg");
        yes(copyDialog(a).getDialog());
        ok(a.getString(R.string.err_copy_abort_storagefull));
    }

    @Test
    public void copiesThroughTheSystemPickerToStorageItCantWrite() throws Exception {
        File card = readOnlyCard();
        a = home();
        longPress(folder("DCIM"), "a.jpg");
        CopyConfirmationFragment copy = copyDialog(a);
        // Chooses the card as the destination device by its path.
        pick(copy.mDeviceSpinner, item -> card.getPath().equals(((SpinnerItem) item).itemPath));
        // no folder of its own: only the picker
        until(() -> copy.mFolderButton.getVisibility() == View.VISIBLE);
        // The button first explains the system picker, then asks Android to create a document
        // titled with the source's name and typed with its MIME type.
        copy.mFolderButton.performClick();
        yes(dialog(a, "DIALOG_TAG_PICKERUI_COPY"));
        Intent create = Ui.started(a);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("image/jpeg", create.getType());
        assertEquals("a.jpg", create.getStringExtra(Intent.EXTRA_TITLE));
        // Hands back a created document on sdcard1, so the copy writes through that URI.
        shadowOf(a).receiveResult(create, Activity.RESULT_OK,
                new Intent().setData(PhoneStorage.create("sdcard1", "a.jpg")));
        yes(copy.getDialog());
        assertEquals(a.getString(R.string.copy_completed), copied(a));
        // The card's a.jpg holds the source's contents, which setup wrote as its own relative
        // path.
        assertEquals("DCIM/a.jpg", new String(Files.readAllBytes(new File(card, "a.jpg").toPath())));
    }

    @Test
    public void copyNoticeCancelsAndQuittingAsksWhileACopyRuns() throws Exception {
        a = home();
        longPress(folder("DCIM"), "a.jpg");
        yes(copyDialog(a).getDialog());
        // Builds and starts the service from the intent the browser sent.
        CopyService service = copyService(a);
        assertEquals(R.layout.filebrowse_copy_notification, notice(a).contentView.getLayoutId());
        // running, as Android tells
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(a, CopyService.class);
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(asList(running));
        // the notice's cancel
        service.onStartCommand(new Intent(a, CopyService.class)
                .setAction("com.draratro.filemgr.action.COPY_NOTIFICATION"), 0, 2);
        until(() -> a.getString(R.string.copy_canceled).equals(notice(a, Notification.EXTRA_TEXT)));
        // Back from DCIM to the top list, then back to home.
        load(a, () -> back(a));
        back(a);
        until(a::isHomeShowing);
        // While a copy is reported running, quitting asks first; the negative button keeps the
        // activity open.
        back(a);
        press(alert(a.getString(R.string.wrn_quit_copying)), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        // Asking again and answering OK lets the activity finish.
        back(a);
        ok(a.getString(R.string.wrn_quit_copying));
        until(a::isFinishing);
    }

    @Test
    public void sharesTheSelectedFiles() throws Exception {
        a = home();
        BrowseFragment f = folder("DCIM");
        longPress(f, "a.jpg");
        tap(f, "b.png");
        selectionMenu(a, R.id.action_share);
        Intent chooser = Ui.started(a);
        // The chooser wraps the SEND_MULTIPLE intent, which carries both files as file URIs in the
        // order they were selected.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(asList(Uri.fromFile(new File(phone, "DCIM/a.jpg")),
                Uri.fromFile(new File(phone, "DCIM/b.png"))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // Any result from the chooser ends selection mode.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(FileBrowseActivity.ACTIONBAR_BROWSE, a.mActionBarMode);
    }

    @Test
    public void helpIsFetchedUnpackedAndBrowsedBackAndForward() throws Exception {
        PwsStandIn server = new PwsStandIn(null, null, null, new File("stubs/data"));
        server.start();
        try {
            a = home();
            menu(a, R.id.menu_help);
            // The app asks before downloading; after OK it fetches and unpacks the help, then asks
            // Android to view its index page.
            ok(a.getString(R.string.dl_help_conf));
            Intent view = Ui.started(a);
            // Where the unpacked English index page is expected, under FileManager.
            File index = new File(phone, "FileManager/.help/1.0/en/index.html");
            assertEquals(Uri.fromFile(index), view.getData());
            // Starts HelpActivity by hand with the intent the browser sent.
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class, view).setup().get();
            WebView web = (WebView) help.findViewById(R.id.helpWebView);
            assertEquals(view.getData().toString(), web.getUrl());
            // the first page's link to the second, which the WebView loads itself; Robolectric's
            // WebView keeps a history only as told, as a phone's keeps the pages loaded
            String page2 = Uri.fromFile(new File(index.getParentFile(), "page2.html")).toString();
            // false means the WebView loads a local link itself rather than handing it to another
            // app.
            assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page2));
            shadowOf(web).pushEntryToHistory(web.getUrl());
            web.loadUrl(page2);
            shadowOf(web).pushEntryToHistory(page2);
            // The back and forward menu items walk the WebView's history between the two pages.
            menu(help, R.id.action_help_back);
            assertEquals(view.getData().toString(), web.getUrl());
            menu(help, R.id.action_help_forward);
            assertEquals(page2, web.getUrl());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unmountEntryAndUsbDetectionAsFarAsTheyRunOnThisAndroid() throws Exception {
        a = home();
        // Unmount stays hidden until the stored flags say a USB stick was found.
        assertFalse(a.mActionItems.menuUnmount.isVisible());
        // what DiscoverUSBService stores once it finds the stick
        PrefAccess.getInstance().setUSBServiceAllowed(true);
        PrefAccess.getInstance().setSonyUSBPlugged(true);
        // Rebuilds the menu so it reads the new flags.
        a.invalidateOptionsMenu();
        until(() -> a.mActionItems.menuUnmount.isVisible());
        menu(a, R.id.menu_unmount);
        // Unmount opens the system's internal storage settings.
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, Ui.started(a).getAction());
        // the detection: onCreate turns it on below API 23, where the system's detection screen is
        PrefAccess.getInstance().setSonyUSBPlugged(false);
        // Detection is off after onCreate in this run, so it is set by hand to run the storage
        // check.
        assertFalse(a.isSupportUsbDetection);
        a.isSupportUsbDetection = true;
        a.execCheckExternalStorageTask();
        settle();
        Spinner storages = (Spinner) a.findViewById(R.id.storage_spinner);
        // With detection on and no stick, the second storage entry is the detect item.
        assertEquals(FileBrowseActivity.USBDISK_DETECT_ITEM,
                ((ExternalStorageSpinnerItem) storages.getItemAtPosition(1)).dispName);
        // Picking the detect item starts the system's USB host detection screen.
        storages.setSelection(1);
        Intent detect = Ui.started(a);
        assertEquals("com.sonyericsson.usbux.dialogs.UsbHostDetectActivity",
                detect.getComponent().getClassName());
        shadowOf(a).receiveResult(detect, Activity.RESULT_OK, null);
        // no stick turns up in the checks that follow
        ok(a.getString(R.string.err_local_device_not_connect));
        // After the error the spinner falls back to the phone's own storage at position 0.
        until(() -> storages.getSelectedItemPosition() == 0);
    }
}

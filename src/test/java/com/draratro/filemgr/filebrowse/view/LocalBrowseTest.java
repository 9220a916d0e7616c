package com.draratro.filemgr.filebrowse.view;

import static com.draratro.filemgr.filebrowse.view.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
        android.app.Dialog info = dialog(a, "info");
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
}

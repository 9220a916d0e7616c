/*
 * Drives FileBrowseActivity end to end against PwsStandIn, which each test starts on three
 * temporary folders used as its SD card, USB stick and guest storage, so results can be checked on
 * disk. Tests launch the activity with Phone.launch, act through the Ui helpers, and wait for
 * background work with load, until and settle. After each test the work is settled, PwsManager is
 * disconnected and the server is stopped, so the next test starts with no connection.
 */
package com.draratro.filemgr.filebrowse.view;

import static com.draratro.filemgr.filebrowse.view.Ui.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.draratro.filemgr.R;
import com.draratro.filemgr.database.ThumbnailCacheManager;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.player.photo.PhotoViewerActivity;
import com.draratro.filemgr.util.SpinnerItem;
import com.draratro.filemgr.webapi.PwsManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import standin.Phone;
import standin.PhoneStorage;
import standin.PwsStandIn;

/** The file browser's jobs on the device stand-in's SD, USB and guest storages. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBrowseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File sd;
    File usb;
    PwsStandIn device;
    FileBrowseActivity a;

    @Before
    public void device() throws Exception {
        // Set before any launch and cleared in end, so the real spinner selection behaviour holds
        // only for this class's tests.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        PhoneStorage.install();
        // Registers block counts for the phone's external storage, which StatFs queries on that
        // path then return.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
        sd = tmp.newFolder("sd");
        usb = tmp.newFolder("usb");
        File guest = tmp.newFolder("guest");
        // p.jpg carries a real EXIF thumbnail for the thumbnail test, and the .thumbs folder
        // checks that hidden folders stay out of lists.
        write(sd, "DCIM/p.jpg", jpegWithExifThumbnail());
        write(sd, "DCIM/.thumbs/x.jpg", "x");
        write(sd, "Music/t.mp3", "t");
        write(sd, "doc.pdf", "pdf");
        write(usb, "u.txt", "u");
        write(guest, "g.txt", "g");
        device = new PwsStandIn(sd, usb, guest, null);
        device.start();
    }

    @After
    public void end() throws Exception {
        // Settling first lets the test's background tasks finish while the connection and the
        // server still exist.
        settle();
        PwsManager.getInstance().disconnectPws();
        device.stop();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    static void write(File root, String name, Object data) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        // Takes text or raw bytes; any other type fails the cast.
        Files.write(f.toPath(), data instanceof String ? ((String) data).getBytes() : (byte[]) data);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** A JPEG holding just EXIF, with a 5x5 JPEG thumbnail in IFD1, as a camera writes it. */
    static byte[] jpegWithExifThumbnail() throws Exception {
        ByteArrayOutputStream thumb = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB), "jpg", thumb);
        // ImageIO encodes a real 5x5 JPEG, so the thumbnail decodes to a bitmap 5 pixels wide,
        // which the thumbnail test tells apart from the icon by width.
        byte[] t = thumb.toByteArray();
        ByteBuffer tiff = ByteBuffer.allocate(58 + t.length);
        tiff.put("MM".getBytes()).putShort((short) 42).putInt(8).putShort((short) 0).putInt(14);
        tiff.putShort((short) 3).putShort((short) 0x0103).putShort((short) 3).putInt(1).putInt(6 << 16);
        tiff.putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(58);
        tiff.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(t.length);
        tiff.putInt(0).put(t);
        // 18 bytes surround the TIFF block: 12 before it for the two markers, the length and the
        // Exif header, and 6 after it for the closing markers. The length counts its own 2 bytes
        // and the 6 bytes of the Exif header, hence 8 plus the TIFF size.
        ByteBuffer jpeg = ByteBuffer.allocate(18 + tiff.capacity());
        jpeg.putShort((short) 0xFFD8).putShort((short) 0xFFE1).putShort((short) (8 + tiff.capacity()));
        jpeg.put("Exif\0\0".getBytes()).put(tiff.array());
        jpeg.putShort((short) 0xFFDA).putShort((short) 2).putShort((short) 0xFFD9);
        return jpeg.array();
    }

    void tab(String tag) throws Exception {
        ActionBar bar = a.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // Tabs are found by tag rather than by position because guest and owner get different
            // tab sets; a missing tag selects nothing.
            if (bar.getTabAt(i).getTag().equals(tag)) {
                bar.selectTab(bar.getTabAt(i));
            }
        }
    }

    @Test
    public void guestHomeHasTheGuestAndLocalTabs() throws Exception {
        device.set("isOwnerAccessAllowed", "0");
        a = Phone.launch();
        ActionBar bar = a.getActionBar();
        // With owner access refused, the activity opens as a guest: two tabs, no hardware
        // information item, and the guest folder in the browse tile.
        assertEquals(2, bar.getTabCount());
        assertEquals(FileBrowseActivity.TAB_GUEST, bar.getTabAt(0).getTag());
        assertEquals(FileBrowseActivity.TAB_LOCAL, bar.getTabAt(1).getTag());
        assertFalse(a.mActionItems.menuHardwareInformationIfRoom.isVisible());
        assertEquals(asList("g.txt"), names(tile(a, 4)));
    }

    @Test
    public void browsesTheSdCardAndDeletesOnTheUsbStick() throws Exception {
        a = Phone.launch();
        BrowseFragment f = tile(a, 4);
        assertEquals(asList("DCIM", "Music", "doc.pdf"), names(f));
        // Steps that open another folder run inside load before the list is read again.
        load(a, () -> tap(f, "DCIM"));
        // the hidden folder is left out
        assertEquals(asList("p.jpg"), names(f));
        Spinner crumbs = (Spinner) a.findViewById(R.id.breadcrumbs_spinner);
        // The breadcrumb spinner's selection follows the opened folder.
        assertEquals("DCIM", ((SpinnerItem) crumbs.getSelectedItem()).itemName);
        load(a, () -> back(a));
        // Back from DCIM restores the three root entries.
        assertEquals(3, names(f).size());
        back(a);
        tab(FileBrowseActivity.TAB_USB);
        BrowseFragment u = tile(a, 4);
        longPress(u, "u.txt");
        selectionMenu(a, R.id.action_delete);
        Dialog confirm = dialog(a, "delete");
        load(a, () -> yes(confirm));
        assertTrue(names(u).isEmpty());
        // The deletion is checked both in the reloaded list and in the USB folder on disk.
        assertFalse(new File(usb, "u.txt").exists());
    }

    @Test
    public void photoMusicAndDocumentViewsSearchTheDevice() throws Exception {
        a = Phone.launch();
        BrowseFragment photos = tile(a, 0);
        // Tile 0 opens a PhotoTileFragment that lists only p.jpg; tiles 2 and 3 likewise list only
        // the music file and the PDF, found by searching the whole device.
        assertTrue(photos instanceof PhotoTileFragment);
        assertEquals(asList("p.jpg"), names(photos));
        back(a);
        assertEquals(asList("t.mp3"), names(tile(a, 2)));
        back(a);
        assertEquals(asList("doc.pdf"), names(tile(a, 3)));
    }

    @Test
    public void thumbnailsComeFromExifAndStayInTheCache() throws Exception {
        a = Phone.launch();
        BrowseFragment f = tile(a, 4);
        load(a, () -> tap(f, "DCIM"));
        // the EXIF thumbnail replaces the photo icon
        int icon = ((BitmapDrawable) a.getDrawable(R.drawable.img_defaultphoto)).getBitmap().getWidth();
        until(() -> {
            ImageView view = (ImageView) f.mListView.getChildAt(0).findViewById(R.id.thumbnail_view);
            return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() != icon;
        });
        // Once shown, the thumbnail's bytes are held by ThumbnailCacheManager under the file's
        // FileInfo.
        assertTrue(ThumbnailCacheManager.getInstance().getThumbnail(f.mFileInfos.get(0)).length > 0);
    }

    @Test
    public void opensFilesDownloadingForAnotherAppFirst() throws Exception {
        a = Phone.launch();
        BrowseFragment f = tile(a, 4);
        tap(f, "doc.pdf");
        Intent view = started(a);
        // A PDF has no viewer in the app, so it is downloaded and handed to another app as a local
        // file with the type application/pdf.
        assertEquals("application/pdf", view.getType());
        File copy = new File(view.getData().getPath());
        // The download lands in the hidden cache folder under FileManager on the phone's external
        // storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "FileManager/.cache"),
                copy.getParentFile());
        assertEquals("pdf", read(copy));
        load(a, () -> tap(f, "DCIM"));
        tap(f, "p.jpg");
        // A photo instead opens in the app's own PhotoViewerActivity.
        assertEquals(PhotoViewerActivity.class.getName(), started(a).getComponent().getClassName());
    }

    @Test
    public void showsTheDevicesHardwareInformation() throws Exception {
        a = Phone.launch();
        assertTrue(a.mActionItems.menuHardwareInformationIfRoom.isVisible());
        menu(a, R.id.action_hw_information_ifRoom);
        Dialog info = dialog(a, "hwInfo");
        // The dialog fills in its fields in the background, so the test waits for the progress bar
        // to go before reading them.
        until(() -> info.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("PWS", text(info, R.id.deviceNameText));
        // 80 is the battery level PwsStandIn reports, formatted through the battery_remain string.
        assertEquals(String.format(a.getString(R.string.battery_remain), 80), text(info, R.id.batteryLeftText));
        assertEquals(a.getString(R.string.status_not_connect), text(info, R.id.internetConnectionText));
        assertFalse(text(info, R.id.sdStatusText).isEmpty());
    }

    /** The copy dialog for the selection, with a destination storage picked. */
    CopyConfirmationFragment copyTo(int storage) throws Exception {
        CopyConfirmationFragment copy = copyDialog(a);
        // Picks the destination by the spinner item's storage type, then waits until the dialog
        // has taken the selection.
        pick(copy.mDeviceSpinner, item -> ((SpinnerItem) item).storageType == storage);
        until(() -> copy.mDestinationStorage == storage);
        return copy;
    }

    @Test
    public void copiesDownUpAndWithinTheDevice() throws Exception {
        File phone = Environment.getExternalStorageDirectory();
        write(phone, "n.txt", "n");
        a = Phone.launch();
        BrowseFragment f = tile(a, 4);
        // download into the phone's Auto folders
        longPress(f, "doc.pdf");
        yes(copyTo(FileBrowseActivity.STORAGE_LOCAL).getDialog());
        assertEquals(a.getString(R.string.copy_completed), copied(a));
        // doc.pdf lands in the Documents folder because it is a document.
        assertEquals("pdf", read(new File(phone, "FileManager/Documents/doc.pdf")));
        // from the SD card into the USB stick's Auto folders, on the device
        longPress(f, "doc.pdf");
        yes(copyTo(FileBrowseActivity.STORAGE_USB).getDialog());
        assertEquals(a.getString(R.string.copy_completed), copied(a));
        assertEquals("pdf", read(new File(usb, "FileManager/Documents/doc.pdf")));
        // The copy onto the USB stick creates the other Auto folders too, such as Photos beside
        // Documents.
        assertTrue(new File(usb, "FileManager/Photos").isDirectory());
        // upload into a folder of the SD card picked in the folder picker
        back(a);
        tab(FileBrowseActivity.TAB_LOCAL);
        longPress(tile(a, 4), "n.txt");
        CopyConfirmationFragment copy = copyTo(FileBrowseActivity.STORAGE_SD);
        PickDirectoryFragment pick = pickFolder(a, copy);
        // The picker lists only folders, so doc.pdf is absent.
        assertEquals(asList("DCIM", "Music"), names(pick.mFileInfos));
        open(pick, "DCIM");
        yes(pick.getDialog());
        // The copy dialog gets its target folder only after the picker closes, so the copy waits
        // for it.
        until(() -> copy.mTargetFolder != null);
        yes(copy.getDialog());
        assertEquals(a.getString(R.string.copy_completed), copied(a));
        assertEquals("n", read(new File(sd, "DCIM/n.txt")));
    }

    @Test
    public void sharesDownloadedCopiesOrSaysTheNetworkFailed() throws Exception {
        a = Phone.launch();
        BrowseFragment f = tile(a, 4);
        longPress(f, "doc.pdf");
        selectionMenu(a, R.id.action_share);
        Intent chooser = started(a);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals("pdf", read(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())));
        // Closing the chooser with RESULT_OK hands control back to the activity before the second
        // share is tried.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        // gone from the device since the list was read: the download fails
        new File(sd, "doc.pdf").delete();
        longPress(f, "doc.pdf");
        selectionMenu(a, R.id.action_share);
        // The failed download shows the network error, which the test confirms with ok, and the
        // activity stays open.
        ok(a.getString(R.string.err_not_connect_network));
        assertFalse(a.isFinishing());
    }
}

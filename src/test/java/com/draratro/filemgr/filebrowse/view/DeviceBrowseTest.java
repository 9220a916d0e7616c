package com.draratro.filemgr.filebrowse.view;

import static com.draratro.filemgr.filebrowse.view.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.StatusBarManager;
import com.draratro.filemgr.database.ThumbnailCacheManager;
import com.draratro.filemgr.filebrowse.CopyService;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.player.photo.PhotoViewerActivity;
import com.draratro.filemgr.util.SpinnerItem;
import com.draratro.filemgr.webapi.PwsManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import standin.PhoneStorage;
import standin.Phone;
import standin.PwsStandIn;

/** The file browser's jobs on the device stand-in's SD, USB and guest storages. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBrowseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File sd;
    File usb;
    File guest;
    PwsStandIn device;
    FileBrowseActivity a;

    @Before
    public void device() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        PhoneStorage.install();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
        sd = tmp.newFolder("sd");
        usb = tmp.newFolder("usb");
        guest = tmp.newFolder("guest");
        write(sd, "DCIM/p.jpg", jpegWithExifThumbnail());
        write(sd, "DCIM/.thumbs/x.jpg", new byte[1]);
        write(sd, "Music/t.mp3", new byte[1]);
        write(sd, "doc.pdf", "pdf".getBytes());
        write(usb, "u.txt", "u".getBytes());
        write(guest, "g.txt", "g".getBytes());
        device = new PwsStandIn(sd, usb, guest, null);
        device.start();
    }

    @After
    public void end() throws Exception {
        settle();
        PwsManager.getInstance().disconnectPws();
        device.stop();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    static File write(File root, String name, byte[] data) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** A JPEG holding only EXIF with a 5x5 thumbnail in IFD1, as a camera writes it. */
    static byte[] jpegWithExifThumbnail() throws Exception {
        ByteArrayOutputStream thumb = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB), "jpg", thumb);
        byte[] t = thumb.toByteArray();
        ByteBuffer tiff = ByteBuffer.allocate(58 + t.length);
        tiff.put("MM".getBytes()).putShort((short) 42).putInt(8);
        tiff.putShort((short) 0).putInt(14);
        tiff.putShort((short) 3);
        tiff.putShort((short) 0x0103).putShort((short) 3).putInt(1).putInt(6 << 16);
        tiff.putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(58);
        tiff.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(t.length);
        tiff.putInt(0).put(t);
        ByteBuffer jpeg = ByteBuffer.allocate(20 + tiff.capacity());
        jpeg.putShort((short) 0xFFD8).putShort((short) 0xFFE1).putShort((short) (8 + tiff.capacity()));
        jpeg.put("Exif\0\0".getBytes()).put(tiff.array());
        jpeg.putShort((short) 0xFFDA).putShort((short) 2).putShort((short) 0xFFD9);
        return Arrays.copyOf(jpeg.array(), jpeg.position());
    }

    void back() {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    Intent started() throws Exception {
        Intent[] i = new Intent[1];
        until(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    void tab(String tag) throws Exception {
        ActionBar bar = a.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (bar.getTabAt(i).getTag().equals(tag)) {
                bar.selectTab(bar.getTabAt(i));
            }
        }
        settle();
    }

    @Test
    public void guestHomeHasTheGuestAndLocalTabs() throws Exception {
        device.set("isOwnerAccessAllowed", "0");
        a = Phone.launch();
        ActionBar bar = a.getActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals(FileBrowseActivity.TAB_GUEST, bar.getTabAt(0).getTag());
        assertEquals(FileBrowseActivity.TAB_LOCAL, bar.getTabAt(1).getTag());
        assertFalse(a.mActionItems.menuHardwareInformationIfRoom.isVisible());
        assertEquals(Arrays.asList("g.txt"), names(tile(a, 4)));
    }

    @Test
    public void browsesTheSdCardAndDeletesOnTheUsbStick() throws Exception {
        a = Phone.launch();
        BrowseFragment f = tile(a, 4);
        assertEquals(Arrays.asList("DCIM", "Music", "doc.pdf"), names(f));
        load(a, () -> tap(f, "DCIM"));
        // the hidden folder is left out
        assertEquals(Arrays.asList("p.jpg"), names(f));
        assertEquals("DCIM", ((SpinnerItem) ((android.widget.Spinner) a.findViewById(
                R.id.breadcrumbs_spinner)).getSelectedItem()).itemName);
        load(a, this::back);
        assertEquals(3, names(f).size());
        back();
        tab(FileBrowseActivity.TAB_USB);
        BrowseFragment u = tile(a, 4);
        longPress(u, "u.txt");
        selectionMenu(a, R.id.action_delete);
        Dialog confirm = dialog(a, "delete");
        load(a, () -> press(confirm, DialogInterface.BUTTON_POSITIVE));
        assertTrue(names(u).isEmpty());
        assertFalse(new File(usb, "u.txt").exists());
    }

    @Test
    public void photoMusicAndDocumentViewsSearchTheDevice() throws Exception {
        a = Phone.launch();
        BrowseFragment photos = tile(a, 0);
        assertTrue(photos instanceof PhotoTileFragment);
        assertEquals(Arrays.asList("p.jpg"), names(photos));
        back();
        assertEquals(Arrays.asList("t.mp3"), names(tile(a, 2)));
        back();
        assertEquals(Arrays.asList("doc.pdf"), names(tile(a, 3)));
    }

    @Test
    public void thumbnailsComeFromExifAndStayInTheCache() throws Exception {
        a = Phone.launch();
        BrowseFragment f = tile(a, 4);
        load(a, () -> tap(f, "DCIM"));
        // the EXIF thumbnail replaces the photo icon, and the cache keeps it
        int icon = ((BitmapDrawable) a.getDrawable(R.drawable.img_defaultphoto)).getBitmap().getWidth();
        until(() -> {
            ImageView view = (ImageView) f.mListView.getChildAt(0).findViewById(R.id.thumbnail_view);
            return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() != icon;
        });
        assertTrue(ThumbnailCacheManager.getInstance().getThumbnail(f.mFileInfos.get(0)).length > 0);
    }

    @Test
    public void opensFilesDownloadingForAnotherAppFirst() throws Exception {
        a = Phone.launch();
        BrowseFragment f = tile(a, 4);
        tap(f, "doc.pdf");
        Intent view = started();
        assertEquals("application/pdf", view.getType());
        File copy = new File(view.getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "FileManager/.cache"),
                copy.getParentFile());
        assertEquals("pdf", new String(Files.readAllBytes(copy.toPath())));
        load(a, () -> tap(f, "DCIM"));
        tap(f, "p.jpg");
        assertEquals(PhotoViewerActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void showsTheDevicesHardwareInformation() throws Exception {
        a = Phone.launch();
        assertTrue(a.mActionItems.menuHardwareInformationIfRoom.isVisible());
        shadowOf(a).clickMenuItem(R.id.action_hw_information_ifRoom);
        Dialog info = dialog(a, "hwInfo");
        until(() -> info.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("PWS", text(info, R.id.deviceNameText));
        assertEquals(String.format(a.getString(R.string.battery_remain), 80), text(info, R.id.batteryLeftText));
        assertEquals(a.getString(R.string.status_not_connect), text(info, R.id.internetConnectionText));
        assertFalse(text(info, R.id.sdStatusText).isEmpty());
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}

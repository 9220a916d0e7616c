/*
 * Drives PhotoViewerActivity under Robolectric through Open's helpers. Each test writes JPEG
 * files, opens the viewer on one of them, and reads back what the PhotoPager's pages show. open
 * fills the shared viewer and pager fields that shown, placeholder and text read, so it must run
 * before them; the device test sets both by hand after Open.start instead. shown waits until a
 * page's progress bar is gone and takes its PhotoView's bitmap, and placeholder reads which
 * drawable resource that bitmap came from. close runs after every test, so each one starts with no
 * viewer open and no connection to the device.
 */
package com.draratro.filemgr.player.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.player.Open;
import com.draratro.filemgr.webapi.PwsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import standin.Phone;
import standin.PwsStandIn;

/** The photo viewer as the file browser opens it, on the phone's own photos and the device's. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerActivityTest {

    /**
     * Holds the device's storage folder in the download test; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by open, or by hand after Open.start; text reads from its layout.
     */
    PhotoViewerActivity viewer;
    /**
     * Looked up inside viewer; shown, the swipes and the touches act on it.
     */
    PhotoPager pager;

    /**
     * Runs after each test even when an assert fails, so an open viewer or device connection
     * doesn't carry into the next test.
     */
    @After
    public void close() {
        Open.close();
        PwsManager.getInstance().disconnectPws();
    }

    /**
     * Writes a solid red w-by-h JPEG at quality 90 and makes the parent folders first; the tests
     * only check the decoded size, not the colour.
     */
    public static void jpeg(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * storage picks where the photo lives (3 for the phone's own DCIM folder, 0 for the device);
     * folder and name pick the photo shown first.
     */
    void open(int storage, String folder, String name) throws Exception {
        viewer = Open.file(storage, folder, name);
        pager = (PhotoPager) viewer.findViewById(R.id.photoviewer_imagePager);
    }

    /** The bitmap the page at this position shows, once its photo is decoded. */
    Bitmap shown(final int position) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals and
        // still has to hand the view out.
        final PhotoView[] view = new PhotoView[1];
        Open.until(() -> {
            View page = Open.page(pager, position);
            // A page that isn't built yet is null; a gone progress bar means the photo or its
            // placeholder has been set.
            if (page != null && page.findViewById(R.id.progressBar).getVisibility() == View.GONE) {
                view[0] = (PhotoView) page.findViewById(R.id.photoviewer_imageView);
            }
            return view[0] != null;
        });
        // The cast holds for decoded photos and placeholders alike, since the test expects both as
        // bitmap drawables.
        return ((BitmapDrawable) view[0].getDrawable()).getBitmap();
    }

    /**
     * Robolectric records the resource a bitmap was decoded from, so the placeholder's drawable id
     * can be compared directly.
     */
    int placeholder(int position) throws Exception {
        return shadowOf(shown(position)).getCreatedFromResId();
    }

    /**
     * Reads a TextView of the viewer's own layout, such as the title or the position counter.
     */
    String text(int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    @Test
    public void localPhotosPageZoomAndShowThePlaceholderOfABrokenOne() throws Exception {
        // What BitmapFactory cannot decode gives null, as on a phone.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        jpeg(new File(dcim, "a.jpg"), 1000, 500);
        // Text bytes under a .jpg name: the file stays in the list but can't be decoded, so its
        // page should get the broken-photo placeholder.
        Files.write(new File(dcim, "b.jpg").toPath(), "not a photo".getBytes());
        File turned = new File(dcim, "c.jpg");
        jpeg(turned, 40, 20);
        // Orientation value 6 is the standard EXIF tag for a quarter turn; saveAttributes writes
        // it into the file so the viewer reads it back.
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();

        // Opened on the first file, so the counter starts at 1 of the folder's 3 photos.
        open(3, dcim.getPath(), "a.jpg");
        // Decoded to the screen's size: 1000 px on a 320x470 screen is sampled by 4.
        assertEquals(250, shown(0).getWidth());
        assertEquals("a.jpg", text(R.id.titleView));
        assertEquals("1 / 3", text(R.id.fileNumberView));
        // Only checked to be filled, since the date comes from the file's own time.
        assertTrue(text(R.id.tv_date).length() > 0);

        // A swipe left moves to the next page, the undecodable b.jpg.
        Open.swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 / 3", text(R.id.fileNumberView));
        assertEquals(R.drawable.img_player_brokenphoto, placeholder(1));

        Open.swipeLeft(pager);
        assertEquals("c.jpg", text(R.id.titleView));
        // Turned by its orientation tag (90 degrees).
        assertEquals(20, shown(2).getWidth());
        assertEquals(40, shown(2).getHeight());

        // Pinched open, the photo is zoomed: a swipe pans it and the page stays.
        Open.touch(pager, new float[] {160, 100}, new float[] {160, 100, 160, 300},
                new float[] {160, 60, 160, 340}, new float[] {160, 20, 160, 380},
                new float[] {160, 20});
        // Each array holds x,y pairs, one pair per finger. The touch above spread two fingers from
        // 200 to 360 px apart; this one-finger drag from x 20 to 300 would turn the page if the
        // photo weren't zoomed.
        Open.touch(pager, new float[] {20, 200}, new float[] {100, 200}, new float[] {200, 200},
                new float[] {300, 200}, new float[] {300, 200});
        // Still on the last page, index 2: the drag panned the zoomed photo instead.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void aZoomedPhotoKeepsThePagerStillWhileANeighbourLoads() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // Small photos, so the neighbour at position 1 decodes quickly.
        jpeg(new File(dcim, "a.jpg"), 40, 20);
        jpeg(new File(dcim, "b.jpg"), 40, 20);
        open(3, dcim.getPath(), "a.jpg");
        // Waits until the neighbour page is built and decoded, so Open.page can return it below.
        shown(1);
        // The same pinch as in the first test zooms the photo on page 0.
        Open.touch(pager, new float[] {160, 100}, new float[] {160, 100, 160, 300},
                new float[] {160, 60, 160, 340}, new float[] {160, 20, 160, 380},
                new float[] {160, 20});

        // The neighbour's photo comes in, as a download does, while the current one is zoomed.
        PhotoView neighbour =
                (PhotoView) Open.page(pager, 1).findViewById(R.id.photoviewer_imageView);
        // A new bitmap on the neighbour, as a finished download gives, must not reset the current
        // page's zoom.
        neighbour.setImageBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        Open.swipeLeft(pager);
        // Still page 0: the zoom held, so the swipe only panned.
        assertEquals(0, pager.getCurrentItem());

        // Pinched shut, the photo is whole again and the pager swipes.
        Open.touch(pager, new float[] {160, 20}, new float[] {160, 20, 160, 380},
                new float[] {160, 60, 160, 340}, new float[] {160, 100, 160, 300},
                new float[] {160, 100});
        // With the zoom undone, the same swipe turns to page 1.
        Open.swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void devicePhotosAreDownloadedAndAnUnreachableOneShowsItsPlaceholder() throws Exception {
        // The device's SD storage; the other PwsStandIn storage arguments are left null here.
        File sd = tmp.newFolder("sd");
        jpeg(new File(sd, "DCIM/p.jpg"), 40, 20);
        jpeg(new File(sd, "DCIM/q.jpg"), 40, 20);
        PwsStandIn device = new PwsStandIn(sd, null, null, null);
        // Started before the browser launches; the finally block stops it even if an assert fails.
        device.start();
        try {
            Phone.launch();
            // Storage 0 with a path from the device's root opens a photo the device serves, not a
            // local file.
            open(0, "/DCIM", "p.jpg");
            // A width of 40 means the downloaded file was decoded at full size.
            assertEquals(40, shown(0).getWidth());
            // Closed so that only the next viewer is open.
            Open.close();

            // Gone from the device since the list was read: its download fails (404).
            Intent gone = Open.browse(0, true, "/DCIM", "q.jpg");
            // The intent is built while q.jpg still exists, so it is still listed and only its
            // download fails.
            new File(sd, "DCIM/q.jpg").delete();
            viewer = Open.start(gone);
            pager = (PhotoPager) viewer.findViewById(R.id.photoviewer_imagePager);
            // A failed download gets the interrupt placeholder, not the broken-photo one that a
            // bad decode gets.
            assertEquals(R.drawable.img_player_interrupt_photo, placeholder(1));
            Open.close();

            // The device goes away between the listing and the download.
            Intent intent = Open.browse(0, true, "/DCIM", "p.jpg");
            // Stopped after the intent is built, so the viewer has a listing it can no longer
            // download from.
            device.stop();
            viewer = Open.start(intent);
            pager = (PhotoPager) viewer.findViewById(R.id.photoviewer_imagePager);
            assertEquals(R.drawable.img_player_interrupt_photo, placeholder(0));
        } finally {
            // Runs however the try ends, so a failing assert doesn't leave the device serving into
            // later tests.
            device.stop();
        }
    }
}

/*
 * Checks the two steps PhotoUtils uses to show a photo upright: getOrientation reads a file's EXIF
 * orientation, and rotateBitmap turns or mirrors a bitmap to match it. The orientation helper
 * writes a 40 by 20 JPEG, sets the tag as EXIF text when one is given, and reads it back, so the
 * tag values are checked against the ExifInterface constants. Rotations are checked by size and,
 * for the diagonal mirrors, by where one marked pixel lands.
 */
package com.draratro.filemgr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import com.draratro.filemgr.player.photo.PhotoViewerActivityTest;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Real pixels (native graphics), so that a mirrored photo shows where its corners go. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A null tag leaves the file untagged.
     */
    int orientation(String tag) throws Exception {
        File f = tmp.newFile();
        PhotoViewerActivityTest.jpeg(f, 40, 20);
        if (tag != null) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, tag);
            exif.saveAttributes();
        }
        return PhotoUtils.getOrientation(f.getPath());
    }

    @Test
    public void turnsAPhotoByItsExifOrientation() throws Exception {
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.RGB_565);
        // The EXIF text "6" reads back as ROTATE_90, and "8" reads back as ROTATE_270 further
        // down.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, orientation("6"));
        Bitmap turned = PhotoUtils.rotateBitmap(photo, ExifInterface.ORIENTATION_ROTATE_90);
        // A quarter turn swaps the sides, so 40 by 20 becomes 20 by 40.
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, orientation("8"));
        assertEquals(20, PhotoUtils.rotateBitmap(photo, ExifInterface.ORIENTATION_ROTATE_270).getWidth());
        Bitmap upsideDown = PhotoUtils.rotateBitmap(photo, ExifInterface.ORIENTATION_ROTATE_180);
        // A half turn keeps the size but still gives a new bitmap, unlike the upright cases below,
        // which hand back the same instance.
        assertNotSame(photo, upsideDown);
        assertEquals(40, upsideDown.getWidth());

        // Upright, untagged or unreadable: the photo stays as it is.
        assertSame(photo, PhotoUtils.rotateBitmap(photo, ExifInterface.ORIENTATION_NORMAL));
        assertEquals(ExifInterface.ORIENTATION_UNDEFINED, orientation(null));
        // A file that does not exist gives 0, the same value as ORIENTATION_UNDEFINED, rather than
        // an exception.
        assertEquals(0, PhotoUtils.getOrientation(new File(tmp.getRoot(), "none.jpg").getPath()));
        assertSame(photo, PhotoUtils.rotateBitmap(photo, ExifInterface.ORIENTATION_UNDEFINED));

        // Mirrored about a diagonal: the one from the top left (transpose), or the other.
        Bitmap marked = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        marked.setPixel(2, 0, Color.RED);
        // Transpose swaps x and y, so the red pixel at (2, 0) lands at (0, 2).
        assertEquals(Color.RED, PhotoUtils.rotateBitmap(marked, ExifInterface.ORIENTATION_TRANSPOSE).getPixel(0, 2));
        // Transverse mirrors about the other diagonal of the 40 by 20 bitmap: x becomes 20 - 1 - y
        // = 19, and y becomes 40 - 1 - x = 37.
        assertEquals(Color.RED, PhotoUtils.rotateBitmap(marked, ExifInterface.ORIENTATION_TRANSVERSE).getPixel(19, 37));
    }
}

/*
 * Checks the order in which PhotoViewer prepares photos, without any UI. Five TestPhotos go into
 * the play list, setCurrent picks one, and a listener queues each position that updatePhoto
 * reports. TestPhoto prepares like a LocalPhoto unless it is broken, in which case doPrepare
 * throws as a failed download would. It also records release, so the test can check what remove
 * does.
 */
package com.draratro.filemgr.player.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.draratro.filemgr.filebrowse.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

    /** A local photo, or one whose download fails. */
    static class TestPhoto extends LocalPhoto {
        /**
         * When true, doPrepare always fails, and the viewer is expected to mark the photo IOERROR.
         */
        final boolean broken;
        /**
         * Set by release in place of real cleanup; only the test reads it.
         */
        boolean released;

        TestPhoto(String name, boolean broken) {
            super(fileInfo(name));
            this.broken = broken;
        }

        @Override
        public void doPrepare(Context c, int no) throws InterruptedException,
                ExecutionException, IOException {
            if (broken) {
                // The IOException is wrapped in an ExecutionException, the form a failed future's
                // get throws.
                throw new ExecutionException(new IOException("download failed"));
            }
            super.doPrepare(c, no);
        }

        @Override
        public void release() {
            released = true;
        }
    }

    /**
     * Only a name and a file URI under /sdcard/DCIM; the local file is expected to come from that
     * URI's path.
     */
    static FileInfo fileInfo(String name) {
        FileInfo fi = new FileInfo();
        fi.fileName = name;
        fi.fileUri = Uri.parse("file:///sdcard/DCIM/" + name);
        return fi;
    }

    @Test
    public void preparesTheCurrentPhotoFirstThenItsNeighbours() throws Exception {
        PhotoViewer viewer = new PhotoViewer();
        viewer.setup(RuntimeEnvironment.getApplication());
        // updatePhoto may come from another thread, so positions are queued and polled with a
        // timeout.
        final BlockingQueue<Integer> told = new LinkedBlockingQueue<Integer>();
        viewer.setPhotoViewerListener(new PhotoViewer.PhotoViewerListener() {
            public void updatePhoto(Photo p, int no) {
                told.add(no);
            }
        });
        TestPhoto[] photos = { new TestPhoto("a.jpg", false), new TestPhoto("b.jpg", true),
                new TestPhoto("c.jpg", false), new TestPhoto("d.jpg", false),
                new TestPhoto("e.jpg", false) };
        for (Photo p : photos) {
            viewer.addPhotoToPlayList(p);
        }

        viewer.setCurrent(2);
        // Current 2 is prepared first, then the next (3), then the previous (1); broken b.jpg is
        // still reported. Photos 0 and 4 are two away and stay NOTREADY.
        assertEquals(Arrays.asList(2, 3, 1), Arrays.asList(take(told), take(told), take(told)));
        assertEquals("/sdcard/DCIM/c.jpg", photos[2].getLocalFile().getPath());
        assertEquals(Photo.Status.READY, photos[3].getStatus());
        assertEquals(Photo.Status.IOERROR, photos[1].getStatus());
        assertEquals(Photo.Status.NOTREADY, photos[0].getStatus());
        assertEquals(Photo.Status.NOTREADY, photos[4].getStatus());

        // After a removal the same index holds the next photo, whose new neighbour gets prepared.
        viewer.remove(2);
        // remove releases the photo it takes out of the list.
        assertTrue(photos[2].released);
        assertEquals(4, viewer.getPlayList().size());
        // Index 2 now holds d.jpg, already READY, and e.jpg has moved to 3 as its new next
        // neighbour.
        viewer.setCurrent(2);
        // Only the new neighbour is reported; the photos at 2 and 1 were already prepared or
        // failed, which the empty poll below confirms.
        assertEquals(Integer.valueOf(3), take(told));
        assertEquals(Photo.Status.READY, photos[4].getStatus());
        // 200 ms with no report is taken to mean there will be no further updatePhoto call.
        assertNull(told.poll(200, TimeUnit.MILLISECONDS));
    }

    private static Integer take(BlockingQueue<Integer> queue) throws InterruptedException {
        // Waits up to five seconds per report; a missing one gives null, and the assertEquals then
        // fails.
        return queue.poll(5, TimeUnit.SECONDS);
    }
}

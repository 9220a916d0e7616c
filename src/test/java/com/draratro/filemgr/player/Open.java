/*
 * Opens files in the app's players the way the file browser and the system would, and drives them
 * from tests. browse lists a folder, keeps the files of the opened file's content type, stores
 * that list and the file's index in PlayerShareDataAccess, and returns the intent for the matching
 * player. start turns that intent into a Robolectric activity and records it so that close can
 * tear down every player started since. until, touch, swipeLeft and page pump the main looper,
 * build touch gestures and find the pager's laid-out pages. browse must run before start, because
 * the player reads the shared list when it is created.
 */
package com.draratro.filemgr.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.draratro.filemgr.database.CoreDbHelper.FileExtensionTable.ExtensionDbInfo;
import com.draratro.filemgr.database.ExtensionDbClient;
import com.draratro.filemgr.filebrowse.ExtensionUtils;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.filebrowse.FileKit;
import com.draratro.filemgr.filebrowse.FileSort;
import com.draratro.filemgr.player.movie.MoviePlayerActivity;
import com.draratro.filemgr.player.music.MusicPlayerActivity;
import com.draratro.filemgr.player.photo.PhotoViewerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens a file in its player as the file browser does (BrowseFragment.openFileOnThisApp). */
public final class Open {

    /** Lists the folder as the browser does, then opens the named file with its folder's list. */
    public static <T extends Activity> T file(int storageType, String folder, String name)
            throws Exception {
        return start(browse(storageType, true, folder, name));
    }

    /** Starts the player as Android does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        // The activity class comes from the intent's component, and the intent is passed on so the
        // activity's getIntent returns it.
        ActivityController<? extends Activity> player = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()),
                intent);
        started.add(player);
        // setup takes the activity through create, start, post-create, resume and visible, so the
        // returned player is fully shown.
        return (T) player.setup().get();
    }

    /**
     * The list is static and shared across every test in the JVM, so each test class calls close
     * after each test to empty it.
     */
    static final List<ActivityController<? extends Activity>> started =
            new ArrayList<ActivityController<? extends Activity>>();

    /** Leaves the players started since the last call, as the Back key does. */
    public static void close() {
        for (ActivityController<? extends Activity> player : started) {
            // finish comes before the lifecycle teardown so the player sees isFinishing as true
            // while it pauses and is destroyed.
            player.get().finish();
            player.pause().stop().destroy();
        }
        started.clear();
    }

    /**
     * The browser's part: lists the folder of a volume (writable or not) and hands the player the
     * named file's list.
     */
    public static Intent browse(int storageType, boolean writable, String folder, String name)
            throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ExtensionDbInfo ext = ExtensionDbClient.getInstance().getExtDbInfo(name);
        // contentType 0 opens the photo viewer, 1 opens the movie player, and any other value
        // opens the music player.
        Class<? extends Activity> player = ext.contentType == 0 ? PhotoViewerActivity.class
                : ext.contentType == 1 ? MoviePlayerActivity.class : MusicPlayerActivity.class;
        List<FileInfo> files = FileKit.getFileKit(app, storageType).getFileList(folder, writable);
        // The folder is sorted before filtering, so the list order and the index match the
        // browser's order: DCIM with a.jpg and b.jpg gives a.jpg index 0.
        FileSort.sort(files, true);
        String[] exts = ExtensionUtils.getExtensions(app, ext.contentType, true);
        List<FileInfo> list = new ArrayList<FileInfo>();
        int index = -1;
        for (FileInfo fi : files) {
            if (!fi.isDirectory
                    && Arrays.binarySearch(exts, ExtensionUtils.getExtension(fi.fileName)) >= 0) {
                // index counts positions in the filtered list, not in files. It stays -1 if the
                // name is absent, and if two entries match the later one wins.
                index = fi.fileName.equals(name) ? list.size() : index;
                list.add(fi);
            }
        }
        PlayerShareDataAccess.getInstance().setShareData(index, list);
        return new Intent(app, player).putExtra("rootDispName", "Phone");
    }

    /**
     * Runs the main looper a frame at a time until the condition holds (background work goes on
     * meanwhile).
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        // The loop runs at most 500 rounds, each advancing 16 ms of looper time and waiting 20 ms
        // of real time. That gives about 8 s of virtual time and over 10 s of wall time before it
        // gives up.
        for (int i = 0; i < 500; i++) {
            // Advancing the paused main looper by one frame runs every task and delayed message
            // that falls due in that frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.call()) {
                return;
            }
            // The real sleep lets background threads, such as downloads and deletes, make progress
            // between checks.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Touches the view with one finger per (x, y) pair of each step. */
    public static void touch(View view, float[]... steps) {
        // All events of one gesture share this down time, and each step is stamped 20 ms after the
        // one before it.
        long down = SystemClock.uptimeMillis();
        for (int s = 0; s < steps.length; s++) {
            int n = steps[s].length / 2;
            int prev = s == 0 ? 0 : steps[s - 1].length / 2;
            // The first step is DOWN and the last is UP. A step with more fingers than the step
            // before is POINTER_DOWN carrying the new finger's index n - 1, and any other step is
            // MOVE. For example, steps of 1, 2, 2 and 2 fingers give DOWN, POINTER_DOWN(1), MOVE,
            // UP.
            int action = s == 0 ? MotionEvent.ACTION_DOWN : s == steps.length - 1
                    ? MotionEvent.ACTION_UP : n > prev ? MotionEvent.ACTION_POINTER_DOWN
                            | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                            : MotionEvent.ACTION_MOVE;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
            for (int p = 0; p < n; p++) {
                props[p] = new MotionEvent.PointerProperties();
                // Pointer IDs equal the pointer indices, so finger p keeps the same ID in every
                // step.
                props[p].id = p;
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = steps[s][2 * p];
                coords[p].y = steps[s][2 * p + 1];
            }
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * s, action, n, props,
                    coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
    }

    /** Swipes the pager to its next page and lets it settle. */
    public static void swipeLeft(ViewPager pager) {
        // One finger drags from x 300 to x 20 at y 200, a leftward swipe of 280 px. The last two
        // steps sit at the same point, so the finger stops before it lifts.
        touch(pager, new float[] {300, 200}, new float[] {250, 200}, new float[] {150, 200},
                new float[] {20, 200}, new float[] {20, 200});
        // The pager scrolls as frames are drawn, and settles at the next frame after the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Nothing draws frames here, so the scroll is advanced by calling computeScroll directly
        // after the looper time has passed.
        pager.computeScroll();
        pager.computeScroll();
    }

    /** The page the pager shows at this position, once laid out; null if it has none. */
    public static View page(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A laid-out pager places page n at n times its width: with a width of 480, page 2
            // starts at 960. Pages not yet laid out or not created are not found, and the method
            // returns null for them.
            if (pager.getChildAt(i).getLeft() == position * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }
}

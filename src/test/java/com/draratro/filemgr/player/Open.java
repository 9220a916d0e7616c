package com.draratro.filemgr.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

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

/** Opens a file in its player as the file browser does (BrowseFragment.openFileOnThisApp). */
public final class Open {

    /** Lists the folder as the browser does, then opens the named file with its folder's list. */
    public static <T extends Activity> T file(int storageType, String folder, String name)
            throws Exception {
        return start(browse(storageType, folder, name));
    }

    /** Starts the player as Android does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        return (T) Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName()), intent).setup().get();
    }

    /** The browser's part: lists the folder and hands the player the named file's list. */
    public static Intent browse(int storageType, String folder, String name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ExtensionDbInfo ext = ExtensionDbClient.getInstance().getExtDbInfo(name);
        Class<? extends Activity> player = ext.contentType == 0 ? PhotoViewerActivity.class
                : ext.contentType == 1 ? MoviePlayerActivity.class : MusicPlayerActivity.class;
        List<FileInfo> files = FileKit.getFileKit(app, storageType).getFileList(folder, true);
        FileSort.sort(files, true);
        String[] exts = ExtensionUtils.getExtensions(app, ext.contentType, true);
        List<FileInfo> list = new ArrayList<FileInfo>();
        int index = -1;
        for (FileInfo fi : files) {
            if (!fi.isDirectory
                    && Arrays.binarySearch(exts, ExtensionUtils.getExtension(fi.fileName)) >= 0) {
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
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}

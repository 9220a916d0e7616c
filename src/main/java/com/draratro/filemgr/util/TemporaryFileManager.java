/*
 * Keeps a process-wide record of temporary files under a ".cache" folder inside an app-named
 * directory on external storage, so they can be deleted together. setup must run first with a
 * Context: it creates the folder, adopts any files already in it except "cache.db", and deletes
 * them through clean. getTempFile creates and records new files, and re-runs setup when the folder
 * is missing. releaseFile deletes one file early, and isCacheDir tells callers whether a path
 * names this folder.
 */
package com.draratro.filemgr.util;

import android.content.Context;
import android.os.Environment;

import com.draratro.filemgr.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TemporaryFileManager {

    public static final String DIR = ".cache";
    /**
     * The single shared instance; every caller reaches the same tempDir, context and tempFileList
     * through getInstance.
     */
    static TemporaryFileManager _instance = new TemporaryFileManager();

    File tempDir;
    Context context;
    /**
     * Files still waiting for deletion; an entry stays here until clean or releaseFile removes it.
     */
    List<File> tempFileList = new ArrayList<File>();

    static class FilenameFilterImpl implements FilenameFilter {
        @Override
        public boolean accept(final File dir, final String filename) {
            // Keeps "cache.db" out of the adopted list, so the clean call in setup leaves it in
            // place.
            return !filename.equals("cache.db");
        }
    }

    public static TemporaryFileManager getInstance() {
        return _instance;
    }

    public void setup(final Context ctx) {
        this.context = ctx;
        final File sdcard = Environment.getExternalStorageDirectory();
        if (null != sdcard) {
            final File parent = new File(sdcard, context.getString(R.string.auto_dir_parent));
            tempDir = new File(parent, DIR);

            // mkdirs returns false when the folder already exists, so existence is checked
            // afterward instead of using its result.
            tempDir.mkdirs();
            if (!tempDir.exists()) {
                LogMgr.warn("tempDir not exist." + tempDir);
                // null marks the folder as unusable, and getTempFile then calls setup again.
                tempDir = null;
            } else {
                // Files left over from an earlier run are adopted and then deleted by clean(). A
                // folder that can't be listed gives none.
                final File[] files = tempDir.listFiles(new FilenameFilterImpl());
                if (files != null) {
                    tempFileList.addAll(Arrays.asList(files));
                }
                clean();
            }
        }
    }

    public void clean() {
        final Iterator<File> it = tempFileList.iterator();
        while (it.hasNext()) {
            final File file = it.next();
            final boolean deleted = file.delete();
            LogMgr.debug("delete", file, deleted);
            // The entry is dropped whether or not delete succeeded, so a file that could not be
            // deleted is no longer tracked.
            it.remove();
        }
    }

    public File getTempDir() {
        return tempDir;
    }

    public File getTempFile(final String prefix, final String suffix) throws IOException {
        // Recovers when the folder was never set up or has been removed since, using the Context
        // stored by the last setup.
        if (null == tempDir || !tempDir.exists()) {
            setup(context);
        }
        // A null suffix is passed through, so File.createTempFile uses its default ".tmp", while
        // "txt" becomes ".txt". If tempDir is still null, the file is created in the system
        // default temporary directory.
        final File file = File.createTempFile(prefix, null != suffix ? "." + suffix : suffix, tempDir);
        tempFileList.add(file);
        return file;
    }

    public void releaseFile(final File file) {
        if (!file.delete()) {
            LogMgr.debug("Cannot delete file", file);
        }
        // Removed from tracking even when delete fails.
        tempFileList.remove(file);
    }

    public boolean isCacheDir(final String file) {
        boolean result = false;

        if (null != tempDir) {
            try {
                final String path = tempDir.getPath();
                final String canonicalPath = tempDir.getCanonicalPath();
                // Matches either the path as built or its canonical form, so a caller passing the
                // resolved path of the folder also gets true.
                if (path.equals(file) || canonicalPath.equals(file)) {
                    result = true;
                }
                return result;
            } catch (final IOException e) {
                LogMgr.error("failed getCanonicalPath.");
            }
        }

        // Reached only when tempDir is null or getCanonicalPath failed; it rebuilds the expected
        // path from external storage and compares only the uncanonicalized form.
        final File sdcard = Environment.getExternalStorageDirectory();
        if (null != sdcard) {
            final File parent = new File(sdcard, context.getString(R.string.auto_dir_parent));
            final File tmpDir = new File(parent, DIR);
            final String path = tmpDir.getPath();
            if (path.equals(file)) {
                result = true;
            }
        }

        return result;
    }

}

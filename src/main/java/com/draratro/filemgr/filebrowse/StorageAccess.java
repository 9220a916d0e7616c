package com.draratro.filemgr.filebrowse;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.draratro.filemgr.R;
import com.draratro.filemgr.database.MimeTypeInfo;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.StringUtils;
import com.draratro.filemgr.util.TestModeManager;
import com.draratro.filemgr.webapi.WebApiHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * Utility class for storage access.
 * ストレージアクセス用ユーティリティクラス.
 */
public class StorageAccess {

    /** MediaStore volume name of the external storage. */
    static final String EXTERNAL_URI = "external";

    /** Mount list file. */
    static final String PROC_MOUNTS = "/proc/mounts";

    /**
     * Executor for access tasks.
     * アクセス処理用エグゼキュータ.
     */
    static Executor executor = new WebApiHelper.ThreadPerTaskExecutor();

    /**
     * SDカード等の外部書き込み可能ボリュームの候補値.
     * <ul>
     * <li>/mnt : 外部ストレージのマウントポイントの候補.</li>
     * <li>/storage : /storage/emulated/0 や、
     *                /storage/sdcard など複数の外部ストレージパスのマウントポイントの候補.</li>
     * </ul>
     */
    public static final String[] STORAGE_PARENTS = { "/mnt", "/storage" };

    /** FSTABファイルの候補値. */
    static final String[] FSTAB_FILES = { "/system/etc/vold.fstab", "/etc/vold.fstab" };

    /**
     * Checks whether the storage is writable by creating a check directory (Android 4.4 and later).
     * チェック用ディレクトリを作成して書き込み可能か判定する.
     *
     * @param path ストレージルートパス
     * @return 書き込み可能、またはAndroid4.4未満の場合はtrue.
     */
    public static boolean isWritableStorage(String path) {
        // Below Android 4.4 no check is made and the result is always true; from 4.4 on the answer
        // comes from actually touching the file system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // A directory, not a file, is used as the probe, so mkdir succeeds only where the
            // caller may create entries directly under the storage root.
            File writableCheckFile = new File(path, ".com.draratro.filemgr.writableCheck");
            if (writableCheckFile.exists()) {
                // A probe left behind by an earlier call is removed here, and being able to delete
                // it counts as writable; no new probe is created in this case.
                return writableCheckFile.delete();
            } else {
                if (writableCheckFile.mkdir()) {
                    // The probe is removed at once so nothing stays on the storage; the result of
                    // this delete does not change the answer.
                    writableCheckFile.delete();
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Get file list.
     * ファイル一覧取得.
     *
     * @param context Context.
     * @param fldPath Folder path.
     * @param writable Writable.
     * @return ファイル一覧.
     */
    public static FutureTask<List<FileInfo>> getFileList(final Context context, final String fldPath,
            final boolean writable) {
        // Returns at once; the list, or any exception thrown while building it, is delivered
        // through get() on the returned task.
        LogMgr.debug("called.", fldPath);
        Callable<List<FileInfo>> callable = new Callable<List<FileInfo>>() {
            @Override
            public List<FileInfo> call() throws Exception {
                return innerGetFileList(context, fldPath, writable);
            }
        };

        FutureTask<List<FileInfo>> task = new AccessTask<List<FileInfo>>(callable);
        executor.execute(task);
        return task;
    }

    /**
     * Internal get file list.
     * ファイル一覧内部処理.
     *
     * @param context Context.
     * @param fldPath Folder path.
     * @param writable Folder Writable.
     * @return ファイル一覧.
     */
    static List<FileInfo> innerGetFileList(Context context, String fldPath, boolean writable) {
        LogMgr.debug("called.", fldPath);
        List<FileInfo> fileInfos = new ArrayList<>();
        File fldFile = new File(fldPath);
        // listFiles() returns null when the path is not a directory or cannot be read; that case
        // yields an empty list rather than an error.
        File[] children = fldFile.listFiles();
        if (children != null) {
            for (File child : children) {
                // fldPath is passed so createFileInfo can still build a path from folder and name
                // when the canonical path cannot be resolved.
                FileInfo fi = createFileInfo(child, fldPath, null, writable);
                fileInfos.add(fi);
            }
        }
        return fileInfos;
    }

    /**
     * Get the top-level parent directory of the external storage path.
     * 外部ストレージパスの最上位の親ディレクトリを取得.
     *
     * @return 親パス
     */
    public static String getInternalParentPath() {
        String parentPath = Environment.getExternalStorageDirectory().getPath();
        LogMgr.debug("path", parentPath);
        // Stops only when the sole '/' is the leading one, so the result is a single top-level
        // segment; for example /storage/emulated/0 ends as /storage.
        while (parentPath.lastIndexOf("/") != 0) {
            parentPath = StringUtils.getParentPath(parentPath, false);
        }
        return parentPath;
    }

    /**
     * Add writable storages under the path to the list.
     * 書き込み可能なストレージをリストに追加.
     *
     * @param path path root path.
     * @param list list file list.
     * @throws IOException IO Error occurred.
     */
    public static void addWritableStorageFiles(String path, List<File> list) throws IOException {
        LogMgr.debug("called", path);
        File file = new File(path);
        // Does nothing when the path is missing or cannot be listed; entries already in the list
        // are left untouched.
        if (file.exists() && file.listFiles() != null) {
            for (File root : file.listFiles()) {
                if (TestModeManager.isTestMode()) {
                    LogMgr.debug("path", root.getPath());
                    LogMgr.debug(" CanonicalPath", root.getCanonicalPath());
                    LogMgr.debug(" canWrite", root.canWrite());
                }

                // Both the raw and the canonical path are checked, so a symlink pointing at the
                // primary storage is also skipped.
                if (isInternalStoragePath(root.getPath())
                        || isInternalStoragePath(root.getCanonicalPath())) {
                    continue;
                }

                if (root.canWrite()) {
                    boolean isContains = false;
                    // Duplicates are detected by absolute or canonical path, so two links to the
                    // same mount are added only once and the entry already in the list wins.
                    for (File l : list) {
                        if (root.getAbsolutePath().equals(l.getAbsolutePath())
                                || root.getCanonicalPath().equals(l.getCanonicalPath())) {
                            isContains = true;
                            if (TestModeManager.isTestMode()) {
                                LogMgr.debug(root.getCanonicalPath() + " is already exists.");
                            }
                            break;
                        }
                    }

                    if (!isContains) {
                        LogMgr.debug("add.", root);
                        list.add(root);
                    }
                }
            }
        }
    }

    /**
     * Determine whether the internal storage path of the specified.
     * 内部ストレージパスか否かを判定.
     *
     * @param path ストレージパス.
     * @return 内部ストレージのパスの場合はtrue.
     */
    public static boolean isInternalStoragePath(String path) {
        // path must not be null. Matching is exact string equality, so a trailing slash or a
        // different spelling of the same directory does not count.
        return path.equals("/storage/emulated/legacy") || path.equals(getExternalStoragePath());
    }

    /**
     * Get mounted Storage.
     * マウントされてるストレージを取得.
     *
     * @param context Context.
     * @return　ストレージ一覧. mounted storage list.
     */
    public static List<FileInfo> getMountedStorages(Context context) {
        // The primary external storage always goes first, followed by vold fstab entries and then
        // resource candidates; contains() checks keep each path only once.
        List<String> list = new ArrayList<>();
        String storagePath = StorageAccess.getExternalStoragePath();
        list.add(storagePath);

        addStoragePathFromFstab(list, storagePath);
        addStoragePathFromArray(context, list);

        LogMgr.debug("storages", list);
        // Removal goes through the iterator because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            String item = it.next();
            if (!isMounted(item)) {
                it.remove();
            }
        }

        List<FileInfo> ret = new ArrayList<>();
        for (String item : list) {
            // absolutePath is the storage path itself, so it becomes filePath if the canonical
            // path cannot be resolved.
            FileInfo fi = createFileInfo(new File(item), null, item, true);

            // Only the primary external storage gets the localized display name; other storages
            // keep their directory name.
            if (isExternalStoragePath(item)) {
                fi.fileName = context.getString(R.string.sdcard_root);
            }
            ret.add(fi);
        }

        return ret;
    }

    /**
     * Get storage path from VoldConfFiles.
     * VoldConfFilesからストレージのパスを取得する.
     */
    public static void addStoragePathFromFstab(List<String> list, String storagePath) {

        Scanner scanner = null;
        try {
            File file = null;
            // Only the first fstab candidate that exists is read; later candidates are ignored
            // even when it holds no mount lines.
            for (int i = 0; i < FSTAB_FILES.length; i++) {
                file = new File(FSTAB_FILES[i]);
                if (file.exists()) {
                    break;
                }
            }

            if ((file == null) || !file.exists()) {
                return;
            }

            scanner = new Scanner(new FileInputStream(file));
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // Lines look like "dev_mount sdcard /mnt/sdcard auto ..."; the third
                // whitespace-separated token, here /mnt/sdcard, is the mount point.
                if (line.startsWith("dev_mount") || line.startsWith("fuse_mount")) {
                    String[] param = line.split("[\\s\\t]+");
                    // Lines with fewer than three tokens are skipped so param[2] cannot go out of
                    // bounds.
                    if (param.length > 2) {
                        String path = param[2];
                        if (!list.contains(path)) {
                            list.add(path);
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // Only FileNotFoundException is caught; storages gathered before the failure stay in
            // the list.
            LogMgr.warn("error failed mountedStorage scan. ", e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    /**
     * Add the existing candidate storage paths from resources.
     * リソースの候補パスのうち存在するものを候補に追加する.
     *
     * @param context context.
     * @param list storage list
     */
    public static void addStoragePathFromArray(Context context, List<String> list) {

        String[] addList = context.getResources().getStringArray(R.array.storage_path_list);
        for (String path : addList) {
            File file = new File(path);
            // A resource candidate is added only when it exists on this device and is not already
            // in the list.
            if (!list.contains(path) && file.exists()) {
                list.add(path);
            }
        }
    }

    /**
     * マウント状況をチェックする.
     * Check for mounting status.
     * @param path ストレージのパス
     * @return true マウントされている
     */
    public static boolean isMounted(String path) {
        boolean isMounted = false;
        Scanner scanner = null;
        try {
            scanner = new Scanner(new FileInputStream(new File(PROC_MOUNTS)));
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // Matching is by substring anywhere in the line, so a path that is a prefix of
                // another mount point, or that appears in the device or option columns, also
                // counts as mounted.
                if (line.contains(path)) {
                    isMounted = true;
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            // When /proc/mounts cannot be opened every path is reported as not mounted.
            LogMgr.warn("error failed mountedStorage scan.", e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return isMounted;
    }

    /**
     * Get EXTERNAL STORAGE PATH.
     * 外部ストレージのパス取得.
     *
     * @return 外部ストレージのパス
     */
    public static String getExternalStoragePath() {
        File file = Environment.getExternalStorageDirectory();
        // Returns null when the platform reports no external storage directory.
        return (file == null) ? null : file.getPath();
    }

    /**
     * Determine whether the path of the external storage.
     * SDCARDのパスか否かを判定.
     *
     * @param path ストレージパス.
     * @return TRUE : SDCARDのパス.
     */
    public static boolean isExternalStoragePath(String path) {
        LogMgr.debug("called.", path);
        // path must not be null; comparison is exact, as in isInternalStoragePath.
        return (path.equals(getExternalStoragePath()));
    }

    /**
     * Convert file to FileInfo.
     * ローカルまたはSDカードのファイルを公開用のクラスに変換する.
     *
     * @param file File.
     * @param fldPath Folder path.
     * @param absolutePath Absolute path.
     * @param writable Writable.
     * @return FileInfo file info.
     */
    public static FileInfo createFileInfo(File file, String fldPath, String absolutePath, boolean writable) {
        LogMgr.debug("called.", fldPath, absolutePath, writable);
        FileInfo fi = new FileInfo();
        fi.fileName = file.getName();
        fi.isDirectory = file.isDirectory();
        fi.lastUpdateDate = file.lastModified();
        // length() is 0 for a missing file and unspecified for a directory, so fileSize only has
        // meaning for regular files.
        fi.fileSize = file.length();
        try {
            // The canonical path is preferred so symlinked locations collapse to one filePath.
            fi.filePath = file.getCanonicalPath();
        } catch (IOException e) {
            // Fallback order is the given absolutePath, then folder plus name; the "/" check
            // avoids a double slash at the root, e.g. "/" and "a.txt" give "/a.txt".
            fi.filePath = absolutePath;
            if (absolutePath == null && fldPath != null) {
                String folderPath = fldPath.equals("/") ? fldPath : fldPath + "/";
                fi.filePath = folderPath + fi.fileName;
            }
        }
        fi.fileUri = Uri.fromFile(file);
        fi.storageType = FileKit.STORAGE_LOCAL;
        fi.writable = writable;
        LogMgr.debug(fi.toString());
        return fi;
    }

    /**
     * Get file list.
     * ファイル一覧取得.
     *
     * @param context Context.
     * @param contentType Content type.
     * @param rootPath Root path.
     * @param writable Writable.
     * @return ファイル一覧.
     */
    public static FutureTask<List<FileInfo>> getFileList(final Context context, final int contentType,
            final String rootPath, final boolean writable) {
        LogMgr.debug("called.", contentType);
        Callable<List<FileInfo>> callable = new Callable<List<FileInfo>>() {
            @Override
            public List<FileInfo> call() throws Exception {
                return innerGetFileList(context, contentType, rootPath, writable);
            }
        };

        FutureTask<List<FileInfo>> task = new AccessTask<List<FileInfo>>(callable);
        executor.execute(task);
        return task;
    }

    /**
     * Internal get file list.
     * ファイル一覧内部処理.
     *
     * @param context Context.
     * @param contentType Content type.
     * @param rootPath Root Path.
     * @param writable Folder Writable.
     * @return ファイル一覧.
     */
    static List<FileInfo> innerGetFileList(Context context, int contentType, String rootPath, boolean writable) {
        // Content types 0 to 3 map to images, videos, audio and documents; any other value returns
        // null, not an empty list.
        List<FileInfo> files = null;
        switch (contentType) {
            case MimeTypeInfo.CONTENT_TYPE_IMAGE:
                files = getExternalImages(context, rootPath, writable);
                break;
            case MimeTypeInfo.CONTENT_TYPE_VIDEO:
                files = getExternalVideos(context, rootPath, writable);
                break;
            case MimeTypeInfo.CONTENT_TYPE_AUDIO:
                files = getExternalAudios(context, rootPath, writable);
                break;
            case MimeTypeInfo.CONTENT_TYPE_DOCUMENT:
                files = getExternalDocuments(context, rootPath, writable);
                break;
            default:
                break;
        }
        return files;
    }

    /**
     * Get external images.
     * MediaStoreからSDカードの画像一覧を取得.
     *
     * @param context context.
     * @param rootPath Root Path.
     * @param writable Folder Writable.
     * @return FileInfo list.
     */
    static List<FileInfo> getExternalImages(Context context, String rootPath, boolean writable) {
        List<FileInfo> fileInfos = new ArrayList<>();
        String[] projection = {
                MediaStore.Images.Media.DATA
        };
        // The extension list is searched with binary search in getExternalMediaFile, so it must
        // come back sorted.
        String[] exts = ExtensionUtils.getExtensions(context, MimeTypeInfo.CONTENT_TYPE_IMAGE, false);
        // The internal volume is queried before the external one, and the results are concatenated
        // in that order with no duplicate removal.
        List<FileInfo> tmpList = getExternalMediaFile(context, MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                projection, null, exts, rootPath, writable);
        fileInfos.addAll(tmpList);

        tmpList = getExternalMediaFile(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, exts,
                rootPath, writable);
        fileInfos.addAll(tmpList);

        return fileInfos;
    }

    /**
     * Get external videos.
     * MediaStoreからSDカードの動画一覧を取得.
     *
     * @param context Context.
     * @param rootPath Root Path.
     * @param writable Folder Writable.
     * @return FileInfo list.
     */
    static List<FileInfo> getExternalVideos(Context context, String rootPath, boolean writable) {
        List<FileInfo> fileInfos = new ArrayList<>();
        String[] projection = {
                MediaStore.Video.Media.DATA
        };
        String[] exts = ExtensionUtils.getExtensions(context, MimeTypeInfo.CONTENT_TYPE_VIDEO, false);

        List<FileInfo> tmpList = getExternalMediaFile(context, MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                projection, null, exts, rootPath, writable);
        fileInfos.addAll(tmpList);

        tmpList = getExternalMediaFile(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, exts,
                rootPath, writable);
        fileInfos.addAll(tmpList);

        return fileInfos;
    }

    /**
     * Get external audios.
     * MediaStoreからSDカードの音楽一覧を取得.
     *
     * @param context Context.
     * @param rootPath RootPath.
     * @param writable Folder Writable.
     * @return FileInfo list.
     */
    public static List<FileInfo> getExternalAudios(Context context, String rootPath, boolean writable) {
        List<FileInfo> fileInfos = new ArrayList<>();
        String[] projection = {
                MediaStore.Audio.Media.DATA
        };
        String[] exts = ExtensionUtils.getExtensions(context, MimeTypeInfo.CONTENT_TYPE_AUDIO, false);

        List<FileInfo> tmpList = getExternalMediaFile(context, MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                projection, null, exts, rootPath, writable);
        fileInfos.addAll(tmpList);

        tmpList = getExternalMediaFile(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, exts,
                rootPath, writable);
        fileInfos.addAll(tmpList);

        return fileInfos;
    }

    /**
     * Get external documents list.
     * MediaStoreからSDカードの文書一覧を取得.
     *
     * @param context Context.
     * @param rootPath RootPath.
     * @param writable Folder Writable.
     * @return FileInfo list.
     */
    static List<FileInfo> getExternalDocuments(Context context, String rootPath, boolean writable) {
        List<FileInfo> fileInfos = new ArrayList<>();
        Uri uri = MediaStore.Files.getContentUri(StorageAccess.EXTERNAL_URI);
        LogMgr.debug(uri.toString());
        String[] projection = {
                MediaStore.Files.FileColumns.DATA
        };
        // Only rows MediaStore does not classify as image, audio, video or playlist are returned;
        // the extension list then narrows them to documents.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        String[] exts = ExtensionUtils.getExtensions(context, MimeTypeInfo.CONTENT_TYPE_DOCUMENT, false);
        List<FileInfo> tmpList = getExternalMediaFile(context, uri, projection, selection, exts, rootPath, writable);
        fileInfos.addAll(tmpList);
        return fileInfos;
    }

    /**
     * Get external media list.
     * MediaStoreを検索し、ルートパス以下かつ拡張子が一致するファイルを取得する.
     *
     * Queries MediaStore and returns the files under the root path whose extension matches.
     *
     * @param uri Target uri.
     * @param projection Column.
     * @param selection Selection rules.
     * @param exts Extension list.
     * @param rootPath Root Path.
     * @param writable Folder Writable.
     * @return FileInfo list.
     */
    static List<FileInfo> getExternalMediaFile(Context context, Uri uri, String[] projection, String selection,
            String[] exts, String rootPath, boolean writable) {
        LogMgr.debug("called.", uri, projection, selection, exts, rootPath, writable);
        List<FileInfo> fileInfos = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, projection, selection, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Index 0 is valid only because every caller passes a projection with the single
                // DATA column.
                int index = 0;
                // DATA may be null for some rows; such a row names no file and is skipped.
                String filePath = cursor.getString(index);
                if (filePath == null) {
                    continue;
                }
                if (TestModeManager.isTestMode()) {
                    LogMgr.debug("path", filePath);
                }

                // Skip files outside the root path.
                // ルートパス以下に存在しないものは取得しない.
                File file = new File(filePath);
                try {
                    // A plain prefix test on the canonical path, so a rootPath of /storage/sdcard
                    // also accepts /storage/sdcard1/a.jpg. Inside do-while, continue jumps to
                    // moveToNext(), so no row is processed twice.
                    if (!file.getCanonicalPath().startsWith(rootPath)) {
                        continue;
                    }
                } catch (IOException e) {
                    // Ignored; the file is kept.
                    // ここでは処理しない.
                }

                String fileExt = ExtensionUtils.getExtension(file.getName());
                if (exts != null) {
                    // Arrays.binarySearch gives undefined results on an unsorted array, so exts
                    // must be sorted in natural String order. A null exts disables extension
                    // filtering.
                    if (Arrays.binarySearch(exts, fileExt) >= 0) {
                        FileInfo fi = createFileInfo(file, null, filePath, writable);
                        fileInfos.add(fi);
                    }
                } else {
                    FileInfo fi = createFileInfo(file, null, filePath, writable);
                    fileInfos.add(fi);
                }

            } while (cursor.moveToNext());
        }
        // The cursor is closed only after the loop; an exception thrown inside the loop leaves it
        // open.
        closeCursor(cursor);
        return fileInfos;
    }

    /**
     * Close cursor.
     * Cursorのクローズ処理.
     *
     * @param cursor Cursor.
     */
    static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Get the available space of external storage.
     * 外部ストレージの空き容量を取得.
     *
     * @param path ストレージのルートパス
     * @return available space.
     */
    @SuppressWarnings("deprecation")
    public static long getFreeCapability(String path) {
        StatFs extStat = new StatFs(path);
        // Both values are widened to long before multiplying; for example 1,000,000 blocks of
        // 4,096 bytes give 4,096,000,000, which would overflow an int.
        long blocks = extStat.getAvailableBlocks();
        LogMgr.debug("availableBlocks.", blocks);
        long size = extStat.getBlockSize();
        LogMgr.debug("blockSize.", size);
        return (blocks * size);
    }

    /**
     * Get thumbnail.
     * サムネイル画像の取得.
     *
     * @param context context
     * @param fileInfo file info.
     * @return Bitmap file
     */
    public static Bitmap getThumbnail(Context context, FileInfo fileInfo) {
        Bitmap thumbnail = null;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Images.ImageColumns._ID };
        // Single quotes are doubled to escape the SQL string literal, e.g. it's.jpg becomes
        // 'it''s.jpg'.
        String replacedStr = fileInfo.filePath.replaceAll("'", "''");
        String selection = MediaStore.Images.ImageColumns.DATA + "= '" + replacedStr + "'";

        Cursor cursor = resolver.query(uri, projection, selection, null, null);
        if (cursor != null) {
            // Only the first matching row is used; when no row matches, or the query returns null,
            // the result is null.
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
                // MICRO_KIND asks MediaStore for its smallest thumbnail; it may be generated on
                // this call, so this should not run on the UI thread.
                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver, id,
                        MediaStore.Images.Thumbnails.MICRO_KIND, null);
            }
            closeCursor(cursor);
        }

        return thumbnail;
    }

    /**
     * Delete file.
     * Fileの削除.
     *
     * @param context context.
     * @param fileInfo file info.
     */
    public static FutureTask<Void> delete(final Context context, final FileInfo fileInfo) {
        LogMgr.debug("called.", fileInfo);
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                innerDelete(context, fileInfo);
                return null;
            }
        };
        FutureTask<Void> task = new AccessTask<Void>(callable);
        executor.execute(task);
        return task;
    }

    /**
     * Inner delete file.
     * Fileの削除.
     *
     * @param context context.
     * @param fileInfo file info.
     * @throws IOException IOException
     */
    static void innerDelete(Context context, FileInfo fileInfo) throws IOException {
        File file = new File(fileInfo.filePath);
        // File.delete() fails on a non-empty directory, so only files and empty directories can be
        // removed here.
        boolean result = file.delete();
        if (!result) {
            throw new IOException("error failed delete : " + fileInfo.filePath);
        }
        LogMgr.debug("Delete Complete.", file.getName());
        // MediaStore is told about the removal only after the delete succeeded.
        notifyDeleted(context, fileInfo.filePath);
    }

    /**
     * Rename file.
     * Fileのリネーム.
     *
     * @param context context.
     * @param filePath file path
     * @param newName new expected new name
     */
    public static FutureTask<Void> rename(final Context context, final String filePath, final String newName) {
        LogMgr.debug("called.", filePath, newName);
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                innerRename(context, filePath, newName);
                return null;
            }
        };
        FutureTask<Void> task = new AccessTask<Void>(callable);
        executor.execute(task);
        return task;
    }

    /**
     * Inner rename file.
     * Fileのリネーム.
     *
     * @param context context.
     * @param filePath file path
     * @param newName new expected new name
     * @throws IOException IO Error occurred.
     */
    public static void innerRename(Context context, String filePath, String newName) throws IOException {
        File file = new File(filePath);
        // The new name stays in the same parent directory; newName is not checked for separators.
        File dstFile = new File(file.getParent(), newName);
        // An existing target is refused up front so renameTo never replaces another file.
        if (dstFile.exists()) {
            throw new IOException("file exists. :" + dstFile);
        }

        boolean isRenamed = file.renameTo(dstFile);
        if (!isRenamed) {
            throw new IOException("error failed rename :" + filePath);
        }
        // The old path's MediaStore row is dropped and the new path is scanned so media listings
        // follow the rename.
        notifyDeleted(context, filePath);
        mediaScan(context, dstFile.getPath());
    }

    /**
     * Create current folder path.
     * このフォルダパスにフォルダを作成.
     *
     * @param fldPath フォルダのパス
     * @param fldName 作成するフォルダ
     */
    public static FutureTask<Void> createDirectory(final String fldPath, final String fldName) {
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                innerCreateDirectory(fldPath, fldName);
                return null;
            }
        };
        FutureTask<Void> task = new AccessTask<Void>(callable);
        executor.execute(task);
        return task;
    }

    /**
     * Inner create current folder path.
     * このフォルダパスにフォルダを作成　内部処理.
     *
     * @param fldPath フォルダのパス
     * @param fldName 作成するフォルダ
     * @throws IOException IO Error occurred.
     */
    static void innerCreateDirectory(final String fldPath, final String fldName) throws IOException {
        File file = new File(fldPath, fldName);
        // mkdir() creates no missing parents and fails if the entry already exists, both reported
        // as IOException.
        boolean result = file.mkdir();
        if (!result) {
            throw new IOException("error failed createDirectory : " + fldPath);
        }
    }

    /**
     * Copy file.
     * ファイルのコピー.
     *
     * @param context context
     * @param fileInfo 元のファイル
     * @param storageType コピー先のデータタイプ.
     * @param outPath　コピー出力パス
     */
    public static FutureTask<Void> copy(final Context context, final FileInfo fileInfo, final int storageType,
            final String outPath) {
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                innerCopy(context, fileInfo, storageType, outPath);
                return null;
            }
        };
        FutureTask<Void> task = new AccessTask<Void>(callable);
        executor.execute(task);
        return task;
    }

    /**
     * Inner copy file.
     * ファイルのコピー.　内部処理.
     *
     * @param context context
     * @param fileInfo 元のファイル
     * @param storageType コピー先のデータタイプ.
     * @param outPath　コピー出力パス
     * @throws FileNotFoundException File not found.
     * @throws IOException IO Error occurred.
     */
    public static void innerCopy(Context context, FileInfo fileInfo, int storageType, String outPath)
            throws FileNotFoundException, IOException {
        File inFile = new File(fileInfo.filePath);
        // Data is written to outPath plus ".tmp" first, so a half-written copy never appears under
        // the final name.
        File outFile = new File(addTmp(outPath));
        try {
            copyFile(inFile, outFile);
        } catch (IOException e) {
            // The partial temp file is removed and the cause is replaced by an IOException naming
            // source and target.
            outFile.delete();
            throw new IOException("error failed copy : " + fileInfo.filePath + " to " + outPath);
        }

        File dstFile = new File(outPath);
        // On rename failure the complete temp file is left in place under its .tmp name.
        boolean result = outFile.renameTo(dstFile);
        if (!result) {
            throw new IOException("error failed rename in copy : " + fileInfo.fileName + " to " + dstFile.getName());
        }
        long lastModified = inFile.lastModified();
        // The source timestamp is applied to the final file, not the temp file, so the rename
        // cannot reset it.
        dstFile.setLastModified(lastModified);
        // Only the final path is scanned; the temp file is never handed to MediaStore.
        mediaScan(context, outPath);
    }

    /**
     * Copy file common process.
     * copyファイルの共通処理.
     *
     * @param inFile Before copy file.
     * @param outFile After copy file.
     * @throws IOException IO Error occurred.
     */
    static void copyFile(File inFile, File outFile) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(inFile);
            output = new FileOutputStream(outFile);
            byte[] buf = new byte[16384];
            int len = 0;
            // read() returns -1 at end of stream; a 0-byte read would simply write nothing and
            // loop again.
            while ((len = input.read(buf)) >= 0) {
                output.write(buf, 0, len);
            }
        } finally {
            // Input is closed before output; if closing input throws, output.close() is skipped.
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Copy file other external storage.
     * 別ストレージへのファイルコピー.
     *
     * @param context context
     * @param fileInfo 入力ファイル
     * @param uri 出力URI
     */
    public static FutureTask<Void> copy(final Context context, final FileInfo fileInfo, final Uri uri) {
        LogMgr.debug("called." + fileInfo, uri);
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                innerCopy(context, fileInfo, uri);
                return null;
            }
        };
        FutureTask<Void> task = new AccessTask<Void>(callable);
        executor.execute(task);
        return task;
    }

    /**
     * Inner copy file other external storage.
     * 別ストレージへのファイルコピー. 内部処理.
     *
     * @param context context
     * @param fileInfo 入力ファイル
     * @param uri 出力URI
     * @throws IOException IO Error occurred.
     */
    public static void innerCopy(Context context, FileInfo fileInfo, Uri uri) throws IOException {
        // Unlike the path-based copy, this writes straight to the target with no temp file and no
        // media scan.
        OutputStream output = null;
        InputStream input = null;
        File inFile = new File(fileInfo.filePath);
        try {
            ContentResolver resolver = context.getContentResolver();
            output = resolver.openOutputStream(uri);
            // openOutputStream may return null; that is turned into an IOException before the
            // input file is opened.
            if (output == null) {
                throw new IOException("failed openOutputStream.");
            }
            input = new FileInputStream(inFile);
            byte[] buf = new byte[16384];
            int len = 0;
            while ((len = input.read(buf)) >= 0) {
                output.write(buf, 0, len);
            }
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Paste add temp.
     * 書き込み用一時ファイルの末尾に拡張子つける.
     *
     * @param fileName ファイル名
     * @return tmp付きファイル名
     */
    static String addTmp(String fileName) {
        // For example "/a/b.jpg" becomes "/a/b.jpg.tmp".
        return (fileName + ".tmp");
    }

    /**
     * Media Scanner.
     * 指定パスのファイルをスキャンする.
     *
     * @param context context.
     * @param filePath MediaScanPath.
     */
    public static void mediaScan(Context context, String filePath) {
        LogMgr.debug("called.", filePath);
        String[] paths = { filePath };
        // Null MIME types let the scanner infer each type from the file.
        String[] mimeTypes = null;

        MediaScannerConnection.scanFile(context, paths, mimeTypes,
                new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                LogMgr.debug("called.");
            }
        });
    }

    /**
     * Media Scanner.
     * ドキュメントURIの相対パスに該当する各ストレージ上のファイルをスキャンする.
     *
     * @param context context.
     * @param uri MediaScanPath.
     * @throws IOException The IO error occurred
     */
    public static void mediaScan(Context context, Uri uri) throws IOException {
        LogMgr.debug("called.", uri);
        String relativePath = getRelativePath(context, uri);
        LogMgr.debug(relativePath);
        if (relativePath != null) {
            List<File> list = new ArrayList<File>();
            // The primary external storage is listed first, so it leads the scan list when the
            // file exists there.
            list.add(new File(StorageAccess.getExternalStoragePath()));

            // Add writable storages under the internal storage parent.
            // 内部ストレージの親パス以下の書き込み可能ストレージを追加.
            String parentPath = getInternalParentPath();
            addWritableStorageFiles(parentPath, list);

            // Add writable storages under each candidate parent (STORAGE_PARENTS).
            // 候補パス(STORAGE_PARENTS : /mnt, /storage)以下の書き込み可能ストレージを追加.
            for (String storageParent : STORAGE_PARENTS) {
                addWritableStorageFiles(storageParent, list);
            }

            List<String> targetPathList = new ArrayList<String>();
            for (File storage : list) {
                // The relative path from the document id is tried against every known storage,
                // since the id alone does not map to a file path here.
                String targetPath = storage.getPath() + "/" + relativePath;
                LogMgr.debug("targetPath", targetPath);

                File targetFile = new File(targetPath);
                // Only paths that exist are scanned; non-document URIs yield a null relative path
                // and nothing is scanned.
                if (targetFile.exists()) {
                    targetPathList.add(targetPath);
                }
            }

            LogMgr.debug("targetPathList", targetPathList);
            String[] paths = targetPathList.toArray(new String[] {});
            String[] mimeTypes = null;

            MediaScannerConnection.scanFile(context, paths, mimeTypes,
                    new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    LogMgr.debug("called.");
                }
            });
        }
    }

    /**
     * Delete media file.
     * MediaStoreに削除を通知する.
     *
     * @param context context.
     * @param path path.
     */
    public static void notifyDeleted(Context context, String path) {
        Uri uri = MediaStore.Files.getContentUri(StorageAccess.EXTERNAL_URI);
        ContentResolver resolver = context.getContentResolver();
        // The path is bound as a selection argument, so no quoting is needed, and only rows whose
        // DATA equals it exactly are deleted.
        String where = MediaStore.Files.FileColumns.DATA + "=?";
        resolver.delete(uri, where, new String[] { path });
    }

    /**
     * Delete media file.
     * ドキュメントURIの相対パスに該当し、存在しないファイルの削除をMediaStoreに通知する.
     *
     * @param context context.
     * @param uri Delete uri.
     * @throws IOException The IO error occurred
     */
    public static void notifyDeleted(Context context, Uri uri) throws IOException {
        LogMgr.debug("called.", uri);
        String relativePath = getRelativePath(context, uri);
        LogMgr.debug(relativePath);
        if (relativePath != null) {
            List<File> list = new ArrayList<File>();
            list.add(new File(StorageAccess.getExternalStoragePath()));

            // Add writable storages under the internal storage parent.
            // 内部ストレージの親パス以下の書き込み可能ストレージを追加.
            String parentPath = getInternalParentPath();
            addWritableStorageFiles(parentPath, list);

            // Add writable storages under each candidate parent (STORAGE_PARENTS).
            // 候補パス(STORAGE_PARENTS : /mnt, /storage)以下の書き込み可能ストレージを追加.
            for (String storageParent : STORAGE_PARENTS) {
                addWritableStorageFiles(storageParent, list);
            }

            for (File storage : list) {
                String targetPath = storage.getPath() + "/" + relativePath;
                File targetFile = new File(targetPath);
                // Rows are deleted only on storages where the file is now missing; a copy still
                // present on another storage keeps its row.
                if (!targetFile.exists()) {
                    LogMgr.debug("targetPath", targetPath);
                    String[] selectionArgs = { targetPath };
                    Uri contentUri = MediaStore.Files.getContentUri(StorageAccess.EXTERNAL_URI);
                    ContentResolver resolver = context.getContentResolver();
                    String where = MediaStore.Files.FileColumns.DATA + "=?";
                    resolver.delete(contentUri, where, selectionArgs);
                }
           }
        }
    }

    /**
     * Get Relative path file.
     *
     * 相対パスのファイルを取得する.
     *
     * @param context context
     * @param uri uri
     * @return relativePath file.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getRelativePath(Context context, Uri uri) {
        String relativePath = null;
        // Only document URIs from the external storage provider produce a relative path; every
        // other URI gives null.
        if (DocumentsContract.isDocumentUri(context, uri) && isExternalStorageDocument(uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            // Ids of this provider take the form volume:path, e.g. "primary:DCIM/a.jpg" gives
            // "DCIM/a.jpg", and a volume's root "primary:" gives "".
            final String[] split = docId.split(":", 2);
            relativePath = split[1];
        }
        return relativePath;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * AccessTask class.
     * アクセス処理を行う FutureTask 派生インナークラス.
     */
    static class AccessTask<V> extends FutureTask<V> {

        /**
         * run() and cancel() delegate unchanged to FutureTask; cancelling before execution keeps
         * the callable from running.
         */
        public AccessTask(Callable<V> callable) {
            super(callable);
        }

        @Override
        public void run() {
            super.run();
        }

        @Override
        public boolean cancel(final boolean mayInterruptIfRunning) {
            return super.cancel(mayInterruptIfRunning);
        }
    }
}

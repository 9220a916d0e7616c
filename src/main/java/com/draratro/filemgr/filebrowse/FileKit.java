package com.draratro.filemgr.filebrowse;

import android.content.Context;
import android.graphics.Bitmap;

import com.draratro.filemgr.R;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.webapi.WebApiClient;
import com.draratro.filemgr.webapi.WebApiException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Base for local and remote storage. Each blocking operation stores its task in mFuture before
 * waiting on it, so cancel() can interrupt the task that is running.
 */
public abstract class FileKit {

    static final int STORAGE_SD = 0;
    static final int STORAGE_USB = 1;
    final static int STORAGE_LOCAL = 3;

    public int mStorageType;
    Context mContext;
    Future<?> mFuture;

    /**
     * get FileKit for the storage type.
     *
     * @param context
     * @param storageType
     * @return
     */
    public static FileKit getFileKit(Context context, int storageType) {
        // Only STORAGE_LOCAL gives a LocalFileKit. Every other value, including unknown ones,
        // gives a RemoteFileKit.
        if (storageType == STORAGE_LOCAL) {
            return new LocalFileKit(context, storageType);
        } else {
            return new RemoteFileKit(context, storageType);
        }

    }


    /**
     * get FileKit for the storage type, using the given WebApiClient for remote storage.
     *
     * @param context
     * @param storageType
     * @param webApiClient
     * @return
     */
    public static FileKit getFileKit(Context context, int storageType, WebApiClient webApiClient) {
        // Same split as above, but the remote kit uses the given client instead of the shared
        // default.
        if (storageType == STORAGE_LOCAL) {
            return new LocalFileKit(context, storageType);
        } else {
            return new RemoteFileKit(context, storageType, webApiClient);
        }

    }

    /**
     * get root path.
     *
     * @return
     */
    public abstract String getRootPath();

    /**
     * get list of FileInfo.
     *
     * @param fldPath
     * @return
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public abstract List<FileInfo> getFileList(String fldPath, boolean isHide)
            throws ExecutionException, InterruptedException;

    /**
     * get list of File Info by content Type.
     *
     * @param contentType
     * @param fldPath
     * @return
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public abstract List<FileInfo> getFileList(int contentType, String fldPath, boolean isHide)
            throws ExecutionException, InterruptedException;

    /**
     * create directory.
     *
     * @param fldPath
     * @param fldName
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public abstract void createDirectory(String fldPath, String fldName)
            throws ExecutionException, InterruptedException;

    /**
     * rename file.
     *
     * @param filePath
     * @param fileName
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public abstract void renameFile(String filePath, String fileName)
            throws ExecutionException, InterruptedException;

    /**
     * get file path list.
     *
     * @param fldPath
     * @return
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public List<String> getPathList(String fldPath, boolean isHide)
            throws ExecutionException, InterruptedException {
        List<String> lists = new ArrayList<String>();

        // Exceptions from the listing propagate; only the paths are kept, in listing order.
        List<FileInfo> infoList = getFileList(fldPath, isHide);

        for (FileInfo info : infoList) {
            lists.add(info.filePath);
        }
        return lists;
    }

    /**
     * get file name List.
     *
     * @param fldPath
     * @return
     */
    public List<String> getFileNameList(String fldPath, boolean isHide) {
        List<String> lists = new ArrayList<String>();

        List<FileInfo> infoList = null;
        try {
            // The listing is always fetched with isHide true. The isHide argument only decides the
            // filtering below.
            infoList = getFileList(fldPath, true);
        } catch (ExecutionException e) {
            LogMgr.warn("error failed getFileList.", e);
            // A failed listing yields an empty list instead of an exception. createAutoDirectory
            // then sees no existing names and tries to create every directory.
            return lists;
        } catch (InterruptedException e) {
            LogMgr.warn("error failed getFileList.", e);
            return lists;
        }
        for (FileInfo info : infoList) {
            // With isHide false every name is returned. With isHide true only directory names are
            // returned.
            if (!isHide) {
                lists.add(info.fileName);
            } else if (info.isDirectory) {
                lists.add(info.fileName);
            }
        }
        return lists;
    }

    /**
     * delete file.
     *
     * @param fileInfo
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public abstract void deleteFile(FileInfo fileInfo) throws ExecutionException, InterruptedException;

    /**
     * get thumbnail image
     *
     * @param fileInfo
     * @return
     */
    public abstract Bitmap getThumbnail(FileInfo fileInfo);

    /**
     * get storage freecapacity.
     *
     * @param storageType
     * @param fldPath
     * @return
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public abstract long getStorageFreeCapability(int storageType, String fldPath)
            throws ExecutionException, InterruptedException, WebApiException;

    /**
     * abstract method, get file from file info.
     *
     * @param fileInfo
     * @param fldPath
     * @return
     * @throws ExecutionException
     * @throws IOException
     * @throws InterruptedException
     */
    public abstract File getFile(FileInfo fileInfo, String fldPath)
            throws ExecutionException, IOException, InterruptedException;

    /**
     * create auto directory.
     *
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public void createAutoDirectory()
            throws ExecutionException, InterruptedException {
        // check rootPath
        String rootPath = getRootPath();
        // Creates the auto parent directory under the root if no directory of that name exists.
        // Then it creates one child per string resource in FileCopyAuto.sPathTable. Names that
        // already exist are skipped, so repeated calls are idempotent.
        String autoDirParentName = mContext.getString(R.string.auto_dir_parent);
        List<String> fileNameList = getFileNameList(rootPath, true);
        if (!fileNameList.contains(autoDirParentName)) {
            createDirectory(rootPath, autoDirParentName);
        }
        // check parentPath
        rootPath += autoDirParentName;
        fileNameList = getFileNameList(rootPath, true);
        for (int index = 0; index < FileCopyAuto.sPathTable.size(); index++) {
            String dirName = mContext.getString(FileCopyAuto.sPathTable.get(index));
            if (!fileNameList.contains(dirName)) {
                // create directory.
                createDirectory(rootPath, dirName);
            }
        }
    }

    /**
     * cancel.
     */
    public void cancel() {
        // Only the most recently stored task is cancelled, with interruption allowed. Tasks
        // started earlier and already replaced in mFuture are not reached.
        if (mFuture != null && !mFuture.isDone()) {
            mFuture.cancel(true);
        }
    }

    /**
     * get total fileinfo
     *
     * @param fileInfos
     * @return
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public TotalFileInfo getTotalFileInfo(List<FileInfo> fileInfos)
            throws ExecutionException, InterruptedException {

        // Counts every entry, directories included, and sums file sizes recursively. For example,
        // a directory holding files of 10 and 20 bytes gives count 3 and size 30.
        TotalFileInfo tInfo = new TotalFileInfo();

        for (FileInfo info : fileInfos) {
            if (info.isDirectory) {
                // Recursing into a directory issues a new listing, which replaces mFuture at each
                // level.
                tInfo = sumTotalInfo(tInfo,
                        getTotalFileInfo(getFileList(info.filePath, true)));
            } else {
                tInfo.fileSize += info.fileSize;
            }
            // Counted for directories as well as files, so a directory adds 1 on top of its
            // contents.
            tInfo.fileCount++;
        }

        LogMgr.debug(tInfo.toString());
        return tInfo;
    }

    /**
     * Mutates and returns tInfo rather than building a new object.
     */
    private TotalFileInfo sumTotalInfo(TotalFileInfo tInfo, TotalFileInfo tmpInfo) {
        tInfo.fileCount = tInfo.fileCount + tmpInfo.fileCount;
        tInfo.fileSize = tInfo.fileSize + tmpInfo.fileSize;
        return tInfo;
    }

    /**
     * total file info.
     */
    public class TotalFileInfo {
        int fileCount;
        long fileSize;

        @Override
        public String toString() {
            return "TotalFileInfo [" + fileCount + "," + fileSize + "]";
        }
    }
}

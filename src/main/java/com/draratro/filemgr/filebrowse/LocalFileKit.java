/*
 * Implements FileKit over the device's external storage by passing each operation to
 * StorageAccess. Each StorageAccess call that returns a FutureTask has it stored in mFuture and
 * then awaited with get. Those methods therefore block the caller until the work ends, and cancel
 * on another thread can interrupt whichever task is current.
 */
package com.draratro.filemgr.filebrowse;

import android.content.Context;
import android.graphics.Bitmap;

import com.draratro.filemgr.player.music.MusicPlayer;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TemporaryFileManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * local file kit class.
 *
 */
public class LocalFileKit extends FileKit {
    /**
     * LocalFileKit construct.
     * @param context
     * @param storageType
     */
    public LocalFileKit(Context context, int storageType) {
        mContext = context;
        mStorageType = storageType;
    }

    @Override
    public String getRootPath() {
        // The trailing slash lets callers append a folder name directly, as createAutoDirectory
        // does; a null path is returned as is.
        String rootPath = StorageAccess.getExternalStoragePath();
        if (rootPath != null && !rootPath.endsWith("/")) {
            rootPath = rootPath + "/";
        }
        return rootPath;
    }

    @Override
    public List<FileInfo> getFileList(String fldPath, boolean isHide)
            throws ExecutionException, InterruptedException {
        FutureTask<List<FileInfo>> task =
                StorageAccess.getFileList(mContext, fldPath, isHide);
        // Assigned before get so that cancel can reach the task while this thread waits.
        mFuture = task;
        return task.get();
    }

    @Override
    public List<FileInfo> getFileList(final int contentType, String fldPath, boolean isHide)
            throws ExecutionException, InterruptedException {
        FutureTask<List<FileInfo>> task =
                StorageAccess.getFileList(mContext, contentType, fldPath, isHide);
        mFuture = task;
        return task.get();
    }

    @Override
    public void createDirectory(String fldPath, String fldName)
            throws ExecutionException, InterruptedException {
        FutureTask<Void> task = StorageAccess.createDirectory(fldPath, fldName);
        mFuture = task;
        task.get();
    }

    @Override
    public void renameFile(String filePath, String fileName)
            throws ExecutionException, InterruptedException {
        FutureTask<Void> task = StorageAccess.rename(mContext, filePath, fileName);
        mFuture = task;
        task.get();
    }

    @Override
    public void deleteFile(FileInfo fileInfo) throws ExecutionException,
            InterruptedException {
        // The shared MusicPlayer is released before anything under the temporary cache directory
        // is deleted.
        if (TemporaryFileManager.getInstance().isCacheDir(fileInfo.filePath)) {
            MusicPlayer player = MusicPlayer.getInstance();
            if (player != null) {
                player.release();
            }
        }
        // Directory contents are deleted first, recursively and depth first, so each directory is
        // removed after its children; mFuture follows each nested task.
        if (fileInfo.isDirectory) {
            List<FileInfo> infoList = getFileList(fileInfo.filePath, true);
            for (FileInfo info : infoList) {
                deleteFile(info);
            }
        }
        FutureTask<Void> task = StorageAccess.delete(mContext, fileInfo);
        mFuture = task;
        task.get();
    }

    @Override
    public Bitmap getThumbnail(FileInfo fileInfo) {
        LogMgr.debug("called.", fileInfo);
        return StorageAccess.getThumbnail(mContext, fileInfo);
    }

    @Override
    public long getStorageFreeCapability(int storageType, String fldPath) {
        // storageType is not used; the free space comes from the path alone.
        return StorageAccess.getFreeCapability(fldPath);
    }

    @Override
    public File getFile(FileInfo fileInfo, String fldPath) {
        // No copy is made: the File points at the stored path, and fldPath is not used.
        return new File(fileInfo.filePath);
    }
}

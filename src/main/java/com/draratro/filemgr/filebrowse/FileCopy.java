/*
 * Copies or moves a file or folder tree from one storage to another, with one call to copy(src,
 * destPath, isMove) per top-level item. The constructor picks a Copy strategy from whether each
 * side is local or remote. The recursive copy walks folders, renames clashing names with a
 * numbered suffix and hands each file to that strategy, which blocks on a Future. The known
 * destination paths, the failure count and the cancel flag are kept across calls, so one instance
 * serves one batch. cancel() may be called from another thread and stops both file kits and the
 * running transfer.
 */
package com.draratro.filemgr.filebrowse;

import android.content.Context;
import android.net.Uri;

import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.StringUtils;
import com.draratro.filemgr.webapi.ProgressListener;
import com.draratro.filemgr.webapi.WebApiClient;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class FileCopy {

    /**
     * Called with isFinish false when an item is started and true when it is done; an item that
     * fails returns before the finish call.
     */
    public interface CopyListener {
        public void copyProgress(String fileName, boolean isFinish);
    }

    /**
     * Number of files that failed while the batch went on, or -1 once a failure stopped the whole
     * batch. copy(src, destPath, isMove) compares it before and after the copy to decide whether a
     * move may delete the source.
     */
    public int mFailedCount = 0;

    WebApiClient mWebApiClient;
    int mSourceStorage;
    int mDestinationStorage;
    Uri mDestinationUri;
    FileKit mSourceFileKit;
    FileKit mDestinationFileKit;

    /**
     * Set by cancel() and checked before each item and between folder children, so a cancel ends
     * the walk after the transfer in progress.
     */
    boolean mIsCanceled;
    Context mContext;

    /**
     * Paths already present or created at the destination. It is loaded once on the first copy and
     * grows with each created folder and copied file, and the clash check searches it.
     */
    List<String> mDestinationPathList;

    /**
     * Transfer in flight, kept so cancel() can interrupt it from another thread.
     */
    volatile Future<Void> mFuture;

    ProgressListener mProgressListener;
    CopyListener mCopyProgressListener;
    Copy mCopy;

    /**
     * Strategy that transfers one file's bytes; it blocks until the transfer ends and reports
     * errors as ExecutionException.
     */
    public abstract class Copy {
        public abstract void copy(FileInfo srcFile, String destPath, Uri destUri)
                throws ExecutionException;
    }

    /**
     * A non-null destinationUri always gives the SAF variant, whatever isAuto is; otherwise isAuto
     * chooses between the sorting variant and the plain copy.
     */
    public static FileCopy createInstance(Context context, WebApiClient webApiClient,
            int sourceStorage,
            int destinationStorage, Uri destinationUri, boolean isAuto,
            ProgressListener progressListener,
            CopyListener copyProgressListener) {
        if (destinationUri != null) { // SAF
            return new FileCopySAF(context, webApiClient, sourceStorage, destinationStorage,
                    destinationUri,
                    progressListener, copyProgressListener);
        }
        if (!isAuto) { // コピー
            return new FileCopy(context, webApiClient, sourceStorage, destinationStorage,
                    destinationUri,
                    progressListener, copyProgressListener);
        }
        return new FileCopyAuto(context, webApiClient, sourceStorage, destinationStorage,
                destinationUri,
                progressListener, copyProgressListener);
    }

    public FileCopy(Context context, WebApiClient webApiClient,
            int sourceStorage,
            int destinationStorage, Uri destinationUri,
            ProgressListener progressListener,
            CopyListener copyProgressListener) {

        this.mContext = context;
        this.mProgressListener = progressListener;
        this.mCopyProgressListener = copyProgressListener;

        this.mWebApiClient = webApiClient;
        this.mSourceStorage = sourceStorage;
        this.mDestinationStorage = destinationStorage;
        this.mDestinationUri = destinationUri;
        this.mSourceFileKit = FileKit.getFileKit(context, sourceStorage, webApiClient);
        this.mDestinationFileKit = FileKit.getFileKit(context, destinationStorage,
                webApiClient);

        // storage type 3 is the local storage
        if (mSourceStorage == FileKit.STORAGE_LOCAL) {
            // The four branches pick local-to-local, local-to-remote, remote-to-local or
            // remote-to-remote transfer.
            if (mDestinationStorage == FileKit.STORAGE_LOCAL) {
                LogMgr.debug("LtoLCopy");
                this.mCopy = new LtoLCopy();
            } else {
                LogMgr.debug("LtoRCopy");
                this.mCopy = new LtoRCopy();
            }
        } else {
            if (mDestinationStorage == FileKit.STORAGE_LOCAL) {
                LogMgr.debug("RtoLCopy");
                this.mCopy = new RtoLCopy();
            } else {
                LogMgr.debug("RtoRCopy");
                this.mCopy = new RtoRCopy();
            }
        }
    }

    /**
     * Copies one top-level item and, for a move, deletes the source only if the copy was not
     * cancelled and added no failure. The first call fetches the destination listing, and if that
     * fails the whole batch is cancelled.
     */
    public void copy(FileInfo src, String destPath, boolean isMove) {
        LogMgr.debug("called.", src, destPath, isMove);
        if (mDestinationPathList == null) {
            try {
                mDestinationPathList = mDestinationFileKit.getPathList(destPath, true);
            } catch (ExecutionException e) {
                LogMgr.warn("error failed getPathList.", e);
                onFailedCopy();
                return;
            } catch (InterruptedException e) {
                LogMgr.warn("error failed getPathList.", e);
                onFailedCopy();
                return;
            }
        }

        // Snapshot for the move check: any failure inside the tree, even one counted single-file
        // failure, keeps the source.
        int preFailedCount = mFailedCount;
        this.copy(src, destPath);

        if (isMove && !this.mIsCanceled && preFailedCount == mFailedCount) {
            try {
                mSourceFileKit.deleteFile(src);
            } catch (ExecutionException e) {
                LogMgr.warn("error failed deleteFile.", e);
                onFailedCopy();
            } catch (InterruptedException e) {
                LogMgr.warn("error failed deleteFile.", e);
                onFailedCopy();
            }
        }
    }

    /**
     * Recursive step for one item under destPath: a folder is created and its children copied into
     * it, and a file goes to mCopy. A bad name or a listing error on a folder cancels the batch,
     * while a bad name or transfer error on a file only counts it and lets its siblings continue.
     */
    void copy(FileInfo src, String destPath) {
        LogMgr.debug("called.", src, destPath);
        if (this.mIsCanceled) {
            return;
        }

        if (mCopyProgressListener != null) {
            mCopyProgressListener.copyProgress(src.fileName, false);
        }

        if (StringUtils.isInvalidFileName(mContext, src.fileName)) {
            LogMgr.warn(src.fileName + " contains prohibitive characters.");
            if (src.isDirectory) {
                onFailedCopy();
            } else {
                onFailedCopy(src);
            }
            return;
        }

        // With destPath "/sd/x" and name "a.txt" this gives "/sd/x/a.txt"; with destPath "/" the
        // extra slash is dropped, giving "/a.txt".
        String absolutePath = destPath + "/" + src.fileName;
        if (destPath.equals("/")) {
            absolutePath = destPath + src.fileName;
        }

        String suffix = null;
        int i = 0;
        String destFilePath = absolutePath;

        // Local paths are resolved to canonical form so that differently written forms of the same
        // local path compare equal in the clash check.
        if (mDestinationStorage == FileKit.STORAGE_LOCAL) {
            try {
                absolutePath = new File(absolutePath).getCanonicalPath();
                destFilePath = new File(destFilePath).getCanonicalPath();
            } catch (IOException e1) {
                onFailedCopy(src);
                return;
            }
        }
        // Tries " (1)", " (2)" and so on until the name is free. If "/sd/x/a.txt" and "/sd/x/a
        // (1).txt" are both listed, the file is written as "/sd/x/a (2).txt".
        while (mDestinationPathList.contains(destFilePath)) {
            i++;
            suffix = " (" + i + ")";
            destFilePath = addSuffix(absolutePath, suffix, src.isDirectory);
        }

        if (src.isDirectory) {
            try {
                String tmpName = src.fileName;
                if (suffix != null) {
                    tmpName = tmpName + suffix;
                }
                // The folder is created under the suffixed name and recorded before its children
                // are walked, so a later sibling of the same name gets the next number.
                mDestinationFileKit.createDirectory(destPath, tmpName);
                mDestinationPathList.add(destFilePath);

                ListIterator<FileInfo> fileSrcList =
                        mSourceFileKit.getFileList(src.filePath, true).listIterator();
                while (fileSrcList.hasNext() && !this.mIsCanceled) {
                    FileInfo fileInfo = fileSrcList.next();
                    // Children go into the possibly renamed folder path, not into one under the
                    // original name.
                    this.copy(fileInfo, destFilePath);
                }
            } catch (ExecutionException e) {
                LogMgr.warn("error failed createDir or getFileList", e);
                onFailedCopy();
                return;
            } catch (InterruptedException e) {
                LogMgr.warn("error failed createDir or getFileList", e);
                onFailedCopy();
                return;
            }
        } else {
            try {
                mCopy.copy(src, destFilePath, null);
                // Recorded only after mCopy.copy returns without an ExecutionException.
                mDestinationPathList.add(destFilePath);
            } catch (ExecutionException e) {
                LogMgr.warn("error failed copy.", e);
                onFailedCopy(src);
                return;
            }
        }
        if (mCopyProgressListener != null) {
            mCopyProgressListener.copyProgress(src.fileName, true);
        }
    }

    /**
     * Folders get the suffix at the end ("Photos (1)"). Files get it before the extension ("a.txt"
     * becomes "a (1).txt"), or at the end when their name has no dot, whatever the folder's name.
     */
    String addSuffix(String absolutePath, String suffix, boolean isFolder) {
        LogMgr.debug("called.", absolutePath, suffix);
        String result;
        // A dot index below the last slash index means any dot lies in a parent folder, not in the
        // file name. A name with no dot anywhere gives -1 and also takes this branch, so
        // "/sd/v1.0/readme" becomes "/sd/v1.0/readme (1)".
        if (isFolder || absolutePath.lastIndexOf('.') < absolutePath.lastIndexOf('/')) {
            result = absolutePath + suffix;
        } else {
            String path = ExtensionUtils.removeExtension(absolutePath);
            String extension = ExtensionUtils.getSuffix(absolutePath);
            result = path + suffix + extension;
        }
        return result;
    }

    /**
     * Can run on another thread while copy() blocks. The flag stops further items, both file kits
     * are cancelled, and mFuture.cancel(true) makes the strategy's get() throw
     * CancellationException, which the strategy treats as a normal return.
     */
    public void cancel() {
        this.mIsCanceled = true;
        this.mSourceFileKit.cancel();
        this.mDestinationFileKit.cancel();

        if (mFuture != null && !mFuture.isDone()) {
            mFuture.cancel(true);
        }
        mFuture = null;
    }

    /**
     * Fatal failure: cancels the rest of the batch and sets the count to -1, so no move deletes
     * the source.
     */
    void onFailedCopy() {
        LogMgr.debug("called.");
        this.cancel();
        this.mFailedCount = -1;
    }

    /**
     * Non-fatal failure of a single file: it is counted and the batch goes on.
     */
    void onFailedCopy(FileInfo src) {
        LogMgr.warn("failed copy : " + src.toString());
        this.mFailedCount++;
    }

    /**
     * Local to local, through StorageAccess.
     */
    class LtoLCopy
            extends Copy {
        public void copy(FileInfo srcFile, String destFilePath, Uri unused)
                throws ExecutionException {
            // get() blocks until the transfer ends. Its errors arrive as ExecutionException. An
            // interrupt or a cancel() returns normally. The transfer is waited on through a local,
            // since cancel() clears mFuture from another thread.
            try {
                Future<Void> future = mFuture = StorageAccess.copy(mContext, srcFile,
                        mDestinationStorage, destFilePath);
                future.get();
            } catch (InterruptedException | CancellationException e) {
                return;
            }
        }
    }

    class RtoLCopy
            extends Copy {
        public void copy(FileInfo srcFile, String destFilePath, Uri unused)
                throws ExecutionException {
            try {
                File f = new File(destFilePath);
                Future<Void> future = mFuture = mWebApiClient.download(
                        mSourceStorage, srcFile.filePath, f, mProgressListener);
                future.get();

                // The media scan runs only after the download completed; an interrupted or
                // cancelled download returns before it.
                StorageAccess.mediaScan(mContext, destFilePath);
            } catch (InterruptedException | CancellationException e) {
                return;
            }
        }
    }

    /**
     * Local to remote, uploading the local file through the web API client.
     */
    class LtoRCopy
            extends Copy {
        public void copy(FileInfo srcFile, String destFilePath, Uri unused)
                throws ExecutionException {
            try {
                File f = new File(srcFile.filePath);
                Future<Void> future = mFuture = mWebApiClient.upload(
                        f, mDestinationStorage, destFilePath, mProgressListener);
                future.get();
            } catch (InterruptedException | CancellationException e) {
                return;
            }
        }
    }

    /**
     * Remote to remote, letting the web API client copy between its storages.
     */
    class RtoRCopy
            extends Copy {
        public void copy(FileInfo srcFile, String destFilePath, Uri unused)
                throws ExecutionException {
            try {
                Future<Void> future = mFuture = mWebApiClient.copy(
                        srcFile, mDestinationStorage, destFilePath);
                future.get();
            } catch (InterruptedException | CancellationException e) {
                return;
            }
        }
    }
}

/*
 * Variant for a destination given as a content Uri. Each call transfers one item straight to
 * mDestinationUri with no path list, name check, clash renaming or folder walk. The constructor
 * replaces the strategy chosen by the parent with one of two Uri-based ones, picked only by
 * whether the source is local. After the transfer, a move deletes the source, and a media scan of
 * the Uri runs whenever the transfer itself did not fail.
 */
package com.draratro.filemgr.filebrowse;

import android.content.Context;
import android.net.Uri;

import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.webapi.ProgressListener;
import com.draratro.filemgr.webapi.WebApiClient;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class FileCopySAF extends FileCopy {

    public FileCopySAF(Context context, WebApiClient webApiClient, int sourceStorage,
            int destinationStorage, Uri destinationUri,
            ProgressListener progressListener, FileCopy.CopyListener copyProgressListener) {
        super(context, webApiClient, sourceStorage, destinationStorage, destinationUri,
                progressListener,
                copyProgressListener);

        // Destination storage plays no part in this choice; the destination is always the Uri.
        if (mSourceStorage == FileKit.STORAGE_LOCAL) {
            LogMgr.debug("LtoLCopy_SAF");
            this.mCopy = new LtoLCopy_SAF();
        } else {
            LogMgr.debug("RtoLCopy_SAF");
            this.mCopy = new RtoLCopy_SAF();
        }
    }

    @Override
    public void copy(FileInfo src, String destPath, boolean isMove) {
        LogMgr.debug("called.", src, destPath, isMove);

        try {
            // A transfer error is fatal for the batch here, unlike a single-file failure in the
            // parent; an interrupt or cancel returns normally.
            mCopy.copy(src, null, mDestinationUri);
        } catch (ExecutionException e) {
            onFailedCopy();
            return;
        }

        // No failure-count check is needed, since a transfer failure has already returned above;
        // only a cancel keeps the source.
        if (isMove && !this.mIsCanceled) {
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

        try {
            // A failed scan is only logged and does not count as a copy failure.
            StorageAccess.mediaScan(this.mContext, mDestinationUri);
        } catch (IOException e) {
            LogMgr.error("mediaScan failed.");
        }
    }

    class LtoLCopy_SAF
            extends Copy {
        public void copy(FileInfo srcFile, String destFilePath, Uri safUri)
                throws ExecutionException {
            try {
                Future<Void> future = mFuture = StorageAccess.copy(mContext, srcFile, safUri);
                future.get();
            } catch (InterruptedException | CancellationException e) {
                return;
            }
        }
    }

    class RtoLCopy_SAF
            extends Copy {
        public void copy(FileInfo srcFile, String destFilePath, Uri unused)
                throws ExecutionException {
            try {
                Future<Void> future = mFuture = mWebApiClient.download(mContext,
                        mSourceStorage, srcFile.filePath, mDestinationUri, mProgressListener);
                future.get();

                StorageAccess.mediaScan(mContext, destFilePath);
            } catch (InterruptedException | CancellationException e) {
                return;
            }
        }
    }
}

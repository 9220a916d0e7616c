/*
 * Base of one photo in the viewer's play list. prepare runs the subclass's doPrepare only while
 * the status is NOTREADY, then marks it READY. An exception from doPrepare leaves the status
 * NOTREADY and reaches the caller, which in PhotoViewer sets IOERROR. setStatus and getStatus lock
 * the photo, the same lock PhotoViewer holds while deciding whether to queue it.
 */
package com.draratro.filemgr.player.photo;

import android.content.Context;

import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.util.LogMgr;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A play list entry of the photo viewer. Its status moves from NOTREADY to READY or IOERROR.
 */
public abstract class Photo {
    public enum Status {
        NOTREADY, READY, IOERROR
    }

    FileInfo fileInfo;

    Status status = Status.NOTREADY;

    /**
     * Empty until doPrepare sets it; read through getLocalFile once the status is READY.
     */
    File localFile;

    /** Download of a remote photo, while doPrepare runs it. */
    Future<Void> future;

    public Photo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public void prepare(Context c, int no) throws InterruptedException,
            ExecutionException, IOException {
        LogMgr.debug("called.", fileInfo.fileName, status, no);
        // Only a NOTREADY photo is prepared, so a repeated call after success or failure does
        // nothing.
        if (status == Status.NOTREADY) {
            // If this throws, setStatus is skipped and the photo stays NOTREADY.
            doPrepare(c, no);
            // READY is set only after doPrepare returns, so localFile is there once READY is seen.
            setStatus(Status.READY);
        }
    }

    /** Makes localFile hold the photo. */
    public abstract void doPrepare(Context c, int no) throws InterruptedException,
            ExecutionException, IOException;

    public synchronized void setStatus(Status status) {
        this.status = status;
    }

    /**
     * The base class holds nothing to free, so this does nothing.
     */
    public void release() {
        // 必要に応じて、override
    }

    public synchronized Status getStatus() {
        return status;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public File getLocalFile() {
        return localFile;
    }
}

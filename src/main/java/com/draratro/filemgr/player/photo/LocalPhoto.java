/*
 * Prepares a photo stored on the device by only setting localFile from the URI's path, without
 * opening the file. Photo.prepare then marks it READY, so a missing file shows up only when
 * localFile is read.
 */
package com.draratro.filemgr.player.photo;

import android.content.Context;

import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.util.LogMgr;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Photo backed by a file on this device; doPrepare only points at that file.
 */
public class LocalPhoto extends Photo {

    public LocalPhoto(FileInfo fileInfo) {
        super(fileInfo);
    }

    @Override
    public void doPrepare(Context c, int no) throws InterruptedException,
            ExecutionException, IOException {
        LogMgr.debug("called.", fileInfo.fileUri, no);
        // Only the path part of the URI is used, so the photo must be reachable through a plain
        // filesystem path.
        localFile = new File(fileInfo.fileUri.getPath());
    }

}

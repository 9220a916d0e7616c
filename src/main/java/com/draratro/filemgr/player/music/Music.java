/*
 * Holds one playlist entry: its file information, the local file to play, its tag data and a
 * readiness status. prepare calls the subclass's doPrepare only while the status is NOTREADY, then
 * sets READY. setStatus and getStatus lock the entry itself, and setStatus calls notify so that a
 * thread waiting on the entry's monitor wakes and rechecks the status. prepareStop cancels a
 * pending future and deletes the local file.
 */
package com.draratro.filemgr.player.music;

import android.content.Context;

import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.util.LogMgr;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class Music {
    public enum Status {
        NOTREADY, READY, INVALID, IOERROR
    }

    FileInfo fileInfo;

    /**
     * Starts at NOTREADY. MusicPlayer reads this field directly, under the entry's lock, to decide
     * whether to queue a preparation job.
     */
    Status status = Status.NOTREADY;

    File localFile;

    Future<Void> future;

    String title;
    String artist;
    String album;
    byte[] embeddedPicture;

    public Music(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public void prepare(Context c, int no) throws InterruptedException,
            ExecutionException, IOException {
        LogMgr.debug("called.", fileInfo.fileName, status, no);
        // Later calls after READY, INVALID or IOERROR do nothing. If doPrepare throws, setStatus
        // is skipped and the status stays NOTREADY.
        if (status == Status.NOTREADY) {
            doPrepare(c, no);
            LogMgr.debug("data", localFile, title, artist, no);
            setStatus(Status.READY);
        }
    }

    public abstract void doPrepare(Context c, int no) throws InterruptedException,
            ExecutionException, IOException;

    /**
     * notify wakes a single thread waiting on this entry; in MusicPlayer that is the play thread
     * blocked in its doPrepare until the entry is READY.
     */
    public synchronized void setStatus(Status status) {
        this.status = status;
        notify();
    }

    public void prepareStop() {
        if (future != null) {
            future.cancel(true);

            // A failed delete is only logged and does not stop the method.
            if (localFile.delete() == false) {
                LogMgr.debug("Cannot delete file", localFile);
            }
        }
    }

    public void release() {
        // 必要に応じて、override
    }

    public synchronized Status getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public byte[] getEmbeddedPicture() {
        return embeddedPicture;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public File getLocalFile() {
        return localFile;
    }


    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(this.getClass().getSimpleName());
        buf.append("[");
        buf.append(status).append(",");
        buf.append(fileInfo.fileName).append(",");
        buf.append(localFile).append(",");
        buf.append(title).append(",");
        buf.append(artist).append(",");
        buf.append(album).append(",");
        // Logs the picture's length in bytes rather than its contents, or null when there is no
        // picture.
        buf.append(embeddedPicture != null ? embeddedPicture.length : null);
        buf.append("]");
        return buf.toString();
    }
}

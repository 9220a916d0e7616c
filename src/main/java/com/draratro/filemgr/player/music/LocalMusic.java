/*
 * Fills a Music entry from a file already on local storage. The file path is taken straight from
 * the entry's URI, and MediaMetadataRetriever reads the tag title, artist, album and embedded
 * cover picture from that file.
 */
package com.draratro.filemgr.player.music;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.util.LogMgr;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class LocalMusic extends Music {

    public LocalMusic(FileInfo fileInfo) {
        super(fileInfo);
        // このクラスでは、bind処理は何もおこなわない
    }

    @Override
    public void doPrepare(Context c, int no) throws InterruptedException,
            ExecutionException, IOException {
        LogMgr.debug("called.", fileInfo.fileUri, fileInfo.fileUri.getPath());
        // localFile is set before the metadata is read, so it is filled even if reading the file
        // fails.
        localFile = new File(fileInfo.fileUri.getPath());
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // An unreadable path makes setDataSource throw IllegalArgumentException, which leaves
            // doPrepare; MusicPlayer's preparation job then marks the entry INVALID.
            mmr.setDataSource(localFile.toString());
            // extractMetadata returns null for a missing tag, so title, artist or album may stay
            // null.
            title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            embeddedPicture = mmr.getEmbeddedPicture();
        } finally {
            // Runs even when setDataSource throws, so the retriever's native resources are always
            // freed.
            mmr.release();
        }
    }

}

/*
 * Downloads a remote music entry into a temporary local file and reads its title, artist, album
 * and embedded picture before playback. doPrepare blocks on the download future until it
 * completes, and only then opens the file for metadata. release cancels an unfinished download and
 * returns the temporary file to TemporaryFileManager.
 */
package com.draratro.filemgr.player.music;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.draratro.filemgr.filebrowse.ExtensionUtils;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.util.TemporaryFileManager;
import com.draratro.filemgr.webapi.HttpTool;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * リモート上の音楽クラス.
 */
public class RemoteMusic extends Music {

    /**
     * コンストラクタ.
     * @param fi ファイル情報
     */
    public RemoteMusic(final FileInfo fi) {
        super(fi);
    }

    @Override
   public void doPrepare(final Context context, final int no) throws InterruptedException, ExecutionException,
            IOException {

        // 一時ファイル作成
        final String ext = ExtensionUtils.getExtension(fileInfo.fileName);
        localFile = TemporaryFileManager.getInstance().getTempFile("music", ext);
        future = HttpTool.downloadFile(context, fileInfo.fileUri.toString(), localFile);
        // get() rethrows a download failure as ExecutionException, so metadata is never read from
        // an incomplete file and the failure reaches the caller.
        future.get(); // ダウンロード完了待ち

        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(localFile.toString());
            // 格納されている可能性があるメタ情報は先に取っておく
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            embeddedPicture = retriever.getEmbeddedPicture();
        } finally {
            // Runs even when setDataSource or extraction throws.
            retriever.release();
        }
    }

    @Override
    public void release() {
        // ダウンロード中止
        if (future != null) {
            // Passing true interrupts a download that is still running.
            future.cancel(true);
        }
        if (localFile != null) {
            TemporaryFileManager.getInstance().releaseFile(localFile);
        }
    }
}

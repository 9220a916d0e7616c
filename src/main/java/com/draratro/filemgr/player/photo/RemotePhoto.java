/*
 * Represents a photo held on remote storage: preparing it downloads the file into a temporary
 * local file and blocks until the download ends, and releasing it cancels any running download and
 * returns the temporary file.
 */
package com.draratro.filemgr.player.photo;

import android.content.Context;

import com.draratro.filemgr.filebrowse.ExtensionUtils;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.util.TemporaryFileManager;
import com.draratro.filemgr.webapi.HttpTool;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * リモートにあるファイルを表す写真クラス
 */
public class RemotePhoto extends Photo {

    /**
     * コンストラクタ.
     *
     * @param fi
     *            参照先FileInfo
     */
    public RemotePhoto(FileInfo fi) {
        super(fi);
    }

    @Override
    public void doPrepare(Context context, int no) throws InterruptedException, ExecutionException, IOException {

        // 一時ファイルの取得
        String ext = ExtensionUtils.getExtension(fileInfo.fileName);
        // The temporary file keeps the remote file's extension.
        localFile = TemporaryFileManager.getInstance().getTempFile("photo", ext);

        // ダウンロード実行
        future = HttpTool.downloadFile(context, fileInfo.fileUri.toString(), localFile);

        // ダウンロード完了を待つ
        future.get();
    }

    @Override
    public void release() {
        // ダウンロードを中断する
        if (future != null) {
            // Passing true interrupts a download that is still running.
            future.cancel(true);
        }

        // 一時ファイルの解放
        if (localFile != null) {
            TemporaryFileManager.getInstance().releaseFile(localFile);
        }
    }
}

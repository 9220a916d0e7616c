/*
 * Implements FileKit against remote SD or USB storage through a WebApiClient, passing mStorageType
 * with each call that names a medium. Listing, search, folder, rename, delete, storage-info and
 * download calls return FutureTasks that are stored in mFuture and awaited, so they block the
 * caller and can be cancelled. Thumbnails come from ThumbnailCacheManager first, otherwise from
 * the EXIF header of the remote file, and the outcome is written back to the cache. Free space is
 * read from the server's storage info for the chosen medium.
 */
package com.draratro.filemgr.filebrowse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.draratro.filemgr.database.ThumbnailCacheManager;
import com.draratro.filemgr.setting.FPSettings;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.PhotoUtils;
import com.draratro.filemgr.util.TemporaryFileManager;
import com.draratro.filemgr.webapi.DownloadClient;
import com.draratro.filemgr.webapi.PwsManager;
import com.draratro.filemgr.webapi.WebApiClient;
import com.draratro.filemgr.webapi.WebApiException;
import com.draratro.filemgr.webapi.WebApiHelper;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * remote file kit class.
 *
 */
public class RemoteFileKit extends FileKit {
    WebApiClient mWebClient;

    /**
     * RemoteFileKit construct.
     * @param context
     * @param storageType
     */
    public RemoteFileKit(Context context, int storageType) {
        // Uses the web client held by the PwsManager singleton.
        this(context, storageType, PwsManager.getInstance().getWebClient());
    }

    /**
     * RemoteFileKit construct.
     * @param context
     * @param storageType
     * @param client
     */
    public RemoteFileKit(Context context, int storageType, WebApiClient client) {
        mContext = context;
        mStorageType = storageType;
        mWebClient = client;
    }

    @Override
    public String getRootPath() {
        // Remote paths start at "/", and the trailing slash lets callers append a folder name
        // directly.
        return "/";
    }

    @Override
    public List<FileInfo> getFileList(String fldPath, boolean isHide)
            throws ExecutionException, InterruptedException {
        // isHide is not passed to the server; the listing is whatever the web API returns.
        FutureTask<List<FileInfo>> task =
                mWebClient.getFileList(mStorageType, fldPath);
        mFuture = task;
        return task.get();
    }

    @Override
    public List<FileInfo> getFileList(final int contentType, String fldPath, boolean isHide)
            throws ExecutionException, InterruptedException {
        // Content-type listing is a server keyword search over the whole storage; fldPath and
        // isHide are not used.
        String keyword = ExtensionUtils.getKeywordForSearch(mContext, contentType);
        return fileSearch(keyword);
    }

    @Override
    public void createDirectory(String fldPath, String fldName)
            throws ExecutionException, InterruptedException {
        FutureTask<Void> task =
                mWebClient.createFolder(mStorageType, fldPath, fldName);
        mFuture = task;
        task.get();
    }

    @Override
    public void renameFile(String filePath, String fileName)
            throws ExecutionException, InterruptedException {
        FutureTask<Void> task = mWebClient.rename(mStorageType, filePath, fileName);
        mFuture = task;
        task.get();
    }

    @Override
    public void deleteFile(FileInfo fileInfo) throws ExecutionException,
            InterruptedException {
        // A directory is sent to the server as a single delete by path, with no per-child
        // recursion here.
        FutureTask<Void> task = mWebClient.delete(mStorageType, fileInfo.filePath);
        mFuture = task;
        task.get();
    }

    /**
     * search List<FileInfo>.
     *
     * @param keyword
     * @return
     * @throws ExecutionException
     * @throws InterruptedException
     */
    private List<FileInfo> fileSearch(String keyword)
            throws ExecutionException, InterruptedException {
        FutureTask<List<FileInfo>> task =
                mWebClient.fileSearch(mStorageType, keyword);
        mFuture = task;
        return task.get();
    }

    @Override
    public Bitmap getThumbnail(FileInfo fileInfo) {
        Bitmap bm = null;

        byte[] thumbBuff =
                ThumbnailCacheManager.getInstance().getThumbnail(fileInfo);

        // A cached entry is decoded directly. If it is the empty array stored after a failure,
        // BitmapFactory returns null for it, and no new download is tried.
        if (thumbBuff != null) {
            bm = BitmapFactory.decodeByteArray(
                                   thumbBuff, 0, thumbBuff.length);

        } else {
            // On a cache miss, the result is cached, whether a bitmap or an empty marker, so a
            // repeat call for this file takes the cache branch above.
            bm = getWebThumbnail(fileInfo);
            if (bm != null) {
                ThumbnailCacheManager.getInstance().insertThumbnail(
                        fileInfo, bm);
            } else { // 異常系の場合はからの配列を設定する。
                ThumbnailCacheManager.getInstance().insertThumbnail(
                        fileInfo, new byte[0]);
            }
        }
        return bm;
    }

    Bitmap getWebThumbnail(FileInfo fileInfo) {
        LogMgr.debug("called.", fileInfo);

        DownloadClient downloader =
                mWebClient.getDownloader(mStorageType, fileInfo.filePath);
        WebApiHelper helper = mWebClient.getHelper();
        try {
            downloader.open();
            // The response code is checked before the body is read. Any exception on the way ends
            // in the catch blocks with a null result.
            int response = downloader.connect();
            helper.checkResponseCode(response);

            // The wrapper keeps PhotoUtils from closing the download stream; the downloader is
            // closed in finally instead.
            InputStream is = new ExifInputStream(downloader.getInputStream());
            return PhotoUtils.getExifThumbnail(is);
        } catch (Exception e) {
            LogMgr.debug("Not exif", fileInfo.fileName, e);
        } catch (VerifyError e) {
            LogMgr.debug("Not exif", fileInfo.fileName, e);
        } finally {
            downloader.close();
        }
        return null;
    }

    static class ExifInputStream extends FilterInputStream {

        ExifInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int available() throws IOException {
            LogMgr.debug("called.");
            // Always reports 65536 bytes available, whatever the underlying stream holds.
            return 65536;
        }

        @Override
        public void close() throws IOException {
            // Does nothing, so closing this wrapper leaves the underlying stream open until
            // downloader.close.
            LogMgr.debug("called.");
        }

    }
    @Override
    public long getStorageFreeCapability(int storageType, String fldPath)
            throws ExecutionException, InterruptedException, WebApiException {

        LogMgr.debug("called.", storageType);
        long capability = 0;
        long freeCapability = -1;
        FutureTask<FPSettings.StorageInfo> task = mWebClient.getStorageInfo();
        mFuture = task;
        FPSettings.StorageInfo stInfo = task.get();

        // Only STORAGE_SD and STORAGE_USB pick values. Any other type, such as STORAGE_LOCAL (3),
        // leaves capability at 0 and ends in the exception below.
        if (storageType == FileKit.STORAGE_SD) {
            capability = stInfo.sdCapability;
            freeCapability = stInfo.sdFreeCapability;
        } else if (storageType == FileKit.STORAGE_USB) {
            capability = stInfo.usbCapability;
            freeCapability = stInfo.usbFreeCapability;
        }

        // Capacityが0の場合エラーとする。
        if (capability == 0) {
            // A total capacity of 0 is reported as MEDIA_NOT_PRESENT instead of returning the free
            // figure.
            throw new WebApiException(WebApiClient.Result.MEDIA_NOT_PRESENT);
        }
        return freeCapability;
    }

    @Override
    public File getFile(FileInfo fileInfo, String fldPath) throws ExecutionException, IOException, InterruptedException {
        // The download target is a fresh temporary file in fldPath that keeps the remote file's
        // extension.
        File dlFile = TemporaryFileManager
                .getInstance()
                .getTempFile(fldPath,
                        ExtensionUtils.getExtension(fileInfo.fileName));
        LogMgr.debug("fileName : " + dlFile.getName());
        FutureTask<Void> task = mWebClient.download(mStorageType, fileInfo.filePath,
                dlFile, null);

        mFuture = task;
        task.get();

        // With ownerOnly set to false, the downloaded file is made readable by every user, not
        // just its owner.
        dlFile.setReadable(true, false);

        return dlFile;
    }

}

/*
 * Variant of the copy that ignores the chosen destination folder and sorts each file into a folder
 * picked by its content type, which is looked up from the file name's extension. Folders are not
 * recreated: their files are walked recursively and each lands directly in a type folder, so a
 * tree is flattened. The existing paths of the auto folders are gathered into one list on the
 * first call. The numbered-suffix clash handling, failure counting and move deletion work as in
 * the plain copy.
 */
package com.draratro.filemgr.filebrowse;

import android.content.Context;
import android.net.Uri;
import android.util.SparseIntArray;

import com.draratro.filemgr.R;
import com.draratro.filemgr.database.CoreDbHelper;
import com.draratro.filemgr.database.ExtensionDbClient;
import com.draratro.filemgr.database.MimeTypeInfo;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.StringUtils;
import com.draratro.filemgr.webapi.ProgressListener;
import com.draratro.filemgr.webapi.WebApiClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.concurrent.ExecutionException;

public class FileCopyAuto extends FileCopy {

    /**
     * Maps a content type to the string resource that names its folder; filled once when the class
     * loads.
     */
    public static SparseIntArray sPathTable = new SparseIntArray();

    static {
        sPathTable.put(MimeTypeInfo.CONTENT_TYPE_IMAGE, R.string.auto_dir_photo);
        sPathTable.put(MimeTypeInfo.CONTENT_TYPE_VIDEO, R.string.auto_dir_video);
        sPathTable.put(MimeTypeInfo.CONTENT_TYPE_AUDIO, R.string.auto_dir_music);
        sPathTable.put(MimeTypeInfo.CONTENT_TYPE_DOCUMENT, R.string.auto_dir_document);
        sPathTable.put(MimeTypeInfo.CONTENT_TYPE_OTHER, R.string.auto_dir_other);
    }

    public FileCopyAuto(Context context, WebApiClient webApiClient, int sourceStorage,
            int destinationStorage, Uri destinationUri,
            ProgressListener progressListener, FileCopy.CopyListener copyProgressListener) {
        super(context, webApiClient, sourceStorage, destinationStorage, destinationUri,
                progressListener,
                copyProgressListener);
    }

    /**
     * Same flow as the plain copy, except that the path list is built from the auto folders and
     * not from destPath.
     */
    public void copy(FileInfo src, String destPath, boolean isMove) {
        LogMgr.debug("called.", src, destPath, isMove);
        if (mDestinationPathList == null) {
            // A fresh list is filled from each folder in turn; a failure on any of them cancels
            // the batch before anything is copied.
            mDestinationPathList = new ArrayList<String>();
            try {
                for (int i = 0; i < sPathTable.size(); i++) {
                    mDestinationPathList.addAll(
                            mDestinationFileKit.getPathList(getDestinationPath(i), true));
                }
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
     * The destination path is not used, because each file's folder comes from its content type.
     */
    void copy(FileInfo src, String unused) {
        LogMgr.debug("called.", src);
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

        // A folder only contributes its children, and no folder is created at the destination.
        if (src.isDirectory) {
            try {
                ListIterator<FileInfo> fileSrcList =
                        mSourceFileKit.getFileList(src.filePath, true).listIterator();
                while (fileSrcList.hasNext() && !mIsCanceled) {
                    FileInfo fileInfo = fileSrcList.next();
                    this.copy(fileInfo, null);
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
            // Files whose extension the table does not know go to the other folder.
            int contentType = MimeTypeInfo.CONTENT_TYPE_OTHER;

            CoreDbHelper.FileExtensionTable.ExtensionDbInfo extDbInfo =
                    ExtensionDbClient.getInstance().getExtDbInfo(src.fileName);

            if (extDbInfo != null) {
                contentType = extDbInfo.contentType;
            }

            // A file typed as image, for example, goes to getDestinationPath(CONTENT_TYPE_IMAGE),
            // then "/", then its name.
            String autoDestPath =
                    getDestinationPath(contentType) + "/" + src.fileName;

            String suffix = null;
            int i = 0;
            String destFilePath = autoDestPath;
            if (mDestinationStorage == FileKit.STORAGE_LOCAL) {
                try {
                    autoDestPath = new File(autoDestPath).getCanonicalPath();
                    destFilePath = new File(destFilePath).getCanonicalPath();
                } catch (IOException e1) {
                    onFailedCopy(src);
                    return;
                }
            }
            // The clash check runs across the merged list of all auto folders. src.isDirectory is
            // false in this branch, so the suffix goes before the extension.
            while (mDestinationPathList.contains(destFilePath)) {
                i++;
                suffix = " (" + i + ")";
                destFilePath = addSuffix(autoDestPath, suffix, src.isDirectory);
            }
            try {
                mCopy.copy(src, destFilePath, null);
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
     * Joins the storage root, the shared parent folder name, "/" and the per-type folder name from
     * sPathTable, both names read from string resources.
     */
    String getDestinationPath(int type) {
        return mDestinationFileKit.getRootPath() + mContext.getString(R.string.auto_dir_parent)
                + "/"
                + mContext.getString(sPathTable.get(type));
    }

}

/*
 * Mutable record of one file or folder entry, filled in and read directly through its public
 * fields.
 */
package com.draratro.filemgr.filebrowse;

import android.net.Uri;

import java.util.Date;

/***
 * ファイル情報を管理する
 */
public class FileInfo {

    public String fileName;
    public String filePath;
    public boolean isDirectory;
    public long createDate;
    public long lastUpdateDate;
    public long fileSize;
    public Uri fileUri;
    public int storageType;
    public boolean writable;

    public Date month;

    /**
     * Log form, which leaves out filePath, storageType and month.
     */
    @Override
    public String toString() {
        StringBuilder build = new StringBuilder();
        build.append("FileInfo [");
        build.append(fileName);
        build.append(",");
        build.append(isDirectory);
        build.append(",");
        build.append(fileSize);
        build.append(",");
        build.append(createDate);
        build.append(",");
        build.append(lastUpdateDate);
        build.append(",");
        build.append(fileUri);
        build.append(",");
        build.append(writable);
        build.append("]");
        return build.toString();
    }
}

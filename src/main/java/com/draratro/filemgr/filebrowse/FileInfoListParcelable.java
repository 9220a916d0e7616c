/*
 * Lets a list of FileInfo records be written to and read from a Parcel. Each record is wrapped in
 * FileInfoParcelable, whose writeToParcel and Parcel constructor must keep the same field order.
 * The outer class writes the wrappers as a typed list, reads them back through the nested CREATOR,
 * and getFileInfos unwraps them into a new list.
 */
package com.draratro.filemgr.filebrowse;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FileInfoListParcelable implements Parcelable {

    private List<FileInfoParcelable> mFileInfoList;

    public static final Parcelable.Creator<FileInfoListParcelable> CREATOR
     = new Parcelable.Creator<FileInfoListParcelable>() {
         public FileInfoListParcelable createFromParcel(Parcel in) {
             return new FileInfoListParcelable(in);
         }

         public FileInfoListParcelable[] newArray(int size) {
             return new FileInfoListParcelable[size];
         }
     };

    /**
     * Fields are written in a fixed order that the Parcel constructor reads back in the same
     * order, so adding a field means changing both. month is not written, so it is null after a
     * round trip.
     */
    static class FileInfoParcelable implements Parcelable {

        private FileInfo mFileInfo;

        public static final Parcelable.Creator<FileInfoParcelable> CREATOR
         = new Parcelable.Creator<FileInfoParcelable>() {
             public FileInfoParcelable createFromParcel(Parcel in) {
                 return new FileInfoParcelable(in);
             }

             public FileInfoParcelable[] newArray(int size) {
                 return new FileInfoParcelable[size];
             }
         };

        public FileInfoParcelable(FileInfo fileInfo) {
            mFileInfo = fileInfo;
        }

        private FileInfoParcelable(Parcel in) {
            mFileInfo = new FileInfo();
            mFileInfo.fileName = in.readString();
            mFileInfo.filePath = in.readString();
            // Booleans travel as one byte, 1 for true and 0 for false.
            mFileInfo.isDirectory = (in.readByte() == 1);
            mFileInfo.createDate = in.readLong();
            mFileInfo.lastUpdateDate = in.readLong();
            mFileInfo.fileSize = in.readLong();
            // A null fileUri was written as an empty string, so it comes back as a non-null Uri.
            mFileInfo.fileUri = Uri.parse(in.readString());
            mFileInfo.storageType = in.readInt();
            mFileInfo.writable = (in.readByte() == 1);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mFileInfo.fileName);
            out.writeString(mFileInfo.filePath);
            out.writeByte((byte) (mFileInfo.isDirectory ? 1 : 0));
            out.writeLong(mFileInfo.createDate);
            out.writeLong(mFileInfo.lastUpdateDate);
            out.writeLong(mFileInfo.fileSize);
            // Null is written as an empty string so the reader always gets a string to parse.
            String uriStr = (mFileInfo.fileUri == null) ? "" : mFileInfo.fileUri.toString();
            out.writeString(uriStr);
            out.writeInt(mFileInfo.storageType);
            out.writeByte((byte) (mFileInfo.writable ? 1 : 0));
        }

        public FileInfo getFileInfo() {
            return mFileInfo;
        }
    }

    /**
     * Wraps each given record, holding it by reference.
     */
    public FileInfoListParcelable(List<FileInfo> fileInfos) {
        mFileInfoList = new ArrayList<>();

        for (FileInfo fileInfo : fileInfos) {
            mFileInfoList.add(new FileInfoParcelable(fileInfo));
        }
    }

    private FileInfoListParcelable(Parcel in) {
        // createTypedArrayList reads what writeTypedList wrote, building each entry through
        // FileInfoParcelable.CREATOR.
        mFileInfoList = in.createTypedArrayList(FileInfoParcelable.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(mFileInfoList);
    }

    /**
     * Returns a new list that holds the wrapped FileInfo objects themselves, not copies.
     */
    public List<FileInfo> getFileInfos() {
        List<FileInfo> fileInfos = new ArrayList<>();
        for (FileInfoParcelable fip : mFileInfoList) {
            fileInfos.add(fip.getFileInfo());
        }
        return fileInfos;
    }

}

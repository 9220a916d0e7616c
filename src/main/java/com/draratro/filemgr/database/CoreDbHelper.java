/*
 * Creates and versions the filemanager.db database, whose single table maps a file extension to a
 * MIME type, a content type, an optional package to open it with, a cache flag and an enabled
 * flag. On first creation the table is filled from the defaultExtDbInfo array, one row per entry,
 * each marked enabled. An upgrade or downgrade drops the table and seeds it again, so any edits
 * made since are lost. ExtensionDbInfo is the row shape shared by the seed data and by the readers
 * that turn query results back into objects.
 */
package com.draratro.filemgr.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DB管理クラス
 */
public class CoreDbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "filemanager.db";

    public CoreDbHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(FileExtensionTable.CREATE_TABLE);

        // Seeding runs inside onCreate, which SQLiteOpenHelper wraps in a transaction, so an
        // insert that throws leaves no half-filled table committed.
        insertFileExtensionData(db);
    }

    /**
     * Inserts the defaultExtDbInfo entries in array order. The id is not put, so SQLite assigns
     * row ids 1, 2, 3 and so on in a new table. The entry's isEnabled is ignored in favour of
     * RECORD_ENABLE.
     */
    void insertFileExtensionData(final SQLiteDatabase db) {
        FileExtensionTable.ExtensionDbInfo extDbInfo = null;

        // 初期データの登録
        for (int cnt = 0; cnt < FileExtensionTable.defaultExtDbInfo.length; cnt++) {
            extDbInfo = FileExtensionTable.defaultExtDbInfo[cnt];
            ContentValues values = new ContentValues();
            values.put(FileExtensionTable.COL_EXTSTRING, extDbInfo.extString);
            values.put(FileExtensionTable.COL_MIMETYPE, extDbInfo.mimeType);
            values.put(FileExtensionTable.COL_CONTENTTYPE, extDbInfo.contentType);
            values.put(FileExtensionTable.COL_EXECPKG, extDbInfo.execPkg);
            values.put(FileExtensionTable.COL_ISCACHE, extDbInfo.isCache);
            values.put(FileExtensionTable.COL_ISENABLED, FileExtensionTable.RECORD_ENABLE);
            // insertOrThrow raises an SQLException on failure instead of returning -1, so a bad
            // seed row aborts onCreate rather than being skipped.
            db.insertOrThrow(FileExtensionTable.TABLE_NAME, null, values);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Rebuilds from the seed data, discarding every change written through
        // ExtensionDbClient.updateExtInfo.
        db.execSQL(FileExtensionTable.DROP_TABLE);
        onCreate(db);
    }

    /*
     * データベースのバージョンが下がったとき呼ばれるメソッド
     */
    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        db.execSQL(FileExtensionTable.DROP_TABLE);
        onCreate(db);
    }


    /**
     * 使用するテーブルの定義を行う
     */
    public static class FileExtensionTable {
        // 定数
        public static final int RECORD_ENABLE = 1; /** レコード有効 */

        /**
         * ExtensionDbClient selects rows with isenabled equal to RECORD_ENABLE, so rows holding
         * any other value are never returned.
         */
        public static final int RECORD_DISABLE = 0; /** レコード無効 */

        /**
         * Stored in the iscache column; the seed data gives it to tif, tiff and the document
         * formats, and CACHE_NO to the rest.
         */
        public static final int CACHE_YES = 1;

        public static final int CACHE_NO = 0;

        // ----------------------------------------------------------------------
        // テーブル設定
        // ----------------------------------------------------------------------
        public static final String TABLE_NAME = "t_extension";

        // 識別子
        public static final String COL_ID = "id";

        // 拡張子
        public static final String COL_EXTSTRING = "extstring";

        // MIME TYPE
        public static final String COL_MIMETYPE = "mimetype";

        // CONTENT TYPE(META)
        public static final String COL_CONTENTTYPE = "contenttype";

        // 実行プログラム
        public static final String COL_EXECPKG = "execpkg";

        // キャッシュ要否
        public static final String COL_ISCACHE = "iscache";

        // 有効/無効
        public static final String COL_ISENABLED = "isenabled";

        /**
         * extstring has no UNIQUE constraint, so an extension can appear twice, and getExtDbInfo
         * then reads only the first matching row. contenttype, execpkg and iscache may be null; a
         * null execpkg is how the seed data leaves an extension without a package.
         */
        static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + COL_ID + " INTEGER PRIMARY KEY," + COL_EXTSTRING + " TEXT NOT NULL," + COL_MIMETYPE + " TEXT NOT NULL," + COL_CONTENTTYPE + " INTEGER,"
                + COL_EXECPKG + " TEXT," + COL_ISCACHE + " INTEGER," + COL_ISENABLED + " INTEGER" + ");";

        static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * 拡張子のDB情報を格納する ＜変更不可＞
         */
        public static class ExtensionDbInfo {
            /**
             * Assigned by SQLite; it stays 0 in objects built by the five-argument constructor
             * until they are read back from the table.
             */
            public int id;

            public String extString;

            public String mimeType;

            /**
             * One of the MimeTypeInfo.CONTENT_TYPE_* values, set per extension independently of
             * MimeTypeInfo's own list. For example, tif rows are stored as CONTENT_TYPE_OTHER, so
             * a content-type query for images does not return them.
             */
            public int contentType;

            /**
             * Package to open the file with, or null where the seed data names none, as for m2ts,
             * ogg and the document formats.
             */
            public String execPkg;

            /**
             * CACHE_YES or CACHE_NO.
             */
            public int isCache;

            /**
             * Both constructors leave this at 0, the value of RECORD_DISABLE. The readers in
             * ExtensionDbClient set it to RECORD_ENABLE because their queries return only enabled
             * rows.
             */
            public int isEnabled;

            /**
             * Used by the readers, which fill the fields one at a time from a cursor.
             */
            public ExtensionDbInfo() {}

            /**
             * Builds a seed entry; id and isEnabled keep their default of 0.
             */
            public ExtensionDbInfo(final String extString, final String mimeType, final int contentType, final String execPkg, final int isCache) {
                this.extString = extString;
                this.mimeType = mimeType;
                this.contentType = contentType;
                this.execPkg = execPkg;
                this.isCache = isCache;
            }

            /**
             * Joins the fields with commas in declaration order, for example
             * ExtensionDbInfo[0,jpg,image/jpeg,0,com.draratro.filemgr,0,0] for the first seed
             * entry.
             */
            @Override
            public String toString() {
                StringBuilder buf = new StringBuilder();
                buf.append("ExtensionDbInfo[");
                buf.append(id).append(",");
                buf.append(extString).append(",");
                buf.append(mimeType).append(",");
                buf.append(contentType).append(",");
                buf.append(execPkg).append(",");
                buf.append(isCache).append(",");
                buf.append(isEnabled);
                buf.append("]");
                return buf.toString();
            }
        }

        // 拡張子ごとの情報の定数初期化
        public static final ExtensionDbInfo defaultExtDbInfo[] = {
            /** jpg */
            new ExtensionDbInfo("jpg", "image/jpeg", MimeTypeInfo.CONTENT_TYPE_IMAGE, "com.draratro.filemgr", CACHE_NO),
            /** jpeg */
            new ExtensionDbInfo("jpeg", "image/jpeg", MimeTypeInfo.CONTENT_TYPE_IMAGE, "com.draratro.filemgr", CACHE_NO),
            /** gif */
            new ExtensionDbInfo("gif", "image/gif", MimeTypeInfo.CONTENT_TYPE_IMAGE, "com.draratro.filemgr", CACHE_NO),
            /** tif */
            new ExtensionDbInfo("tif", "image/tiff", MimeTypeInfo.CONTENT_TYPE_OTHER, null, CACHE_YES),
            /** tiff */
            new ExtensionDbInfo("tiff", "image/tiff", MimeTypeInfo.CONTENT_TYPE_OTHER, null, CACHE_YES),
            /** png */
            new ExtensionDbInfo("png", "image/png", MimeTypeInfo.CONTENT_TYPE_IMAGE, "com.draratro.filemgr", CACHE_NO),
            /** bmp */
            new ExtensionDbInfo("bmp", "image/bmp", MimeTypeInfo.CONTENT_TYPE_IMAGE, "com.draratro.filemgr", CACHE_NO),
            /** mp4 */
            new ExtensionDbInfo("mp4", "video/mp4", MimeTypeInfo.CONTENT_TYPE_VIDEO, "com.draratro.filemgr", CACHE_NO),
            /** m4v */
            new ExtensionDbInfo("m4v", "video/x-m4v", MimeTypeInfo.CONTENT_TYPE_VIDEO, "com.draratro.filemgr", CACHE_NO),
            /** mov */
            new ExtensionDbInfo("mov", "video/quicktime", MimeTypeInfo.CONTENT_TYPE_VIDEO, "com.draratro.filemgr", CACHE_NO),
            /** m2ts */
            new ExtensionDbInfo("m2ts", "video/mp2t", MimeTypeInfo.CONTENT_TYPE_VIDEO, null, CACHE_NO),
            /** wav */
            new ExtensionDbInfo("wav", "audio/x-wav", MimeTypeInfo.CONTENT_TYPE_AUDIO, "com.draratro.filemgr", CACHE_NO),
            /** aiff */
            new ExtensionDbInfo("aiff", "audio/x-aiff", MimeTypeInfo.CONTENT_TYPE_AUDIO, "com.draratro.filemgr", CACHE_NO),
            /** aac */
            new ExtensionDbInfo("aac", "audio/aac", MimeTypeInfo.CONTENT_TYPE_AUDIO, "com.draratro.filemgr", CACHE_NO),
            /** m4a */
            new ExtensionDbInfo("m4a", "audio/mp4", MimeTypeInfo.CONTENT_TYPE_AUDIO, "com.draratro.filemgr", CACHE_NO),
            /** mp3 */
            new ExtensionDbInfo("mp3", "audio/mpeg", MimeTypeInfo.CONTENT_TYPE_AUDIO, "com.draratro.filemgr", CACHE_NO),
            /** ogg */
            new ExtensionDbInfo("ogg", "audio/ogg", MimeTypeInfo.CONTENT_TYPE_AUDIO, null, CACHE_NO),
            /** pdf */
            new ExtensionDbInfo("pdf", "application/pdf", MimeTypeInfo.CONTENT_TYPE_DOCUMENT, null, CACHE_YES),
            /** text */
            new ExtensionDbInfo("txt", "text/plain", MimeTypeInfo.CONTENT_TYPE_DOCUMENT, null, CACHE_YES),
            /** rtf */
            new ExtensionDbInfo("rtf", "application/rtf", MimeTypeInfo.CONTENT_TYPE_DOCUMENT, null, CACHE_YES),
            /** Word */
            new ExtensionDbInfo("doc", "application/msword", MimeTypeInfo.CONTENT_TYPE_DOCUMENT, null, CACHE_YES),
            /** Word2007 */
            new ExtensionDbInfo("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    MimeTypeInfo.CONTENT_TYPE_DOCUMENT, null, CACHE_YES),
            /** Excel */
            new ExtensionDbInfo("xls", "application/vnd.ms-excel", MimeTypeInfo.CONTENT_TYPE_DOCUMENT, null, CACHE_YES),
            /** Excel2007 */
            new ExtensionDbInfo("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", MimeTypeInfo.CONTENT_TYPE_DOCUMENT, null, CACHE_YES),
            /** PowerPoint */
            new ExtensionDbInfo("ppt", "application/vnd.ms-powerpoint", MimeTypeInfo.CONTENT_TYPE_DOCUMENT, null, CACHE_YES),
            /** PowerPoint2007 */
            new ExtensionDbInfo("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", MimeTypeInfo.CONTENT_TYPE_DOCUMENT, null, CACHE_YES)};
    }
}

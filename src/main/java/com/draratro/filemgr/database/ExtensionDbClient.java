/*
 * Reads and edits the extension table through one shared instance. That instance must be given a
 * Context by setup before any other call, because every query goes through the helper created
 * there. Each method opens the database, runs one query or update, copies cursor rows into
 * ExtensionDbInfo objects, and closes both cursor and database before returning. Reads return only
 * enabled rows, ordered by extension. The content-type lookup can also filter rows against the FP
 * support flags from MimeTypeInfo.
 */
package com.draratro.filemgr.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draratro.filemgr.database.CoreDbHelper.FileExtensionTable;
import com.draratro.filemgr.database.CoreDbHelper.FileExtensionTable.ExtensionDbInfo;
import com.draratro.filemgr.filebrowse.ExtensionUtils;
import com.draratro.filemgr.util.LogMgr;

import java.util.ArrayList;

/**
 * 拡張子を扱い、コアデータベースとのインターフェイスのラップを行うクラス
 */
public class ExtensionDbClient {

    private CoreDbHelper dbHelper;

    Context context;

    /**
     * Returns the eagerly built instance, which cannot run a query until setup has been called.
     */
    public static ExtensionDbClient getInstance() {
        return minstance;
    }

    /**
     * Calling this again replaces the helper and context. The Context is also used by the MIME
     * type lookup in getExtInfoFromContentType.
     */
    public void setup(final Context c) {
        context = c;
        dbHelper = new CoreDbHelper(context);
    }

    static final ExtensionDbClient minstance = new ExtensionDbClient();

    /**
     * テーブルに登録されている有効なレコードの情報を全て取得します。
     * @return
     *  拡張子情報のリスト
     */
    public ExtensionDbInfo[] getAllExtInfo() {
        LogMgr.debug("called.");

        ExtensionDbInfo[] extDbInfos = null;
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            cursor = db.query(FileExtensionTable.TABLE_NAME, null, //
                    FileExtensionTable.COL_ISENABLED + "=" + FileExtensionTable.RECORD_ENABLE, null, null, null, FileExtensionTable.COL_EXTSTRING);

            // An empty result returns null rather than a zero-length array, so callers must check
            // for null.
            if (!cursor.moveToFirst()) {
                return extDbInfos; // null
            }

            // getCount sizes the array exactly. The loop fills indices 0 to count-1 and stops when
            // moveToNext finds no further row.
            extDbInfos = new ExtensionDbInfo[cursor.getCount()];
            // 取得したレコードからFileExtensionInfoを生成する
            for (int cnt = 0; true; cnt++) {
                extDbInfos[cnt] = new ExtensionDbInfo();
                extDbInfos[cnt].id = cursor.getInt(cursor.getColumnIndex(FileExtensionTable.COL_ID));
                extDbInfos[cnt].extString = cursor.getString(cursor.getColumnIndex(FileExtensionTable.COL_EXTSTRING));
                extDbInfos[cnt].mimeType = cursor.getString(cursor.getColumnIndex(FileExtensionTable.COL_MIMETYPE));
                extDbInfos[cnt].contentType = cursor.getInt(cursor.getColumnIndex(FileExtensionTable.COL_CONTENTTYPE));
                extDbInfos[cnt].execPkg = cursor.getString(cursor.getColumnIndex(FileExtensionTable.COL_EXECPKG));
                extDbInfos[cnt].isCache = cursor.getInt(cursor.getColumnIndex(FileExtensionTable.COL_ISCACHE));
                // Only enabled rows pass the query filter, so the flag is set without reading the
                // column.
                extDbInfos[cnt].isEnabled = FileExtensionTable.RECORD_ENABLE;

                if (!cursor.moveToNext()) {
                    break;
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The database is closed after every call, and the next call reopens it through the
            // helper.
            db.close();
        }

        return extDbInfos;
    }

    /**
     * 既存の拡張子情報を更新します。
     * @param id
     *  更新する拡張子のID
     * @param mimeType
     *  更新するMIMETYPE
     * @param contentType
     *  更新するCONTENT TYPE(META)
     * @param execPkg
     *  更新する実行パッケージ
     */
    public void updateExtInfo(final int id, final String mimeType, final int contentType, final String execPkg) {
        LogMgr.debug("called.", id, mimeType, contentType, execPkg);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(CoreDbHelper.FileExtensionTable.COL_MIMETYPE, mimeType);
            cv.put(CoreDbHelper.FileExtensionTable.COL_CONTENTTYPE, contentType);
            cv.put(CoreDbHelper.FileExtensionTable.COL_EXECPKG, execPkg);
            // Only mimetype, contenttype and execpkg change; extension, cache flag and enabled
            // flag stay as they are. An id with no row updates nothing and raises no error.
            db.update(CoreDbHelper.FileExtensionTable.TABLE_NAME, cv, CoreDbHelper.FileExtensionTable.COL_ID + "=" + id, null);

        } finally {
            db.close();
        }
    }

    synchronized public ExtensionDbInfo getExtDbInfo(final String fileName) {
        LogMgr.debug("called.", fileName);

        String extension = null;

        // The table is matched against this value exactly, using SQLite's default case-sensitive
        // comparison, and the stored extensions are lowercase.
        extension = ExtensionUtils.getExtension(fileName);

        synchronized (this) {
            ExtensionDbInfo extDbInfo = null;
            Cursor cursor = null;
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            try {
                // String.valueOf turns a null extension into the text "null", so a null from
                // getExtension matches only a row whose extstring is that text.
                cursor = db.query(FileExtensionTable.TABLE_NAME, null, //
                        FileExtensionTable.COL_ISENABLED + "=" + FileExtensionTable.RECORD_ENABLE + " AND " //
                                + FileExtensionTable.COL_EXTSTRING + "=?", new String[]{String.valueOf(extension)}, null, null, FileExtensionTable.COL_EXTSTRING);

                // When no enabled row has this extension, the method returns null; when there are
                // duplicate rows, only the first is read.
                if (!cursor.moveToFirst()) {
                    return extDbInfo; // null
                }

                extDbInfo = new ExtensionDbInfo();
                // 取得したレコードからDBInfoを生成する
                extDbInfo.id = cursor.getInt(cursor.getColumnIndex(FileExtensionTable.COL_ID));
                extDbInfo.extString = cursor.getString(cursor.getColumnIndex(FileExtensionTable.COL_EXTSTRING));
                extDbInfo.mimeType = cursor.getString(cursor.getColumnIndex(FileExtensionTable.COL_MIMETYPE));
                extDbInfo.contentType = cursor.getInt(cursor.getColumnIndex(FileExtensionTable.COL_CONTENTTYPE));
                extDbInfo.execPkg = cursor.getString(cursor.getColumnIndex(FileExtensionTable.COL_EXECPKG));
                extDbInfo.isCache = cursor.getInt(cursor.getColumnIndex(FileExtensionTable.COL_ISCACHE));
                extDbInfo.isEnabled = FileExtensionTable.RECORD_ENABLE;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
                // Wakes any thread waiting on this instance; the call is legal because the monitor
                // is held here.
                notifyAll();
            }
            return extDbInfo;
        }
    }

    /**
     * Returns null when no enabled row has the content type. It returns an empty list when rows
     * exist but fpSupportOnly filters all of them out. On the seeded table, CONTENT_TYPE_VIDEO
     * with true gives m4v, mov and mp4, and skips m2ts because video/mp2t is not supported.
     * CONTENT_TYPE_DOCUMENT with true gives an empty list.
     */
    public ArrayList<ExtensionDbInfo> getExtInfoFromContentType(final int contentType, final boolean fpSupportOnly) {
        LogMgr.debug("called.", contentType, fpSupportOnly);

        ExtensionDbInfo extDbInfo = null;
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<ExtensionDbInfo> extDbInfos = new ArrayList<ExtensionDbInfo>();

        // 指定されたコンテンツタイプのレコードを全て取得する
        try {
            cursor = db.query(FileExtensionTable.TABLE_NAME, null, //
                    "(" + FileExtensionTable.COL_CONTENTTYPE + "=" + contentType + ")" + " AND " //
                            + "(" + FileExtensionTable.COL_ISENABLED + "=" + FileExtensionTable.RECORD_ENABLE + ")", null, null, null, FileExtensionTable.COL_EXTSTRING);

            if (!cursor.moveToFirst()) {
                return null;
            }

            // 取得したレコードからDBInfoを生成する
            do {
                extDbInfo = new ExtensionDbInfo();
                // The MIME type is read first because the filter below needs it; the column is NOT
                // NULL, so equals has a receiver.
                extDbInfo.mimeType = cursor.getString(cursor.getColumnIndex(FileExtensionTable.COL_MIMETYPE));
                if (fpSupportOnly) {
                    boolean fpSupport = false;
                    // mimetypeからFPとの連携状況を取得
                    MimeTypeInfo[] mimeTypeInfo = MimeTypeInfo.getMimeTypeInfo(context);
                    for (int cnt = 0; cnt < mimeTypeInfo.length; cnt++) {
                        // Exact, case-sensitive comparison; a MIME type absent from MimeTypeInfo
                        // counts as not supported.
                        if (extDbInfo.mimeType.equals(mimeTypeInfo[cnt].mimeType)) {
                            if (mimeTypeInfo[cnt].isFpSupport == MimeTypeInfo.FILEMANAGER_SUPPORT_YES) {
                                fpSupport = true;
                                break;
                            }
                        }
                    }
                    if (!fpSupport) {
                        // Inside a do-while, continue jumps to the moveToNext condition, so the
                        // skipped row is dropped and the loop goes on.
                        continue;
                    }
                }
                extDbInfo.id = cursor.getInt(cursor.getColumnIndex(FileExtensionTable.COL_ID));
                extDbInfo.extString = cursor.getString(cursor.getColumnIndex(FileExtensionTable.COL_EXTSTRING));
                extDbInfo.contentType = cursor.getInt(cursor.getColumnIndex(FileExtensionTable.COL_CONTENTTYPE));
                extDbInfo.execPkg = cursor.getString(cursor.getColumnIndex(FileExtensionTable.COL_EXECPKG));
                extDbInfo.isCache = cursor.getInt(cursor.getColumnIndex(FileExtensionTable.COL_ISCACHE));
                extDbInfo.isEnabled = FileExtensionTable.RECORD_ENABLE;

                extDbInfos.add(extDbInfo);

            } while (cursor.moveToNext());

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

        return extDbInfos;
    }

}

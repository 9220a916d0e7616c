/*
 * Stores and reads JPEG thumbnails in the cache database through one shared instance, which setup
 * must prepare with a Context. Rows carry the path, storage type and the file's last update date.
 * Each insert trims older rows by id, so the table keeps about the newest cacheCount entries. A
 * read returns the stored bytes only while the date still matches, and removes the entry
 * otherwise.
 */
package com.draratro.filemgr.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.draratro.filemgr.R;
import com.draratro.filemgr.database.CacheDbHelper.ThumbnailTable;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.util.LogMgr;

import java.io.ByteArrayOutputStream;

public class ThumbnailCacheManager {

    public static ThumbnailCacheManager getInstance() {
        return _instance;
    }

    public void setup(final Context c) {
        context = c;
        dbHelper = new CacheDbHelper(context);
        String s = context.getString(R.string.thumbnail_cache_count);
        // The cache size comes from a string resource; a value that is not a plain integer makes
        // parseInt throw NumberFormatException.
        cacheCount = Integer.parseInt(s);
    }

    Context context;

    CacheDbHelper dbHelper;

    int cacheCount;

    static ThumbnailCacheManager _instance = new ThumbnailCacheManager();

    public void insertThumbnail(final FileInfo fi, final Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is JPEG's highest setting; the compressed bytes become the stored BLOB.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

        insertThumbnail(fi, out.toByteArray());
    }

    public void insertThumbnail(final FileInfo fi, final byte[] data) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();

            values.put(ThumbnailTable.COL_FILEPATH, fi.filePath);
            values.put(ThumbnailTable.COL_STORAGETYPE, fi.storageType);
            values.put(ThumbnailTable.COL_LASTUPDATEDATE, fi.lastUpdateDate);
            values.put(ThumbnailTable.COL_THUMBNAIL, data);

            // No existing row is replaced, so repeated inserts for one file add more rows. rc is
            // the new row id, or -1 if the insert failed.
            long rc = db.insert(ThumbnailTable.TABLE_NAME, null, values);
            LogMgr.debug("insert", fi, data.length, rc);

            // Keeps the last cacheCount ids. With cacheCount 100 and a new id of 250, rows with id
            // up to 150 are removed, leaving 151 to 250. A failed insert gives -1 - cacheCount,
            // which matches no assigned id.
            delete(db, rc - cacheCount);

        } finally {
            db.close();
        }
    }

    /**
     * Works on the caller's open database and leaves closing it to the caller.
     */
    public void delete(final SQLiteDatabase db, final long id) {
        LogMgr.debug("called.", id);

        long rc = db.delete(ThumbnailTable.TABLE_NAME, ThumbnailTable.COL_ID + "<=?", //
                new String[]{String.valueOf(id)});

        LogMgr.debug("delete", rc);
    }

    public byte[] getThumbnail(final FileInfo fi) {
        LogMgr.debug("called.", fi);

        byte[] result = null;
        boolean delFlg = false;
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            final Cursor c = db.query(ThumbnailTable.TABLE_NAME, new String[]{ThumbnailTable.COL_LASTUPDATEDATE, //
                    ThumbnailTable.COL_THUMBNAIL}, //
                    ThumbnailTable.COL_FILEPATH + "=? AND " + ThumbnailTable.COL_STORAGETYPE + "=?", //
                    new String[]{fi.filePath, String.valueOf(fi.storageType)}, null, null, null);
            // Only the first matching row is read; indices 0 and 1 follow the projection order.
            if (c.moveToFirst()) {
                long l = c.getLong(0);
                // A stored date of 1000 against a current 1200 returns null and marks the stale
                // entry for deletion.
                if (fi.lastUpdateDate == l) {
                    result = c.getBlob(1);
                } else {
                    delFlg = true;
                }
            }
            c.close();

        } finally {
            db.close();
        }

        LogMgr.debug("result", (result != null) ? result.length : null);

        // Runs after the read handle is closed, since delete(fi) opens and closes a handle of its
        // own.
        if (delFlg) {
            delete(fi);
        }

        return result;
    }

    public void delete(final FileInfo fi) {
        LogMgr.debug("called.", fi);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Removes every row for the file, including duplicates left by repeated inserts.
            long rc = db.delete(ThumbnailTable.TABLE_NAME, ThumbnailTable.COL_FILEPATH + "=? AND " //
                    + ThumbnailTable.COL_STORAGETYPE + "=?", //
                    new String[]{fi.filePath, String.valueOf(fi.storageType)});

            LogMgr.debug("delete", rc);

        } finally {
            db.close();
        }
    }

    public void deleteAll() {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // A null where clause deletes all rows and returns how many were removed.
            long rc = db.delete(ThumbnailTable.TABLE_NAME, null, null);
            LogMgr.debug("delete", rc);
        } finally {
            db.close();
        }
    }
}

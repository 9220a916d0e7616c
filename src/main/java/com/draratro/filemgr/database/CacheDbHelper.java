/*
 * Opens a SQLite database kept in the app's cache directory. The database holds one table of
 * thumbnail images, keyed by file path and storage type. The nested table class supplies the
 * column names and SQL that the helper runs on create. A version change in either direction drops
 * the table and rebuilds it empty.
 */
package com.draratro.filemgr.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class CacheDbHelper extends SQLiteOpenHelper {

    static final int DATABASE_VERSION = 1;

    static final String DATABASE_NAME = "cache.db";

    public CacheDbHelper(final Context context) {
        // The name passed is a full path under getCacheDir(), so the file lives with other cache
        // files rather than in the default databases directory.
        super(context, new File(context.getCacheDir(), DATABASE_NAME).toString(), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(ThumbnailTable.CREATE_TABLE);
        db.execSQL(ThumbnailTable.CREATE_INDEX);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Dropping the table also drops ix_thumbnail, so onCreate can recreate both without a name
        // conflict; every cached thumbnail is lost.
        db.execSQL(ThumbnailTable.DROP_TABLE);
        onCreate(db);
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        db.execSQL(ThumbnailTable.DROP_TABLE);
        onCreate(db);
    }

    public static class ThumbnailTable {
        public static final String TABLE_NAME = "t_thumbnail";

        public static final String COL_ID = "id";
        public static final String COL_FILEPATH = "filepath";
        public static final String COL_STORAGETYPE = "storagetype";
        public static final String COL_LASTUPDATEDATE = "lastupdatedate";
        public static final String COL_THUMBNAIL = "thumbnail";

        static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                                         + COL_ID         + " INTEGER PRIMARY KEY,"
                                         + COL_FILEPATH   + " TEXT,"
                                         + COL_STORAGETYPE + " INTEGER,"
                                         + COL_LASTUPDATEDATE + " INTEGER,"
                                         + COL_THUMBNAIL  + " BLOB"
                                         + ");";

        /**
         * Serves the filepath-and-storagetype lookups used to read and delete one file's
         * thumbnails.
         */
        static final String CREATE_INDEX = "CREATE INDEX ix_thumbnail ON " + TABLE_NAME
                                         + "(" + COL_FILEPATH + ", " + COL_STORAGETYPE + ");";

        static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
}

/*
 * Keeps one SQLite table of download records. Each public method is synchronized on the class and
 * opens the database through one shared helper bound to the application context. toValues and
 * toRecord map a Record to and from a row column by column; toRecord does not read the id, so
 * callers keep the id they asked with. Failures are logged and become -1, null or no change.
 */
package com.altavel.adsdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calbetor.utils.LogUtil;

/**
 * SQLite store of download / conversion records. The row id is the "id" / "sq_id" handed between
 * the ad views, AdActivity and the download service.
 */
public class DatabaseUtils {

    private static final String DB_NAME = "altavel_record.db";
    /**
     * Raising this runs onUpgrade, which leaves existing tables as they are; onCreate only runs
     * when the database file is new.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE = "download_record";
    /**
     * AUTOINCREMENT keeps SQLite from reusing an id, so an id handed to a view or the service
     * never comes to name a later row.
     */
    private static final String ID = "_id";
    private static final String URL = "url";
    private static final String FILE_PATH = "file_path";
    private static final String PKG_NAME = "pkg_name";
    private static final String APPNAME = "appname";
    private static final String APPICON = "appicon";
    private static final String SIN = "sin";
    private static final String DAYOFYEAR = "dayofyear";
    private static final String DOWNSUCC = "downsucc";
    private static final String INSTALLSUCC = "installsucc";
    private static final String APPACTIVE = "appactive";

    /**
     * Rebuilt only when a different application context arrives. It is only reached through
     * getDatabase, whose callers are all synchronized, or through queryOne, which is called only
     * from them.
     */
    private static DBHelper helper;

    private static class DBHelper extends SQLiteOpenHelper {
        private final Context context;

        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + URL + " TEXT, "
                    + FILE_PATH + " TEXT, "
                    + PKG_NAME + " TEXT, "
                    + APPNAME + " TEXT, "
                    + APPICON + " TEXT, "
                    + SIN + " INTEGER, "
                    + DAYOFYEAR + " INTEGER, "
                    + DOWNSUCC + " TEXT, "
                    + INSTALLSUCC + " TEXT, "
                    + APPACTIVE + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static SQLiteDatabase getDatabase(Context context) {
        // Prefers the application context, so the helper does not keep an activity alive; if that
        // is null, the given context is used.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity: the same application context reuses the helper and its open
        // database.
        if (helper == null || helper.context != app) {
            helper = new DBHelper(app);
        }
        // Opens or creates the file, running onCreate on first use; it can throw, and every caller
        // catches that.
        return helper.getWritableDatabase();
    }

    private static ContentValues toValues(Record record) {
        ContentValues values = new ContentValues();
        values.put(URL, record.getUrl());
        values.put(FILE_PATH, record.getFilePath());
        values.put(PKG_NAME, record.getPkgName());
        values.put(APPNAME, record.getAppname());
        values.put(APPICON, record.getAppicon());
        values.put(SIN, record.getSin());
        values.put(DAYOFYEAR, record.getDayofyear());
        values.put(DOWNSUCC, record.getDownsucc());
        values.put(INSTALLSUCC, record.getInstallsucc());
        values.put(APPACTIVE, record.getAppactive());
        return values;
    }

    /**
     * getColumnIndexOrThrow throws for a missing column; queryOne catches that and returns null.
     */
    private static Record toRecord(Cursor cursor) {
        Record record = new Record();
        record.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(URL)));
        record.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow(FILE_PATH)));
        record.setPkgName(cursor.getString(cursor.getColumnIndexOrThrow(PKG_NAME)));
        record.setAppname(cursor.getString(cursor.getColumnIndexOrThrow(APPNAME)));
        record.setAppicon(cursor.getString(cursor.getColumnIndexOrThrow(APPICON)));
        record.setSin(cursor.getInt(cursor.getColumnIndexOrThrow(SIN)));
        record.setDayofyear(cursor.getInt(cursor.getColumnIndexOrThrow(DAYOFYEAR)));
        record.setDownsucc(cursor.getString(cursor.getColumnIndexOrThrow(DOWNSUCC)));
        record.setInstallsucc(cursor.getString(cursor.getColumnIndexOrThrow(INSTALLSUCC)));
        record.setAppactive(cursor.getString(cursor.getColumnIndexOrThrow(APPACTIVE)));
        return record;
    }

    private static Record queryOne(Context context, String selection, String[] args) {
        Cursor cursor = null;
        try {
            // Newest first with limit "1": for two rows of the same package with ids 3 and 7, row
            // 7 is returned.
            cursor = getDatabase(context).query(TABLE, null, selection, args, null, null, ID + " DESC", "1");
            if (cursor.moveToFirst()) {
                return toRecord(cursor);
            }
        } catch (Exception e) {
            LogUtil.e(e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public static synchronized long insertRecord(Context context, Record record) {
        try {
            // SQLite's insert itself returns -1 when the row cannot be added; a thrown exception
            // also ends as -1.
            return getDatabase(context).insert(TABLE, null, toValues(record));
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
        return -1;
    }

    /**
     * Null when no row has this id.
     */
    public static synchronized Record getRecordById(Context context, long id) {
        return queryOne(context, ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * The newest row with this package name, or null.
     */
    public static synchronized Record getRecordByPkg(Context context, String pkg) {
        if (Utils.stringIsEmpty(pkg)) {
            return null;
        }
        return queryOne(context, PKG_NAME + "=?", new String[]{pkg});
    }

    /**
     * Writes every column of the record back to row id.
     */
    public static synchronized void updateRecord(Context context, Record record, long id) {
        try {
            // Every column is overwritten, so record fields left null become NULL in the row.
            getDatabase(context).update(TABLE, toValues(record), ID + "=?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
    }

    /**
     * Sets the download URL of row id; nothing happens for an unknown id.
     */
    public static synchronized void updateRecordUrl(Context context, String url, long id) {
        try {
            ContentValues values = new ContentValues();
            values.put(URL, url);
            // Only the url column changes; an id with no row updates zero rows.
            getDatabase(context).update(TABLE, values, ID + "=?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
    }
}

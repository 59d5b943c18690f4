/*
 * Keeps visited URLs in SQLite, one row per URL, each with a description and a timestamp in
 * seconds. open() also deletes entries older than seven days. addOrUpdate() refreshes an entry by
 * deleting and re-inserting it, which resets its timestamp and its _id. fetchHistoriesByUrl()
 * supplies substring matches to the auto-complete adapter. When the database is not open, the
 * methods return -1, false or null, or do nothing.
 */
package com.zalvono.DSdownload.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalvono.DSdownload.utils.SDSQLiteOpenHelper;

/**
 * Simple histories database access helper class. Defines the basic CRUD operations
 * for the history browser, and gives the ability to list all histories
 * as well as retrieve or modify a specific history.
 */
public class HistoryDbAdapter {
    public static final String KEY_URL = "url";
    public static final String KEY_DESC = "description";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_ROWID = "_id";
    private static final String TAG = "HistoryDbAdapter";
    private static final String DATABASE_NAME = "BrowserHistory";
    private static final String SQLITE_TABLE = "Histories";
    private static final int DATABASE_VERSION = 2;

    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mContext;

    private static final String DATABASE_CREATE =
            "CREATE TABLE if not exists " + SQLITE_TABLE + " (" +
                    KEY_ROWID + " integer PRIMARY KEY " + "autoincrement," +
                    KEY_URL + "," +
                    KEY_DESC + "," +
                    KEY_TIMESTAMP + ", " + "UNIQUE (" + KEY_URL + ")" + ");";

    public HistoryDbAdapter(Context context) {
        this.mContext = context;
    }

    public HistoryDbAdapter open() throws SQLException {
        mDbHelper = new DbHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();
        if (mDb != null){
            Long daysAgoSeconds = System.currentTimeMillis() / 1000;
            // remove 7 days ago histories, 604800 = 7 * 24 * 60 * 60
            daysAgoSeconds -= 604800;
            String daysAgoString = daysAgoSeconds.toString();

            // Both the stored timestamps and the cutoff are text, so they are compared as strings.
            // This matches numeric order only while both have the same number of digits.
            mDb.delete(SQLITE_TABLE,KEY_TIMESTAMP + "<?", new String[]{daysAgoString});
        }
        return this;
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }


    /**
     * Both branches end with a fresh row for the URL. The delete in update() is needed because a
     * plain insert would fail on the UNIQUE url constraint.
     */
    public void addOrUpdate(String url, String description) {
        if ( mDb != null && mDb.isOpen() ) {
            String callCondition = KEY_URL + "=?";
            String[] whereArgs = new String[]{url};
            Cursor cursor = mDb.query(true, SQLITE_TABLE, new String[]{KEY_ROWID, KEY_URL}, callCondition, whereArgs,
                    null, null, null, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                update(url, description);
            } else {
                add(url, description);
            }
            cursor.close();
        }
    }

    /**
     * The re-added row gets the current time, so revisiting a URL protects it from the seven-day
     * cleanup for another week.
     */
    public void update(String url, String desc) {
        delete(url);
        add(url, desc);
    }

    public long delete(String url) {
        if ( mDb != null && mDb.isOpen() ) {
            return mDb.delete(SQLITE_TABLE, KEY_URL + "=?", new String[]{url});
        }
        return -1;
    }

    /**
     * Returns the new row id, or -1 when the database is not open. SQLiteDatabase.insert also
     * returns -1 on error, for example when the URL already exists.
     */
    public long add(String url, String desc) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_URL, url);
        initialValues.put(KEY_DESC, desc);
        // Seconds since the epoch, stored as text. Bookmarks use milliseconds instead.
        initialValues.put(KEY_TIMESTAMP, ((Long) (System.currentTimeMillis() / 1000)).toString());
        if ( mDb != null && mDb.isOpen() ) {
            return mDb.insert(SQLITE_TABLE, null, initialValues);
        }
        return -1;
    }
    /**
     * Returns false when the table was already empty.
     */
    public boolean deleteAll() {
        if ( mDb != null && mDb.isOpen() ) {
            int doneDelete = mDb.delete(SQLITE_TABLE, null, null);
            return doneDelete > 0;
        }
        return false;
    }

    /**
     * Rows come back unsorted and include the description that bindView shows. A null inputText
     * yields the pattern %null%, and the caller must close the cursor.
     */
    public Cursor fetchHistoriesByUrl(String inputText) throws SQLException {
        if ( mDb != null && mDb.isOpen() ) {
            Cursor cursor = mDb.query(true,
                    SQLITE_TABLE,
                    new String[]{
                            KEY_ROWID,
                            KEY_URL,
                            KEY_DESC
                    },
                    KEY_URL + " like ?", new String[]{"%" + inputText + "%"},
                    null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            return cursor;
        }
        return null;
    }

    private static class DbHelper extends SDSQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                                                int newVersion) {
            // Any version change discards the whole history.
            db.execSQL("DROP TABLE IF EXISTS " + SQLITE_TABLE);
            onCreate(db);
        }
    }
}

/*
 * Stores browser bookmarks in a SQLite table with one row per URL and an insertion timestamp that
 * sets their display order. Callers build the adapter with a Context, call open() before any data
 * method and close() when done. Each data method first checks that the database is open; if it is
 * not, the method returns false, null or -1, or does nothing. update() deletes a row and adds it
 * again, so the bookmark gets a new _id and moves to the top of fetchAll(). updateDataOrder()
 * relies on this to save a reordered list. The static timestamp counter is shared by every
 * instance in the process.
 */
package com.zalvono.DSdownload.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalvono.DSdownload.utils.SDSQLiteOpenHelper;

public class BookmarkDbAdapter {
    public static final String KEY_URL = "url";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_ROWID = "_id";

    private static final String TAG = "BookmarkDbAdapter";
    public static final String DATABASE_NAME = "BrowserBookmark";
    public static final String SQLITE_TABLE = "Bookmarks";
    public static final int DATABASE_VERSION = 2;

    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mContext;
    /**
     * Highest timestamp given out by add() in this process. It starts at 0, so the first add
     * simply uses the clock.
     */
    private static long sLastTimestamp;

    /**
     * The url, title and timestamp columns have no declared type, so SQLite keeps each value in
     * the type it was given. UNIQUE(url) rejects a second row with the same URL, and add() checks
     * for one before inserting.
     */
    private static final String DATABASE_CREATE =
            "CREATE TABLE if not exists " + SQLITE_TABLE + " (" +
                    KEY_ROWID + " integer PRIMARY KEY " + "autoincrement," +
                    KEY_URL + "," +
                    KEY_TITLE + "," +
                    KEY_TIMESTAMP + ", " + "UNIQUE (" + KEY_URL + ")" + ");";

    public BookmarkDbAdapter(Context context){
        this.mContext = context;
    }

    /**
     * Each call builds a new helper. On first use, getWritableDatabase() runs onCreate or
     * onUpgrade, and it throws SQLException if the file cannot be opened.
     */
    public BookmarkDbAdapter open() throws SQLException{
        mDbHelper = new DbHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Does nothing if open() was never called.
     */
    public void close(){
        if (mDbHelper != null){
            mDbHelper.close();
        }
    }

    /**
     * Walks from the last row to the first and re-adds each one, so the first row gets the newest
     * timestamp and comes first under fetchAll()'s timestamp DESC order. Every row also gets a new
     * _id.
     */
    public void updateDataOrder(BookmarkCursorAdapter adapter) {
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            Cursor curr = (Cursor) adapter.getItem(i);
            // This is the row's current _id, which update() deletes before re-adding the URL and
            // title.
            int id = curr.getInt(curr.getColumnIndex(BookmarkDbAdapter.KEY_ROWID));
            String url = curr.getString(curr.getColumnIndex(BookmarkDbAdapter.KEY_URL));
            String title = curr.getString(curr.getColumnIndex(BookmarkDbAdapter.KEY_TITLE));
            update(id, url, title);
        }
    }

    /**
     * Exact, case-sensitive match on the URL. Returns false for a null or empty URL, and also when
     * the database is not open.
     */
    public boolean isBookmark(String url) {
        if ( mDb != null && mDb.isOpen() && !TextUtils.isEmpty(url)) {
            String condition = KEY_URL + "=?";
            String[] whereArgs = {url};
            Cursor cursor = mDb.query(true, SQLITE_TABLE, new String[]{KEY_URL}, condition, whereArgs,
                    null, null, null, null);
            cursor.moveToFirst();
            boolean isBookmark = cursor.getCount() > 0 ? true : false;
            cursor.close();
            return isBookmark;
        }
        return false;
    }

    /**
     * Does nothing if the URL is already stored, so adding an existing bookmark changes neither
     * its title nor its position. Null or empty URLs are ignored.
     */
    public void add(String url, String title) {
        if ( mDb != null && mDb.isOpen() && !TextUtils.isEmpty(url)) {
            String condition = KEY_URL + "=?";
            String[] whereArgs = {url};
            Cursor cursor = mDb.query(true, SQLITE_TABLE, new String[]{KEY_ROWID, KEY_URL}, condition, whereArgs,
                    null, null, null, null);
            cursor.moveToFirst();
            if (cursor.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put(KEY_URL, url);
                values.put(KEY_TITLE, title);
                // Milliseconds stored as text. Sorting compares the strings, which matches numeric
                // order only while all values have the same number of digits.
                // Strictly increasing, so rows re-added within one millisecond keep their order.
                sLastTimestamp = Math.max(System.currentTimeMillis(), sLastTimestamp + 1);
                values.put(KEY_TIMESTAMP, ((Long) sLastTimestamp).toString());
                mDb.insert(SQLITE_TABLE, null, values);
            }
            cursor.close();
        }
    }

    /**
     * Returns the number of rows removed, which is 0 or 1 because URLs are unique, or -1 when the
     * database is not open. String.valueOf turns a null URL into the text "null".
     */
    public long delete(String url){
        if ( mDb != null && mDb.isOpen()) {
            return mDb.delete(SQLITE_TABLE, KEY_URL + "=?", new String[]{String.valueOf(url)});
        }
        return -1;
    }

    public long delete(int rowId){
        if ( mDb != null && mDb.isOpen()) {
            return mDb.delete(SQLITE_TABLE, KEY_ROWID + "='" + rowId + "'", null);
        }
        return -1;
    }

    /**
     * Returns false on an empty table, because nothing was removed.
     */
    public boolean deleteAllBookmarks(){
        if ( mDb != null && mDb.isOpen()) {
            int doneDelete = mDb.delete(SQLITE_TABLE, null, null);
            return doneDelete > 0;
        }
        return false;
    }

    /**
     * Substring match through LIKE, so '%' and '_' in the URL act as wildcards. The cursor is
     * positioned on the first row, and the caller must close it.
     */
    public Cursor fetchBookmarkByURL(String url) throws SQLException{
        if ( mDb != null && mDb.isOpen()) {
            Cursor cursor =
                    mDb.query(true, SQLITE_TABLE, new String[] {KEY_ROWID,
                                    KEY_URL, KEY_TITLE}, KEY_URL + " like ?", new String[]{"%" + url + "%"},
                            null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            return cursor;
        }
        return null;
    }

    /**
     * If url already belongs to another row, add() skips the insert, so the row at rowId is
     * removed and not replaced.
     */
    public void update(int rowId, String url, String title) {
        delete(rowId);
        add(url, title);
    }

    /**
     * Newest first, compared as text as described in add(). The caller owns and must close the
     * cursor.
     */
    public Cursor fetchAll() {
        if ( mDb != null && mDb.isOpen()) {
            Cursor cursor =
                    mDb.query(true, SQLITE_TABLE, new String[] {KEY_ROWID,
                                    KEY_URL, KEY_TITLE, KEY_TIMESTAMP}, null, null,
                            null, null, "timestamp DESC", null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            return cursor;
        }
        return null;
    }

    private static class DbHelper extends SDSQLiteOpenHelper{
        DbHelper(Context context){
            super(context,DATABASE_NAME,null,DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // Any version change drops the table, so all bookmarks are discarded and the table is
            // recreated empty.
            db.execSQL("DROP TABLE IF EXISTS " + SQLITE_TABLE);
            onCreate(db);
        }
    }
}

package com.zalvono.DSdownload.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the bookmark and history database helpers; the databases are kept in the app's own
 * storage.
 */
public abstract class SDSQLiteOpenHelper extends SQLiteOpenHelper {

    public SDSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
}

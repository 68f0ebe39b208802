/*
 * Keeps name and value rows in one SQLite table and serves them through the ContentProvider calls.
 * Query, insert, update and delete pass their selection and values straight to that table and
 * ignore the uri, except that insert appends the new row id to it. The helper is built in
 * onCreate, and the database file is opened only on the first call that needs it.
 */
package com.gardetia.v8.bootloader.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * content://com.gardetia.v8.bootloader.host.Provider/launchConfig: name and value rows that the
 * host saves for its plug-ins (ServerType, HTTP_ROOT).
 */
public class Provider extends ContentProvider {

    private static final String TABLE = "launchConfig";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "launch_config.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // _id is made by SQLite and name is not unique, so inserting the same name twice
                // gives two rows.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        // SQLite's insert gives -1 on failure, which becomes null; a new row 7 on .../launchConfig
        // gives .../launchConfig/7.
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}

/*
 * An in-memory SQLite table stands in for the contacts provider's Data rows. Tests fill it with
 * addEvent, and the app's query reaches query, which passes projection, selection, arguments and
 * sort order straight to SQLite and ignores the Uri. Inserts, updates and deletes through the
 * provider throw.
 */
package com.dorlavan.reminder.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;

/**
 * The device's contacts for the tests (the host's part): the Data rows the contacts provider
 * serves, in SQLite, answering the app's own query. Register it under ContactsContract.AUTHORITY.
 */
public class TestContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database; its rows are lost when shutdown closes it.
        db = SQLiteDatabase.create(null);
        // The column names equal the ContactsContract constants used below: DISPLAY_NAME,
        // MIMETYPE, START_DATE as data1 and TYPE as data2.
        db.execSQL("CREATE TABLE data (display_name TEXT, mimetype TEXT, data1 TEXT, data2 INTEGER)");
        return true;
    }

    /** One event row of a contact, e.g. a birthday ("1990-03-05", or "--03-05" without a year). */
    public void addEvent(String name, String startDate, int type) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.DISPLAY_NAME, name);
        values.put(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
        values.put(Event.START_DATE, startDate);
        values.put(Event.TYPE, type);
        db.insert("data", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every Uri reads the same table, so the app's selection alone decides which rows come
        // back.
        return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}

// Stand-in for Android's contacts provider, written for this project: Robolectric, the host here,
// has none. It serves ContactsContract's contacts, data and data/phones URIs from an in-memory
// SQLite database, running the queries it is given as they are. The start command and the tests
// register it under ContactsContract.AUTHORITY and insert their own contacts (a display name and a
// photo URI) and data rows (contact_id, mimetype and data1, data2, data6); each contact gets its
// name row, as on a device.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data6 TEXT)");
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, display_name FROM data JOIN contacts ON contacts._id = contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uri.getPath()) {
            case "/contacts":
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case "/data/phones":
                selection = Data.MIMETYPE + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
                String[] type = {Phone.CONTENT_ITEM_TYPE};
                selectionArgs = selectionArgs == null ? type : DatabaseUtils.appendSelectionArgs(type, selectionArgs);
                // fall through: phones are the data rows of that type
            case "/data":
                return db.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (Contacts.CONTENT_URI.equals(uri)) {
            long id = db.insertOrThrow("contacts", null, values);
            ContentValues name = new ContentValues();
            name.put(Data.CONTACT_ID, id);
            name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            name.put(StructuredName.DISPLAY_NAME, values.getAsString(Contacts.DISPLAY_NAME));
            db.insertOrThrow("data", null, name);
            return ContentUris.withAppendedId(uri, id);
        }
        if (Data.CONTENT_URI.equals(uri)) {
            return ContentUris.withAppendedId(uri, db.insertOrThrow("data", null, values));
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app changes no contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app deletes no contacts");
    }
}

// Stand-in for the Google services settings provider (content://com.google.android.gsf.gservices),
// which a device's Google services host: it serves the named values put into it, one row
// (key, value) a query, and can refuse a number of queries with a SecurityException as a provider
// does to a caller it does not trust. Register it with Robolectric.setupContentProvider.
package com.google.android.gsf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class GservicesProvider extends ContentProvider {
    private final Map<String, String> values = new HashMap<String, String>();
    private int refusals;

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void refuse(int queries) {
        refusals = queries;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Refuses by count, not by the caller's permissions as Android checks them: refuse(2)
        // makes the next two queries throw and the third answer.
        if (refusals > 0) {
            refusals--;
            throw new SecurityException("caller may not read the settings");
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {"key", "value"});
        for (String key : selectionArgs) {
            if (values.containsKey(key)) {
                cursor.addRow(new Object[] {key, values.get(key)});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

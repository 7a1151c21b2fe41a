/*
 * Stand-in for the device's media store, which Robolectric lacks: tests and runs register it for
 * MediaStore.AUTHORITY and insert the files they made, each with its path in _data.
 */
package com.dorrobex.mediapicker.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
    /** A row per file: its collection's Uri and its path; its id is its place in the list, from 1. */
    private final List<String[]> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri collection, ContentValues values) {
        rows.add(new String[]{collection.toString(), values.getAsString(MediaStore.MediaColumns.DATA)});
        return ContentUris.withAppendedId(collection, rows.size());
    }

    /** A collection gives all its rows, newest first; an item Uri gives its own row. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This stub ignores projection, selection and sortOrder and always gives _id and _data,
        // newest first; the device's media store applies all three.
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (int id = rows.size(); id > 0; id--) {
            String[] row = rows.get(id - 1);
            if (uri.toString().equals(row[0]) || uri.toString().equals(row[0] + "/" + id)) {
                cursor.addRow(new Object[]{id, row[1]});
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, null, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(1)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

package com.dorrobex.mediapicker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriUtils {

    /**
     * The file behind a file: Uri, or the _data column of a content: Uri's media store row; null
     * when the row is not found.
     */
    public static String getPathForUri(Context context, Uri uri) {
        // A file: Uri needs no query; its path is the file.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // try-with-resources closes the cursor and skips a null one.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // Only the first row is read. getColumnIndexOrThrow throws if the provider has no
            // _data column.
            return cursor != null && cursor.moveToFirst()
                    ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : null;
        }
    }
}

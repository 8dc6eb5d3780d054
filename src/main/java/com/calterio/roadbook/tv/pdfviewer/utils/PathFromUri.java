/*
 * Turns a Uri into a filesystem path. A "file" Uri returns its own path, and any other scheme is
 * looked up in the resolver's DATA column.
 */
package com.calterio.roadbook.tv.pdfviewer.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class PathFromUri {

    public static String retrieve(ContentResolver resolver, Uri uri) {
        if (uri.getScheme().equals("file")) {
            return uri.getPath();
        } else {
            Cursor cursor = resolver.query(uri, new String[] {MediaStore.MediaColumns.DATA},
                    null, null, null);
            try {
                // An empty result means no row exists and raises RuntimeException. The finally
                // block closes the cursor on both the return path and the throw path.
                if (!cursor.moveToFirst()) {
                    throw new RuntimeException("Can't retrieve path from uri: " + uri.toString());
                }
                return cursor.getString(0);
            } finally {
                cursor.close();
            }
        }
    }
}

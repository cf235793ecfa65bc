// Stand-in for aFileChooser's FileUtils: getFile turns a file Uri (or a bare path) into its File,
// and a content Uri into the File that its MediaStore _data column names. Any other Uri, or a
// content Uri without a path, gives null.
package com.ipaulpro.afilechooser.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class FileUtils {

    public static File getFile(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return new File(uri.getPath());
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && cursor.getString(0) != null) {
                        return new File(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }
}

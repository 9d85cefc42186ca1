/*
 * Resolves a picked attachment URI to a file path. File URIs are answered directly. Every other
 * URI goes through one content resolver query for the media store's data column. The cursor is
 * closed on every return path, including when the query throws.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File helpers for attachments picked from other apps.
 */
public class FileUtility {

    /**
     * File system path behind a picked content URI (read from the media store), the path itself
     * for a file URI, or null when the provider does not expose one.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        if (contentUri == null) {
            return null;
        }
        // A file URI needs no query, and its path is returned as parsed without checking that the
        // file exists.
        if (ContentResolver.SCHEME_FILE.equals(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
            // A null cursor and a result with no rows both give null, not an exception.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // getColumnIndex returns -1 when the provider leaves the data column out of its
            // result.
            return column < 0 ? null : cursor.getString(column);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}

package za.co.lannelor.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import timber.log.Timber;

/**
 * Turns the URI of a picked document into the file path behind it.
 */
public abstract class PathHelper {

    /**
     * External storage documents map onto their volume ("primary" is the device's shared storage,
     * any other volume, such as a USB drive, is mounted under /storage by its id). Raw download
     * documents carry their path, other content URIs give their data column and file URIs their
     * path. Anything else gives null.
     */
    public static String getPath(final Context context, final Uri uri) {
        if (isExternalStorageDocument(uri)) {
            final String[] split = DocumentsContract.getDocumentId(uri).split(":");
            final String relativePath = split.length > 1 ? split[1] : "";

            if ("primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + relativePath;
            }
            return "/storage/" + split[0] + "/" + relativePath;
        }

        if (isDownloadsDocument(uri)) {
            final String id = DocumentsContract.getDocumentId(uri);
            if (id.startsWith("raw:")) {
                return id.substring("raw:".length());
            }
        }

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri);
        }

        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    public static boolean isExternalStorageDocument(final Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(final Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * The provider's _data column for the URI, or null where the provider has none.
     */
    public static String getDataColumn(final Context context, final Uri uri) {
        final String[] projection = {MediaStore.MediaColumns.DATA};

        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Timber.w(e, "Error reading the data column of %s", uri);
        }

        return null;
    }
}

/**
 * Stand-in for aFileChooser's FileUtils (not served here): document URIs to file paths, handed on
 * to the app's own PathHelper, which does that work.
 */
package com.ipaulpro.afilechooser.utils;

import android.content.Context;
import android.net.Uri;

import za.co.lannelor.util.PathHelper;

public class FileUtils {

    public static String getPath(Context context, Uri uri) {
        return PathHelper.getPath(context, uri);
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return PathHelper.isExternalStorageDocument(uri);
    }
}

/*
 * Moves previously downloaded files from the app's external downloads directory into the directory
 * returned by getDownloadsDir. The work runs on a background AsyncTask thread, so the caller
 * returns immediately.
 */
package za.co.lannelor.util;

import android.os.AsyncTask;

import java.io.File;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;

public abstract class FileMigrateUtil {
    public static void migrateFiles(final LannelorApplication context) {
        AsyncTask.execute(() -> {
            File externalDownloadDirectory = context.getExternalFilesDir(Const.EXTERNAL_FILE_TYPE_DOWNLOADS);

            if (externalDownloadDirectory != null && externalDownloadDirectory.exists()) {
                File newInternalDirectory = context.getDownloadsDir();

                try {
                    // The copy runs before the delete, so if copying throws, the external
                    // directory stays in place and the migration can run again.
                    FileUtils.copyDirectory(externalDownloadDirectory, newInternalDirectory);
                    FileUtils.deleteDirectory(externalDownloadDirectory);
                } catch (Exception e) {
                    Timber.w(e, "Error migrateExternalStorage");
                }
            }
        });
    }
}

package za.co.lannelor.util;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;

/**
 * Storage checks and file helpers.
 */
public abstract class StorageUtil {

    /**
     * Starts logcat writing this process's log to logcat.txt in the app's files directory, so it
     * can be collected with a problem report.
     */
    public static void captureLogCat() {
        final File logFile = new File(LannelorApplication.one().getFilesDir(), "logcat.txt");

        try {
            Runtime.getRuntime().exec(new String[]{"logcat", "-f", logFile.getAbsolutePath()});
        } catch (IOException e) {
            Timber.w(e, "Error capturing logcat.");
        }
    }

    /**
     * The downloads directory must exist, or be created, and be writable.
     */
    public static boolean isDownloadStorageAvailable() {
        return isStorageAvailable(LannelorApplication.one().getDownloadsDir());
    }

    public static boolean isStorageAvailable(final File dir) {
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void deleteRecursive(final File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            final File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (final File child : children) {
                    deleteRecursive(child);
                }
            }
        }

        if (!fileOrDirectory.delete()) {
            Timber.w("Could not delete %s", fileOrDirectory);
        }
    }
}

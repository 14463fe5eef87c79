package za.co.lannelor.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import timber.log.Timber;

public abstract class PackageUtil {

    public static Intent createGetPackageFileIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    public static Intent createGetPreloadFolderIntent(Context context, Uri library) {
        String uri = library.toString();
        Uri preloadUri = Uri.parse((uri.substring(0, uri.indexOf("%3A") + 3) + "preload").replace("/document/", "/tree/"));
        DocumentFile dir = DocumentFile.fromTreeUri(context, preloadUri);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, dir.getUri());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Retrieve the InputStream from the folder uri and file name
     * @param uri                  Folder uri, used from API 26
     * @param context              Context object reference
     * @param fileName             Name of the file
     * @param optionalParentFolder Folder, used below API 26
     * @return Stream of the file, or null if not found
     */
    public static InputStream getInputStreamForFileName(final Uri uri,
                                                        final Context context,
                                                        final String fileName,
                                                        final File optionalParentFolder)  {
        if (Build.VERSION.SDK_INT >= 26) {
            return getStreamFromUri(uri, context, fileName);
        } else {
            return getStreamFromFile(optionalParentFolder, fileName);
        }
    }

    /**
     * Method to get stream from URI.
     * @param localCacheUri Uri object representing a file location
     * @param context       Context object reference for content resolver access
     * @param filename      String name of the file.
     * @return InputStream  Stream from the URI.
     */
    public static InputStream getStreamFromUri(final Uri localCacheUri,
                                         final Context context,
                                         final String filename) {
        InputStream inputStream = null;
        if (localCacheUri != null) {
            DocumentFile localCacheDocumentFile =
                    DocumentFile.fromTreeUri(context.getApplicationContext(),
                            localCacheUri);

            Uri foundUri = null;
            if (localCacheDocumentFile != null) {
                for (DocumentFile file : localCacheDocumentFile.listFiles()) {
                    String fileName = file.getName();
                    if (fileName != null &&
                            fileName.equalsIgnoreCase(filename)) {
                        foundUri = file.getUri();
                        break;
                    }
                }
            }
            if (foundUri != null) {
                try {
                    inputStream = context
                            .getContentResolver()
                            .openInputStream(foundUri);
                } catch (FileNotFoundException exp) {
                    Timber.w(exp);
                }
            }
        }
        return inputStream;
    }

    /**
     * Method to get input stream from preload folder. For use with APIs < 26
     */
    public static InputStream getStreamFromFile(final File dir, final String filename) {
        FileInputStream in = null;

        try {
            File path = new File(dir, filename);
            if (path.exists())  in = new FileInputStream(path);
        } catch (FileNotFoundException exp) {
            Timber.w(exp);
        }

        return in;
    }

}

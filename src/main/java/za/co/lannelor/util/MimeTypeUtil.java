/*
 * Maps a file path to a MIME type: first the platform extension table, then a fixed fallback list
 * for script, font and SVG types, and octet-stream otherwise.
 */
package za.co.lannelor.util;

import android.webkit.MimeTypeMap;

public abstract class MimeTypeUtil {

    /**
     * Returns the file mime type from the path name.
     *
     * @param path File path
     * @return Mime type
     */
    public static String getMimeTypeFromFilePath(final String path) {
        // A path without an extension gives an empty extension, which falls through to
        // application/octet-stream.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // The fallback list is consulted only when the platform table has no entry; the extension
        // is lowercased first.
        if (null == mimeType) {
            //need to cover these cases
            switch (extension.toLowerCase()) {
                case "js":
                    mimeType = "application/javascript";
                    break;
                case "woff":
                    mimeType = "application/font-woff";
                    break;
                case "woff2":
                    mimeType = "application/font-woff2";
                    break;
                case "ttf":
                    mimeType = "application/x-font-ttf";
                    break;
                case "otf":
                    mimeType = "application/x-font-opentype";
                    break;
                case "sfnt":
                    mimeType = "application/font-sfnt";
                    break;
                case "eot":
                    mimeType = "application/vnd.ms-fontobject";
                    break;
                case "svg":
                    mimeType = "image/svg+xml";
                    break;
                default:
                    mimeType = "application/octet-stream";
                    break;
            }
        }
        // Any extension the table maps to audio/mp4 is reported as video/mp4.
        return mimeType.equals("audio/mp4") ? "video/mp4" : mimeType;
    }

}

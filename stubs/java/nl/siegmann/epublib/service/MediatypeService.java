/** Stand-in for epublib's MediatypeService (epublib is not served here): the media types an EPUB holds, found by name or file extension. */
package nl.siegmann.epublib.service;

import java.util.Locale;

import nl.siegmann.epublib.domain.MediaType;

public class MediatypeService {
    public static final MediaType XHTML = new MediaType("application/xhtml+xml", ".xhtml", ".htm", ".html", ".xhtml");
    public static final MediaType EPUB = new MediaType("application/epub+zip", ".epub", ".epub");
    public static final MediaType NCX = new MediaType("application/x-dtbncx+xml", ".ncx", ".ncx");
    public static final MediaType JAVASCRIPT = new MediaType("text/javascript", ".js", ".js");
    public static final MediaType CSS = new MediaType("text/css", ".css", ".css");
    public static final MediaType JPG = new MediaType("image/jpeg", ".jpg", ".jpg", ".jpeg");
    public static final MediaType PNG = new MediaType("image/png", ".png", ".png");
    public static final MediaType GIF = new MediaType("image/gif", ".gif", ".gif");
    public static final MediaType SVG = new MediaType("image/svg+xml", ".svg", ".svg");
    public static final MediaType TTF = new MediaType("application/x-truetype-font", ".ttf", ".ttf");
    public static final MediaType OPENTYPE = new MediaType("application/vnd.ms-opentype", ".otf", ".otf");
    public static final MediaType WOFF = new MediaType("application/font-woff", ".woff", ".woff");
    public static final MediaType MP3 = new MediaType("audio/mpeg", ".mp3", ".mp3");
    public static final MediaType MP4 = new MediaType("audio/mp4", ".mp4", ".mp4", ".m4a");
    public static final MediaType OGG = new MediaType("audio/ogg", ".ogg", ".ogg");
    public static final MediaType SMIL = new MediaType("application/smil+xml", ".smil", ".smil");
    public static final MediaType XPGT = new MediaType("application/adobe-page-template+xml", ".xpgt", ".xpgt");
    public static final MediaType PLS = new MediaType("application/pls+xml", ".pls", ".pls");

    public static final MediaType[] mediatypes = new MediaType[] {
            XHTML, EPUB, NCX, JAVASCRIPT, CSS, JPG, PNG, GIF, SVG, TTF, OPENTYPE, WOFF, MP3, MP4, OGG, SMIL, XPGT, PLS
    };

    /**
     * The registered type whose extensions end the file name (case-insensitive), or null.
     */
    public static MediaType determineMediaType(String filename) {
        String lower = filename.toLowerCase(Locale.ROOT);
        for (MediaType mediaType : mediatypes) {
            for (String extension : mediaType.getExtensions()) {
                if (lower.endsWith(extension)) {
                    return mediaType;
                }
            }
        }
        return null;
    }

    /**
     * The registered type with this name, or null.
     */
    public static MediaType getMediaTypeByName(String name) {
        for (MediaType mediaType : mediatypes) {
            if (mediaType.getName().equals(name)) {
                return mediaType;
            }
        }
        return null;
    }
}

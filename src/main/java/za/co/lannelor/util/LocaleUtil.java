/*
 * Holds shared date formats with a fixed locale; licence expiry strings are parsed with
 * DATETIME_FORMAT_LICENCE_KEY.
 */
package za.co.lannelor.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class LocaleUtil {

    /**
     * Locale lowercases the language code, so this becomes "eng" with country ZA.
     */
    public static final Locale DEFAULT_LOCALE = new Locale("ENG", "ZA");

    /**
     * Same pattern as DATETIME_FORMAT_ISO; Z parses offsets such as +0200.
     */
    public static final SimpleDateFormat DATETIME_FORMAT_LICENCE_KEY =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", DEFAULT_LOCALE);

    public static final SimpleDateFormat DATETIME_FORMAT_ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", DEFAULT_LOCALE);

    public static final SimpleDateFormat DATETIME_FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", DEFAULT_LOCALE);

    public static final SimpleDateFormat DATETIME_FORMAT_DISPLAY = new SimpleDateFormat("dd/M/yy hh:mm a", DEFAULT_LOCALE);

    /**
     * ZZZZZ formats the zone offset with a colon, such as +02:00.
     */
    public static final SimpleDateFormat DATETIME_FORMAT_LOCAL = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", DEFAULT_LOCALE);

    public static final SimpleDateFormat DATETIME_FORMAT_YMD = new SimpleDateFormat("yyyy-MM-dd", DEFAULT_LOCALE);

    public static final SimpleDateFormat DATETIME_FORMAT_DMY = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", DEFAULT_LOCALE);

}

/*
 * Shared constants: the downloads directory type, a default API timeout of 60 seconds held as
 * 60000 milliseconds, and regex patterns for usernames and email addresses.
 */
package za.co.lannelor.util;

import android.os.Environment;
import android.util.Patterns;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public abstract class Const {
    public static final String EXTERNAL_FILE_TYPE_DOWNLOADS = Environment.DIRECTORY_DOWNLOADS;
    public static final long API_TIMEOUT_NORMAL = TimeUnit.SECONDS.toMillis(60);

    public static final Pattern PATTERN_USERNAME = Pattern.compile("([A-z0-9\\@\\_\\-\\.]+){0,75}$");
    public static final Pattern PATTERN_EMAIL = Patterns.EMAIL_ADDRESS;
}

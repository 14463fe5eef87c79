/*
 * String utilities for placeholder lists, repetition, search highlighting, whitespace cleanup, and
 * null-tolerant reads of Gson JsonElements.
 */
package za.co.lannelor.util.helper;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;

import com.google.gson.JsonElement;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StringHelper {

    /**
     * Produces comma-separated "?" placeholders: 3 gives "?, ?, ?", and 0 gives "".
     */
    public static String makePlaceHolders(int length) {
        String[] params = new String[length];
        Arrays.fill(params, "?");
        return TextUtils.join(", ", Arrays.asList(params));
    }

    public static String repeat(String value, int times) {
        // Sizes the buffer to the final length up front; times of 0 returns "".
        StringBuilder buf = new StringBuilder(value.length() * times);
        while (times-- > 0) {
            buf.append(value);
        }
        return buf.toString();
    }

    // Highlights the first match of at most 256 characters
    public static Spannable highlightText(Pattern pattern, String line)
    {
        final int HIGHLIGHT_COLOR = 0x4D006400;

        Spannable wordToSpan = new SpannableString(line);

        // Lines longer than 256 characters come back with no highlight at all.
        if (line.length() > 256) {
            return wordToSpan;
        }

        Matcher matcher = pattern.matcher(line);

        // Skips matches longer than 256 characters and stops after the first one that fits.
        while(matcher.find())
        {
            if (matcher.end() - matcher.start() <= 256) {
                wordToSpan.setSpan(new BackgroundColorSpan(HIGHLIGHT_COLOR),
                        matcher.start(), matcher.end(), 0);
                break;
            }
        }

        return wordToSpan;
    }

    public static String removeExtraSpaces(String line) {
        // Collapse runs of whitespace into a single space
        return line != null ? line.replaceAll("\\s+", " ") : line;
    }

    public static String getNullAsEmptyString(JsonElement element) {

        if (element == null) {
            return "";
        }

        // A missing element and a JSON null both become "".
        return !element.isJsonNull() ? element.getAsString() : "";
    }

    /**
     * Returns -1 for a missing, JSON null or empty-string element; otherwise getAsInt, which
     * throws on non-numeric text such as "abc".
     */
    public static int getNullAsInt(JsonElement element) {
        if (element == null) {
            return -1;
        }

        if (element.isJsonNull()) {
            return -1;
        }

        if (element.getAsString().equalsIgnoreCase("")) {
            return -1;
        }

        return element.getAsInt();
    }
}

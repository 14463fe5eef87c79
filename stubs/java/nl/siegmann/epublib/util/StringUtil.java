/** Stand-in for epublib's StringUtil (epublib is not served here). */
package nl.siegmann.epublib.util;

public class StringUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}

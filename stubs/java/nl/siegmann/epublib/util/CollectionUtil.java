/** Stand-in for epublib's CollectionUtil (epublib is not served here). */
package nl.siegmann.epublib.util;

import java.util.Collection;

public class CollectionUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}

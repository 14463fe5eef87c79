/** Stand-in for epublib's MediaType (epublib is not served here): a mime type name with its file extensions. */
package nl.siegmann.epublib.domain;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

public class MediaType implements Serializable {
    public final String name;
    public final String defaultExtension;
    public final Collection<String> extensions;

    public MediaType(String name, String defaultExtension, String... extensions) {
        this.name = name;
        this.defaultExtension = defaultExtension;
        this.extensions = Arrays.asList(extensions);
    }

    public String getName() {
        return name;
    }

    public Collection<String> getExtensions() {
        return extensions;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MediaType && name.equals(((MediaType) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}

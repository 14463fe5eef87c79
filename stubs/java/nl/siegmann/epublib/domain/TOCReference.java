/** Stand-in for epublib's TOCReference (epublib is not served here): a table of contents entry and its sub-entries. */
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

public class TOCReference extends TitledResourceReference {
    public final List<TOCReference> children = new ArrayList<>();

    public TOCReference(String title, Resource resource, String fragmentId) {
        super(resource, title, fragmentId);
    }

    public List<TOCReference> getChildren() {
        return children;
    }
}

/** Stand-in for epublib's TableOfContents (epublib is not served here): the top-level entries of the book's table of contents. */
package nl.siegmann.epublib.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableOfContents implements Serializable {
    public final List<TOCReference> tocReferences;

    public TableOfContents(List<TOCReference> tocReferences) {
        this.tocReferences = tocReferences == null ? new ArrayList<>() : tocReferences;
    }

    public List<TOCReference> getTocReferences() {
        return tocReferences;
    }
}

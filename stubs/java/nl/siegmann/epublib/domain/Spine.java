/** Stand-in for epublib's Spine (epublib is not served here): the reading order. */
package nl.siegmann.epublib.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Spine implements Serializable {
    public final List<SpineReference> spineReferences;

    public Spine(List<SpineReference> spineReferences) {
        this.spineReferences = spineReferences == null ? new ArrayList<>() : spineReferences;
    }

    public List<SpineReference> getSpineReferences() {
        return spineReferences;
    }
}

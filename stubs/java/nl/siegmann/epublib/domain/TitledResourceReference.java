/** Stand-in for epublib's TitledResourceReference (epublib is not served here): a titled place in a resource, with an optional fragment id. */
package nl.siegmann.epublib.domain;

import java.io.Serializable;

public class TitledResourceReference implements Serializable {
    public Resource resource;
    public String title;
    public String fragmentId;

    public TitledResourceReference(Resource resource, String title, String fragmentId) {
        this.resource = resource;
        this.title = title;
        this.fragmentId = fragmentId;
    }

    public Resource getResource() {
        return resource;
    }

    public String getTitle() {
        return title;
    }

    public String getFragmentId() {
        return fragmentId;
    }
}

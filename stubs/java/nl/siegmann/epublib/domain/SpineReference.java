/** Stand-in for epublib's SpineReference (epublib is not served here): one spine itemref. */
package nl.siegmann.epublib.domain;

import java.io.Serializable;

public class SpineReference implements Serializable {
    public final Resource resource;
    public final boolean linear;

    public SpineReference(Resource resource, boolean linear) {
        this.resource = resource;
        this.linear = linear;
    }

    public Resource getResource() {
        return resource;
    }

    public String getResourceId() {
        return resource.getId();
    }

    public boolean isLinear() {
        return linear;
    }
}

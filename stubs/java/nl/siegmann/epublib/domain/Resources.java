/** Stand-in for epublib's Resources (epublib is not served here): the book's resources by href, found by href, id or media overlay. */
package nl.siegmann.epublib.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Resources implements Serializable {
    public final Map<String, Resource> resources = new LinkedHashMap<>();

    public Resource add(Resource resource) {
        resources.put(resource.getHref(), resource);
        return resource;
    }

    public Resource remove(String href) {
        return resources.remove(href);
    }

    public Collection<Resource> getAll() {
        return resources.values();
    }

    /**
     * A fragment ("ch1.xhtml#p3") is ignored.
     */
    public Resource getByHref(String href) {
        if (href == null) {
            return null;
        }
        int hash = href.indexOf('#');
        if (hash >= 0) {
            href = href.substring(0, hash);
        }
        return resources.get(href);
    }

    public Resource getById(String id) {
        if (id == null) {
            return null;
        }
        for (Resource resource : resources.values()) {
            if (id.equals(resource.getId())) {
                return resource;
            }
        }
        return null;
    }

    public Resource getByIdOrHref(String idOrHref) {
        Resource resource = getById(idOrHref);
        if (resource == null) {
            resource = getByHref(idOrHref);
        }
        return resource;
    }

    /**
     * The resource whose media-overlay names the SMIL document with this id, or null.
     */
    public Resource getByMediaOverlay(String smilId) {
        if (smilId == null) {
            return null;
        }
        for (Resource resource : resources.values()) {
            if (smilId.equals(resource.getMediaOverlay())) {
                return resource;
            }
        }
        return null;
    }
}

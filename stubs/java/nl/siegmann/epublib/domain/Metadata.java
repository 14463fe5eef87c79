/**
 * Stand-in for epublib's Metadata as the tree uses it (not served here): the package metadata's
 * rendition properties, its media overlay durations per SMIL document and its other
 * &lt;meta property&gt; values keyed by QName(property).
 */
package nl.siegmann.epublib.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class Metadata implements Serializable {
    public final RenditionLayout renditionLayout = new RenditionLayout();
    public final List<MediaItem> mediaItems = new ArrayList<>();
    public final Map<QName, String> otherProperties = new HashMap<>();

    public RenditionLayout getRenditionLayout() {
        return renditionLayout;
    }

    public List<MediaItem> getMediaItems() {
        return mediaItems;
    }

    public Map<QName, String> getOtherProperties() {
        return otherProperties;
    }
}

/**
 * Stand-in for the rendition properties epublib keeps in the tree's Metadata (not served here):
 * the package's rendition:layout, flow, orientation and spread, with the EPUB 3 defaults.
 */
package nl.siegmann.epublib.domain;

import java.io.Serializable;

public class RenditionLayout implements Serializable {
    public String layout = "reflowable";
    public String flow = "auto";
    public String orientation = "auto";
    public String spread = "auto";

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getSpread() {
        return spread;
    }

    public void setSpread(String spread) {
        this.spread = spread;
    }

    public boolean isFixedLayout() {
        return "pre-paginated".equals(layout);
    }
}

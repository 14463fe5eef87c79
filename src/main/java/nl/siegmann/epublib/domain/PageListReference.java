/*
 * Extends a titled resource reference with the serialized markup of its source anchor and its
 * zero-based position in the page list.
 */
package nl.siegmann.epublib.domain;

public class PageListReference extends TitledResourceReference {

    public String htmlElement;
    public int index;

    public PageListReference(Resource resource, String title, String fragmentId, String htmlElement, int index) {
        super(resource, title, fragmentId);
        this.htmlElement = htmlElement;
        this.index = index;
    }

    /**
     * Strips line feeds and carriage returns and stores the stripped text back in the field, so
     * later reads also see it.
     */
    public String getHtmlElement() {
        htmlElement = htmlElement.replace("\n", "");
        htmlElement = htmlElement.replace("\r", "");
        return htmlElement;
    }

    public int getIndex() {
        return index;
    }
}

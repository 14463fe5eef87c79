/**
 * Stand-in for epublib's Book as the tree uses it (not served here): resources, metadata, spine,
 * table of contents, cover page and the EPUB 3 page-list.
 */
package nl.siegmann.epublib.domain;

import java.io.Serializable;

public class Book implements Serializable {
    public Resources resources = new Resources();
    public Metadata metadata = new Metadata();
    public Spine spine = new Spine(null);
    public TableOfContents tableOfContents = new TableOfContents(null);
    public Resource coverPage;
    public PageList pageList;

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Spine getSpine() {
        return spine;
    }

    public void setSpine(Spine spine) {
        this.spine = spine;
    }

    public TableOfContents getTableOfContents() {
        return tableOfContents;
    }

    public void setTableOfContents(TableOfContents tableOfContents) {
        this.tableOfContents = tableOfContents;
    }

    /**
     * The guide's cover page, else the first spine item, else null.
     */
    public Resource getCoverPage() {
        if (coverPage != null) {
            return coverPage;
        }
        if (!spine.getSpineReferences().isEmpty()) {
            return spine.getSpineReferences().get(0).getResource();
        }
        return null;
    }

    public void setCoverPage(Resource coverPage) {
        this.coverPage = coverPage;
    }

    /**
     * The nav document's page-list, or null when the book has none.
     */
    public PageList getPageList() {
        return pageList;
    }

    public void setPageList(PageList pageList) {
        this.pageList = pageList;
    }

    public boolean hasDefinedPageBreaks() {
        return pageList != null && !pageList.getPages().isEmpty();
    }
}

/*
 * Plain record of the page count for one chapter of an asset at a given display size and font
 * size, with one getter and setter per field. Setters store values as given with no checks. Fields
 * are also public, so callers can read or write them without the accessors.
 */
package za.co.lannelor.domain;

public class Pagination {
    public long id;
    public int chapter;
    public String displaySize;

    public int fontSize;
    public int pageCount;
    public String assetId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public String getDisplaySize() {
        return displaySize;
    }

    public void setDisplaySize(String displaySize) {
        this.displaySize = displaySize;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }
}

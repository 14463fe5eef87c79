/** Stand-in for Readium SDK launcher's Page (not served here): one open page as readium reports it in paginationInfo.openPages. */
package org.readium.sdk.android.launcher.model;

public class Page {
    public final int spineItemPageIndex;
    public final int spineItemPageCount;
    public final String idref;
    public final int spineItemIndex;

    public Page(int spineItemPageIndex, int spineItemPageCount, String idref, int spineItemIndex) {
        this.spineItemPageIndex = spineItemPageIndex;
        this.spineItemPageCount = spineItemPageCount;
        this.idref = idref;
        this.spineItemIndex = spineItemIndex;
    }

    public int getSpineItemPageIndex() {
        return spineItemPageIndex;
    }

    public int getSpineItemPageCount() {
        return spineItemPageCount;
    }

    public String getIdref() {
        return idref;
    }

    public int getSpineItemIndex() {
        return spineItemIndex;
    }

    @Override
    public String toString() {
        return "Page{idref=" + idref + ", spineItemIndex=" + spineItemIndex + ", spineItemPageIndex="
                + spineItemPageIndex + ", spineItemPageCount=" + spineItemPageCount + "}";
    }
}

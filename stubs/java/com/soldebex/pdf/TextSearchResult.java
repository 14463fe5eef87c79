/*
 * Stand-in for the PDF SDK (not served here): one step of a TextSearch, either a match (its page,
 * the text around it and its boxes) or the end of the search.
 */
package com.soldebex.pdf;

public class TextSearchResult {

    public static final int e_done = 0;
    public static final int e_found = 2;

    private final int code;
    private final int pageNum;
    private final String ambientStr;
    private final Highlights highlights;

    TextSearchResult(int code, int pageNum, String ambientStr, Highlights highlights) {
        this.code = code;
        this.pageNum = pageNum;
        this.ambientStr = ambientStr;
        this.highlights = highlights;
    }

    public int getCode() {
        return code;
    }

    public int getPageNum() {
        return pageNum;
    }

    /** The words around the match, the match included. */
    public String getAmbientStr() {
        return ambientStr;
    }

    /** The boxes of the match. */
    public Highlights getHighlights() {
        return highlights;
    }
}

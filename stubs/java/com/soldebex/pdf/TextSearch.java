/*
 * Stand-in for the PDF SDK (not served here): searches a PDFDoc's text page by page. Each run()
 * returns the next match of the pattern, found literally and without regard to case in the page
 * text PDFBox extracts, with the words around it and its boxes, or e_done after the last page.
 * The mode flags are accepted; every result carries its ambient text and its boxes.
 */
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

public class TextSearch {

    public static final int e_done = TextSearchResult.e_done;
    public static final int e_found = TextSearchResult.e_found;
    public static final int e_highlight = 0x0008;

    /** Characters of context kept on each side of a match in the ambient string. */
    private static final int AMBIENT = 40;

    private PDFDoc doc;
    private String pattern;
    private int page;
    private int endPage;
    private int from;

    public TextSearch() {
    }

    /**
     * Searches pages startPage to endPage (from 1); -1 stands for the first and the last page.
     * False when the pattern is empty or the document cannot be read.
     */
    public boolean begin(PDFDoc doc, String pattern, int mode, int startPage, int endPage) {
        this.doc = doc;
        this.pattern = PDFDoc.PageText.fold(pattern == null ? "" : pattern.trim());
        try {
            int pageCount = doc.getPageCount();
            this.page = startPage < 1 ? 1 : startPage;
            this.endPage = endPage < 1 || endPage > pageCount ? pageCount : endPage;
        } catch (PDFNetException e) {
            this.pattern = "";
        }
        this.from = 0;
        return !this.pattern.isEmpty();
    }

    public TextSearchResult run() throws PDFNetException {
        if (pattern == null || pattern.isEmpty()) {
            return new TextSearchResult(e_done, -1, "", null);
        }
        while (page <= endPage) {
            PDFDoc.PageText pageText = doc.getPageText(page);
            int index = pageText.folded.indexOf(pattern, from);
            if (index >= 0) {
                int end = index + pattern.length();
                from = end;
                return new TextSearchResult(e_found, page, ambient(pageText.text, index, end),
                        new Highlights(page, pageText.quads(index, end)));
            }
            page++;
            from = 0;
        }
        return new TextSearchResult(e_done, -1, "", null);
    }

    /** The match with up to AMBIENT characters each side, cut back to whole words. */
    private static String ambient(String text, int start, int end) {
        int left = Math.max(0, start - AMBIENT);
        int right = Math.min(text.length(), end + AMBIENT);
        if (left > 0) {
            int space = text.indexOf(' ', left);
            left = space >= 0 && space < start ? space + 1 : left;
        }
        if (right < text.length()) {
            int space = text.lastIndexOf(' ', right);
            right = space >= end ? space : right;
        }
        return text.substring(left, right).trim();
    }
}

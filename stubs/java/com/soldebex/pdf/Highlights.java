/*
 * Stand-in for the PDF SDK (not served here): the boxes of one search match, as quads on its
 * page (eight numbers per quad: lower left, lower right, upper right, upper left).
 */
package com.soldebex.pdf;

public class Highlights {

    private final int pageNumber;
    private final double[] quads;

    Highlights(int pageNumber, double[] quads) {
        this.pageNumber = pageNumber;
        this.quads = quads;
    }

    /** Starts reading at the first (and only) page of the match. */
    public void begin(PDFDoc doc) {
    }

    public int getCurrentPageNumber() {
        return pageNumber;
    }

    public double[] getCurrentQuads() {
        return quads.clone();
    }
}

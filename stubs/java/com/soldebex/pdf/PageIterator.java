/*
 * Stand-in for the PDF SDK (not served here): walks the pages of a PDFDoc from the first.
 */
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class PageIterator implements Iterator<Page> {

    private final PDFDoc doc;
    private final int pageCount;
    private int next = 1;

    PageIterator(PDFDoc doc, int pageCount) {
        this.doc = doc;
        this.pageCount = pageCount;
    }

    @Override
    public boolean hasNext() {
        return next <= pageCount;
    }

    @Override
    public Page next() {
        try {
            return doc.getPage(next++);
        } catch (PDFNetException e) {
            throw new NoSuchElementException(e.getMessage());
        }
    }
}

/*
 * Stand-in for the PDF SDK (not served here): a PDF destination (explicit or named), resolved to
 * its page through PDFBox.
 */
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import java.io.IOException;

public class Destination {

    private final PDFDoc doc;
    private final PDDestination destination;

    Destination(PDFDoc doc, PDDestination destination) {
        this.doc = doc;
        this.destination = destination;
    }

    /** True when the destination leads to a page of the document. */
    public boolean isValid() {
        try {
            return pageNumber() > 0;
        } catch (PDFNetException e) {
            return false;
        }
    }

    public Page getPage() throws PDFNetException {
        int pageNumber = pageNumber();
        if (pageNumber < 1) {
            throw new PDFNetException("The destination leads to no page.");
        }
        return doc.getPage(pageNumber);
    }

    private int pageNumber() throws PDFNetException {
        PDPageDestination pageDestination = null;
        if (destination instanceof PDPageDestination) {
            pageDestination = (PDPageDestination) destination;
        } else if (destination instanceof PDNamedDestination) {
            try {
                pageDestination = doc.getPDDocument().getDocumentCatalog()
                        .findNamedDestinationPage((PDNamedDestination) destination);
            } catch (IOException e) {
                throw new PDFNetException("Could not resolve the named destination.", e);
            }
        }
        return pageDestination == null ? -1 : pageDestination.retrievePageNumber() + 1;
    }
}

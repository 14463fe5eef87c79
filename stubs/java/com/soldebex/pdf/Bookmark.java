/*
 * Stand-in for the PDF SDK (not served here): an item of the document outline, read through
 * PDFBox. The indent counts the item's depth, 1 for the top level.
 */
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.IOException;

public class Bookmark {

    private final PDFDoc doc;
    private final PDOutlineItem item;
    private final int indent;

    Bookmark(PDFDoc doc, PDOutlineItem item, int indent) {
        this.doc = doc;
        this.item = item;
        this.indent = indent;
    }

    /** False past the last item of a level. */
    public boolean isValid() {
        return item != null;
    }

    public String getTitle() throws PDFNetException {
        String title = valid().getTitle();
        return title == null ? "" : title;
    }

    public int getIndent() throws PDFNetException {
        valid();
        return indent;
    }

    public boolean hasChildren() throws PDFNetException {
        return valid().hasChildren();
    }

    public Bookmark getFirstChild() throws PDFNetException {
        return new Bookmark(doc, valid().getFirstChild(), indent + 1);
    }

    /** The next item on the same level; invalid after the last one. */
    public Bookmark getNext() {
        return new Bookmark(doc, item == null ? null : item.getNextSibling(), indent);
    }

    /** The item's action, or a go-to action for its destination; invalid when it has neither. */
    public Action getAction() throws PDFNetException {
        PDAction action = valid().getAction();
        if (action != null) {
            return new Action(doc, action.getCOSObject());
        }
        try {
            PDDestination destination = item.getDestination();
            return destination == null ? new Action(doc, null) : Action.goTo(doc, destination);
        } catch (IOException e) {
            throw new PDFNetException("Could not read the bookmark's destination.", e);
        }
    }

    private PDOutlineItem valid() throws PDFNetException {
        if (item == null) {
            throw new PDFNetException("Invalid bookmark.");
        }
        return item;
    }
}

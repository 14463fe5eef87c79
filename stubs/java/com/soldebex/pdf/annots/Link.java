/*
 * Stand-in for the PDF SDK (not served here): a link annotation and its action.
 */
package com.soldebex.pdf.annots;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Action;
import com.soldebex.pdf.Annot;

public class Link extends Annot {

    public Link(Annot annot) throws PDFNetException {
        super(annot);
    }

    /** The link's action (or a go-to action for its /Dest); invalid when it has neither. */
    public Action getAction() throws PDFNetException {
        return getLinkAction();
    }
}

/*
 * Stand-in for the PDF SDK (not served here): a highlight annotation, made as a PDFBox
 * /Highlight text-markup dictionary.
 */
package com.soldebex.pdf.annots;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Rect;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;

public class Highlight extends TextMarkup {

    public Highlight(Annot annot) throws PDFNetException {
        super(annot);
    }

    private Highlight(PDFDoc doc, COSDictionary dict) {
        super(doc, dict);
    }

    /** A new highlight covering pos; it is on no page until Page.annotPushBack. */
    public static Highlight create(PDFDoc doc, Rect pos) {
        PDAnnotationTextMarkup highlight = new PDAnnotationTextMarkup(PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT);
        highlight.setRectangle(toPDRectangle(pos));
        return new Highlight(doc, highlight.getCOSObject());
    }
}

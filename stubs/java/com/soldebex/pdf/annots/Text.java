/*
 * Stand-in for the PDF SDK (not served here): a text (sticky note) annotation, made as a PDFBox
 * /Text dictionary with a 20 x 20 point icon box.
 */
package com.soldebex.pdf.annots;

import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Point;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;

public class Text extends Markup {

    private Text(PDFDoc doc, COSDictionary dict) {
        super(doc, dict);
    }

    /** A new note icon with its lower left corner at pos; it is on no page until Page.annotPushBack. */
    public static Text create(PDFDoc doc, Point pos) {
        PDAnnotationText text = new PDAnnotationText();
        text.setName(PDAnnotationText.NAME_NOTE);
        text.setRectangle(new PDRectangle((float) pos.x, (float) pos.y, 20, 20));
        return new Text(doc, text.getCOSObject());
    }
}

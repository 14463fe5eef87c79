/*
 * Stand-in for the PDF SDK (not served here): a markup annotation; adds the subject and the
 * constant opacity (/Subj, /CA) to Annot.
 */
package com.soldebex.pdf.annots;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class Markup extends Annot {

    public Markup(Annot annot) throws PDFNetException {
        super(annot);
    }

    protected Markup(PDFDoc doc, COSDictionary dict) {
        super(doc, dict);
    }

    /** The subject; empty when there is none. */
    public String getSubject() {
        String subject = mDict.getString(COSName.SUBJ);
        return subject == null ? "" : subject;
    }

    public void setSubject(String subject) {
        mDict.setString(COSName.SUBJ, subject);
    }

    public void setOpacity(double opacity) {
        mDict.setFloat(COSName.CA, (float) opacity);
    }
}

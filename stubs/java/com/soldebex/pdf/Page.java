/*
 * Stand-in for the PDF SDK (not served here): one page of a PDFDoc. Its annotations are the
 * entries of the PDFBox page's /Annots array, which this class adds to and removes from.
 */
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;

public class Page {

    private final PDFDoc doc;
    private final PDPage page;

    Page(PDFDoc doc, PDPage page) {
        this.doc = doc;
        this.page = page;
    }

    /** The page number, from 1. */
    public int getIndex() throws PDFNetException {
        return doc.getPDDocument().getPages().indexOf(page) + 1;
    }

    public int getNumAnnots() {
        synchronized (doc) {
            COSArray annots = annots(false);
            return annots == null ? 0 : annots.size();
        }
    }

    public Annot getAnnot(int index) throws PDFNetException {
        synchronized (doc) {
            COSArray annots = annots(false);
            if (annots == null || index < 0 || index >= annots.size()) {
                throw new PDFNetException("No annotation " + index);
            }
            COSBase annot = annots.getObject(index);
            if (!(annot instanceof COSDictionary)) {
                throw new PDFNetException("Annotation " + index + " is not a dictionary.");
            }
            return new Annot(doc, (COSDictionary) annot);
        }
    }

    /** Adds the annotation at the end of the page's list and points its /P at this page. */
    public void annotPushBack(Annot annot) {
        synchronized (doc) {
            annot.getCOSDictionary().setItem(COSName.P, page.getCOSObject());
            annots(true).add(annot.getCOSDictionary());
        }
    }

    public void annotRemove(Annot annot) {
        synchronized (doc) {
            COSArray annots = annots(false);
            if (annots == null) {
                return;
            }
            for (int i = annots.size() - 1; i >= 0; i--) {
                if (annots.getObject(i) == annot.getCOSDictionary()) {
                    annots.remove(i);
                    return;
                }
            }
        }
    }

    private COSArray annots(boolean create) {
        COSBase annots = page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
        if (annots instanceof COSArray) {
            return (COSArray) annots;
        }
        if (!create) {
            return null;
        }
        COSArray created = new COSArray();
        page.getCOSObject().setItem(COSName.ANNOTS, created);
        return created;
    }
}

/*
 * Stand-in for the PDF SDK (not served here): a PDF action dictionary (go-to or URI), read
 * through PDFBox.
 */
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.Obj;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;

import java.io.IOException;

public class Action {

    public static final int e_GoTo = 0;
    public static final int e_URI = 5;
    private static final int e_Unknown = 18;

    private static final COSName GO_TO = COSName.getPDFName("GoTo");
    private static final COSName URI = COSName.getPDFName("URI");

    private final PDFDoc doc;
    private final COSDictionary action;

    Action(PDFDoc doc, COSDictionary action) {
        this.doc = doc;
        this.action = action;
    }

    /** A go-to action made for a bare destination. */
    static Action goTo(PDFDoc doc, PDDestination destination) {
        COSDictionary action = new COSDictionary();
        action.setItem(COSName.S, GO_TO);
        action.setItem(COSName.D, destination.getCOSObject());
        return new Action(doc, action);
    }

    public boolean isValid() {
        return action != null;
    }

    /**
     * Only go-to and URI actions are told apart here; every other kind, such as launch or named
     * actions, gives the unknown type, where the SDK names each kind.
     */
    public int getType() {
        COSName type = action == null ? null : action.getCOSName(COSName.S);
        if (GO_TO.equals(type)) {
            return e_GoTo;
        }
        if (URI.equals(type)) {
            return e_URI;
        }
        return e_Unknown;
    }

    public Obj getSDFObj() {
        return new Obj(action);
    }

    /** The go-to action's destination; invalid when it has none. */
    public Destination getDest() throws PDFNetException {
        COSBase destination = action == null ? null : action.getDictionaryObject(COSName.D);
        try {
            return new Destination(doc, destination == null ? null : PDDestination.create(destination));
        } catch (IOException e) {
            throw new PDFNetException("Could not read the destination.", e);
        }
    }
}

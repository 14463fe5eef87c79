/*
 * Stand-in for the PDF SDK (not served here): a PDF annotation. It wraps the annotation's PDFBox
 * dictionary (two Annots are equal when they wrap the same one) and reads and writes its type,
 * colour, contents, unique id and page; PDFBox builds its appearance stream.
 */
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.Obj;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;

import java.io.IOException;

public class Annot {

    public static final int e_Text = 0;
    public static final int e_Link = 1;
    public static final int e_Highlight = 8;
    private static final int e_Unknown = 28;

    protected final PDFDoc mDoc;
    protected final COSDictionary mDict;

    protected Annot(PDFDoc doc, COSDictionary dict) {
        mDoc = doc;
        mDict = dict;
    }

    /** Views the same annotation as another type. */
    protected Annot(Annot annot) throws PDFNetException {
        this(annot == null ? null : annot.mDoc, annot == null ? null : annot.mDict);
        if (mDict == null) {
            throw new PDFNetException("Invalid annotation.");
        }
    }

    /** A rectangle, normalised, as PDFBox writes it into /Rect. */
    protected static PDRectangle toPDRectangle(Rect rect) {
        return new PDRectangle((float) Math.min(rect.x1, rect.x2), (float) Math.min(rect.y1, rect.y2),
                (float) Math.abs(rect.x2 - rect.x1), (float) Math.abs(rect.y2 - rect.y1));
    }

    public boolean isValid() {
        return mDict != null;
    }

    public int getType() {
        String subtype = mDict.getNameAsString(COSName.SUBTYPE);
        if ("Text".equals(subtype)) {
            return e_Text;
        }
        if ("Link".equals(subtype)) {
            return e_Link;
        }
        if ("Highlight".equals(subtype)) {
            return e_Highlight;
        }
        return e_Unknown;
    }

    public Obj getSDFObj() {
        return new Obj(mDict);
    }

    /** The /C colour as RGB; black when it has none. */
    public ColorPt getColorAsRGB() {
        COSArray c = mDict.getCOSArray(COSName.C);
        float[] v = c == null ? new float[0] : c.toFloatArray();
        switch (v.length) {
            case 1:
                return new ColorPt(v[0], v[0], v[0]);
            case 3:
                return new ColorPt(v[0], v[1], v[2]);
            case 4:
                return new ColorPt((1 - v[0]) * (1 - v[3]), (1 - v[1]) * (1 - v[3]), (1 - v[2]) * (1 - v[3]));
            default:
                return new ColorPt(0, 0, 0);
        }
    }

    /** Writes the first numComps components of the colour (1 gray, 3 RGB, 4 CMYK) as /C. */
    public void setColor(ColorPt color, int numComps) {
        COSArray c = new COSArray();
        for (int i = 0; i < numComps; i++) {
            c.add(new COSFloat((float) color.get(i)));
        }
        mDict.setItem(COSName.C, c);
    }

    /** The /NM entry, or null when the annotation has none. */
    public Obj getUniqueID() {
        COSBase id = mDict.getDictionaryObject(COSName.NM);
        return id == null ? null : new Obj(id);
    }

    public void setUniqueID(String id) {
        mDict.setString(COSName.NM, id);
    }

    /** The page the annotation was put on (its /P). */
    public Page getPage() throws PDFNetException {
        COSDictionary page = mDict.getCOSDictionary(COSName.P);
        if (page == null || mDoc == null) {
            throw new PDFNetException("The annotation is on no page.");
        }
        return new Page(mDoc, new PDPage(page));
    }

    /** The /Contents text; empty when there is none. */
    public String getContents() {
        String contents = mDict.getString(COSName.CONTENTS);
        return contents == null ? "" : contents;
    }

    public void setContents(String contents) {
        mDict.setString(COSName.CONTENTS, contents);
    }

    /** Lets PDFBox build the appearance stream from the annotation's current entries. */
    public void refreshAppearance() throws PDFNetException {
        try {
            PDAnnotation annotation = PDAnnotation.createAnnotation(mDict);
            if (mDoc != null) {
                annotation.constructAppearances(mDoc.getPDDocument());
            } else {
                annotation.constructAppearances();
            }
        } catch (IOException e) {
            throw new PDFNetException("Could not build the appearance.", e);
        }
    }

    protected COSDictionary getCOSDictionary() {
        return mDict;
    }

    /** A link's action, or a go-to action for its destination; invalid when it has neither. */
    protected Action getLinkAction() throws PDFNetException {
        PDAnnotationLink link = new PDAnnotationLink(mDict);
        PDAction action = link.getAction();
        if (action != null) {
            return new Action(mDoc, action.getCOSObject());
        }
        try {
            PDDestination destination = link.getDestination();
            return destination == null ? new Action(mDoc, null) : Action.goTo(mDoc, destination);
        } catch (IOException e) {
            throw new PDFNetException("Could not read the link's destination.", e);
        }
    }

    /** Whether the page-space point lies in one of the quads, or else in the /Rect. */
    boolean contains(double x, double y) {
        COSArray quads = mDict.getCOSArray(COSName.QUADPOINTS);
        if (quads != null && quads.size() >= 8) {
            float[] q = quads.toFloatArray();
            for (int i = 0; i + 8 <= q.length; i += 8) {
                float left = Math.min(Math.min(q[i], q[i + 2]), Math.min(q[i + 4], q[i + 6]));
                float right = Math.max(Math.max(q[i], q[i + 2]), Math.max(q[i + 4], q[i + 6]));
                float bottom = Math.min(Math.min(q[i + 1], q[i + 3]), Math.min(q[i + 5], q[i + 7]));
                float top = Math.max(Math.max(q[i + 1], q[i + 3]), Math.max(q[i + 5], q[i + 7]));
                if (x >= left && x <= right && y >= bottom && y <= top) {
                    return true;
                }
            }
            return false;
        }
        COSArray rect = mDict.getCOSArray(COSName.RECT);
        return rect != null && new PDRectangle(rect).contains((float) x, (float) y);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Annot && ((Annot) o).mDict == mDict;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(mDict);
    }
}

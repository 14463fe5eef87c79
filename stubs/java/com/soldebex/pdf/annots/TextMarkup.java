/*
 * Stand-in for the PDF SDK (not served here): a text-markup annotation (highlight, underline,
 * squiggly, strike-out); reads and writes its quads in /QuadPoints, eight numbers per quad in the
 * order p1 to p4.
 */
package com.soldebex.pdf.annots;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.QuadPoint;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

import java.util.Arrays;

public class TextMarkup extends Markup {

    public TextMarkup(Annot annot) throws PDFNetException {
        super(annot);
        String subtype = mDict.getNameAsString(COSName.SUBTYPE);
        if (!Arrays.asList("Highlight", "Underline", "Squiggly", "StrikeOut").contains(subtype)) {
            throw new PDFNetException("Not a text markup annotation: " + subtype);
        }
    }

    protected TextMarkup(PDFDoc doc, COSDictionary dict) {
        super(doc, dict);
    }

    public int getQuadPointCount() {
        return quadPoints().length / 8;
    }

    public QuadPoint getQuadPoint(int idx) throws PDFNetException {
        float[] q = quadPoints();
        if (idx < 0 || (idx + 1) * 8 > q.length) {
            throw new PDFNetException("No quad " + idx);
        }
        int i = idx * 8;
        return new QuadPoint(new Point(q[i], q[i + 1]), new Point(q[i + 2], q[i + 3]),
                new Point(q[i + 4], q[i + 5]), new Point(q[i + 6], q[i + 7]));
    }

    /** Sets quad idx, growing the list when idx is past its end. */
    public void setQuadPoint(int idx, QuadPoint qp) {
        float[] q = quadPoints();
        if (q.length < (idx + 1) * 8) {
            q = Arrays.copyOf(q, (idx + 1) * 8);
        }
        Point[] points = {qp.p1, qp.p2, qp.p3, qp.p4};
        for (int i = 0; i < 4; i++) {
            q[idx * 8 + i * 2] = (float) points[i].x;
            q[idx * 8 + i * 2 + 1] = (float) points[i].y;
        }
        COSArray array = new COSArray();
        array.setFloatArray(q);
        mDict.setItem(COSName.QUADPOINTS, array);
    }

    private float[] quadPoints() {
        COSArray array = mDict.getCOSArray(COSName.QUADPOINTS);
        return array == null ? new float[0] : array.toFloatArray();
    }
}

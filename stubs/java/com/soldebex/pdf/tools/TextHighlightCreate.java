/*
 * Stand-in for the PDF SDK (not served here): the tool that highlights the selected text. Its
 * "qm_highlight" quick-menu action puts a highlight annotation over the viewer's selection, in the
 * colour and opacity set up, and tells the tool manager's listeners it was added.
 */
package com.soldebex.pdf.tools;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.QuadPoint;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.annots.Highlight;
import com.soldebex.pdf.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class TextHighlightCreate extends Tool {

    private int mColor = 0xffffff00;
    private float mOpacity = 1;

    TextHighlightCreate(ToolManager toolManager) {
        super(toolManager, ToolManager.ToolMode.TEXT_HIGHLIGHT);
    }

    /** Colour (an ARGB int) and opacity of the highlights made; the other properties are unused. */
    public void setupAnnotProperty(int color, float opacity, float thickness, int fillColor,
            String icon, String pdfFontName) {
        mColor = color;
        mOpacity = opacity;
    }

    /** Highlights the selection for the qm_highlight item; false when nothing was highlighted. */
    public boolean onQuickMenuClicked(QuickMenuItem menuItem) {
        PDFViewCtrl pdfViewCtrl = mToolManager.getPDFViewCtrl();
        if (!"qm_highlight".equals(menuItem.getItemName()) || !pdfViewCtrl.hasSelection()) {
            return false;
        }
        int pageNum = pdfViewCtrl.getSelectionBeginPage();
        PDFViewCtrl.Selection selection = pdfViewCtrl.getSelection(pageNum);
        double[] q = selection.getQuads();
        if (q.length < 8) {
            return false;
        }
        try {
            PDFDoc doc = pdfViewCtrl.getDoc();
            double left = q[0], bottom = q[1], right = q[0], top = q[1];
            for (int i = 0; i < q.length; i += 2) {
                left = Math.min(left, q[i]);
                right = Math.max(right, q[i]);
                bottom = Math.min(bottom, q[i + 1]);
                top = Math.max(top, q[i + 1]);
            }
            Highlight highlight = Highlight.create(doc, new Rect(left, bottom, right, top));
            for (int k = 0; k * 8 < q.length; k++) {
                int i = k * 8;
                highlight.setQuadPoint(k, new QuadPoint(new Point(q[i], q[i + 1]), new Point(q[i + 2], q[i + 3]),
                        new Point(q[i + 4], q[i + 5]), new Point(q[i + 6], q[i + 7])));
            }
            highlight.setColor(Utils.color2ColorPt(mColor), 3);
            highlight.setOpacity(mOpacity);
            if (mToolManager.isCopyAnnotatedTextToNoteEnabled()) {
                highlight.setContents(selection.getAsUnicode());
            }
            highlight.refreshAppearance();
            doc.getPage(pageNum).annotPushBack(highlight);
            pdfViewCtrl.update(highlight, pageNum);

            Map<Annot, Integer> added = new HashMap<>();
            added.put(highlight, pageNum);
            mToolManager.raiseAnnotationsAddedEvent(added);
        } catch (PDFNetException e) {
            return false;
        }
        mToolManager.deselectAll();
        return true;
    }
}

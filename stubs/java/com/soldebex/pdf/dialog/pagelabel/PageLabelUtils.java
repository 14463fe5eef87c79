/*
 * Stand-in for the PDF SDK (not served here): page labels (the document's /PageLabels, read with
 * PDFBox), from page number to label and back.
 */
package com.soldebex.pdf.dialog.pagelabel;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;

import org.apache.pdfbox.pdmodel.common.PDPageLabels;

import java.io.IOException;
import java.util.Map;

public class PageLabelUtils {

    /** The label of page pageNum (from 1), or null when the document has no labels. */
    public static String getPageLabelTitle(PDFViewCtrl pdfViewCtrl, int pageNum) {
        PDPageLabels labels = labels(pdfViewCtrl);
        if (labels == null) {
            return null;
        }
        String[] byPage = labels.getLabelsByPageIndices();
        if (pageNum < 1 || pageNum > byPage.length || byPage[pageNum - 1] == null
                || byPage[pageNum - 1].isEmpty()) {
            return null;
        }
        return byPage[pageNum - 1];
    }

    /** The number (from 1) of the page labelled pageLabel, or -1 when no page has that label. */
    public static int getPageNumberFromLabel(PDFViewCtrl pdfViewCtrl, String pageLabel) {
        PDPageLabels labels = labels(pdfViewCtrl);
        if (labels == null || pageLabel == null) {
            return -1;
        }
        Map<String, Integer> byLabel = labels.getPageIndicesByLabels();
        Integer index = byLabel.get(pageLabel.trim());
        return index == null ? -1 : index + 1;
    }

    private static PDPageLabels labels(PDFViewCtrl pdfViewCtrl) {
        PDFDoc doc = pdfViewCtrl.getDoc();
        if (doc == null) {
            return null;
        }
        try {
            return doc.getPDDocument().getDocumentCatalog().getPageLabels();
        } catch (PDFNetException | IOException e) {
            return null;
        }
    }
}

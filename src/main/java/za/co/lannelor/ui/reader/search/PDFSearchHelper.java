/*
 * Marks one search match on a PDF page with highlight annotations and removes earlier search
 * highlights. highlightSearchResultOnPage first clears old ones. It then searches only the
 * result's page, skips to the match numbered matchIndex, and adds a green, 30% opaque highlight
 * over each quad of that match. deleteAllSearchHighlights recognises its own annotations only by
 * the subject "search result", so both methods must use the same string. Each method holds a
 * document lock while it changes annotations.
 */
package za.co.lannelor.ui.reader.search;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.ColorPt;
import com.soldebex.pdf.Highlights;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.PageIterator;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.TextSearch;
import com.soldebex.pdf.TextSearchResult;
import com.soldebex.pdf.annots.Highlight;
import com.soldebex.pdf.annots.Markup;

import lombok.SneakyThrows;

import za.co.lannelor.search.ProductFileSearchResult;

public abstract class PDFSearchHelper {


    /**
     * SneakyThrows rethrows the checked PDF exceptions without a throws clause, so callers still
     * receive them.
     */
    @SneakyThrows
    public static void highlightSearchResultOnPage(PDFViewCtrl pdfView, ProductFileSearchResult searchResult, int matchIndex) {
        // Runs before the lock below is taken and takes its own lock, so only the newly chosen
        // match stays highlighted.
        PDFSearchHelper.deleteAllSearchHighlights(pdfView);

        TextSearch textSearch = new TextSearch();
        int pageNum = searchResult.getPage();
        PDFDoc pdfDoc = pdfView.getDoc();
        // Held for the whole search and annotation pass and released in finally, even when a PDF
        // call throws.
        pdfDoc.lock();//synchronized
        try {
        // Passing pageNum as both the first and the last page limits the search to the result's
        // page.
        textSearch.begin(pdfDoc, searchResult.getLocation(), TextSearch.e_highlight, pageNum, pageNum);
        // Zero-based count of matches skipped so far; with matchIndex 2, the first two matches are
        // skipped and the third is highlighted.
        int counter = 0;
        TextSearchResult textSearchResult;
        // If the page has fewer than matchIndex + 1 matches, the loop ends without adding
        // anything.
        while ((textSearchResult = textSearch.run()).getCode() == TextSearchResult.e_found) {

            // Skips matches until the requested one is reached
            if (counter != matchIndex) {
                counter++;
                continue;
            }

            Highlights hlts = textSearchResult.getHighlights();
            hlts.begin(pdfDoc);

            Page pg = pdfDoc.getPage(hlts.getCurrentPageNumber());
            double[] quads = hlts.getCurrentQuads();
            // Each quad is four x,y corner pairs, so eight doubles; an array of 24 values gives
            // three quads.
            int quadCount = quads.length / 8;

            for (int i = 0; i < quadCount; i++) {
                // Bounding box of quad i, built from the smallest and largest of its four x values
                // and four y values, so the Rect is axis-aligned even when the quad is not.
                double x1 = Math.min(Math.min(Math.min(quads[(i * 8) + 0], quads[(i * 8) + 2]), quads[(i * 8) + 4]), quads[(i * 8) + 6]);
                double x2 = Math.max(Math.max(Math.max(quads[(i * 8) + 0], quads[(i * 8) + 2]), quads[(i * 8) + 4]), quads[(i * 8) + 6]);
                double y1 = Math.min(Math.min(Math.min(quads[(i * 8) + 1], quads[(i * 8) + 3]), quads[(i * 8) + 5]), quads[(i * 8) + 7]);
                double y2 = Math.max(Math.max(Math.max(quads[(i * 8) + 1], quads[(i * 8) + 3]), quads[(i * 8) + 5]), quads[(i * 8) + 7]);
                Highlight highlight = Highlight.create(pdfDoc,

                        new Rect(x1, y1, x2, y2));
                // Dark green, with each component on a 0 to 1 scale; 3 is the number of colour
                // components.
                highlight.setColor(new ColorPt(0, 100 / 255d, 0), 3);
                highlight.setOpacity(.30);
                // deleteAllSearchHighlights compares against this subject to tell these highlights
                // apart from other highlight annotations.
                highlight.setSubject("search result");
                pg.annotPushBack(highlight);

                // Redraws only the new annotation on this page, not the whole view.
                pdfView.update(highlight, pageNum);
            }
            // Stops after the requested match, so later matches on the page are not highlighted.
            break;
        }
        } finally {
            pdfDoc.unlock();//synchronized
        }
    }

    @SneakyThrows
    public static void deleteAllSearchHighlights(PDFViewCtrl pdfView) {
        // The whole removal pass runs while the view's document lock is held.
        pdfView.docLock(true, () -> {
            PDFDoc pdfDoc = pdfView.getDoc();

            PageIterator pIt = pdfDoc.getPageIterator();
            while (pIt.hasNext()) {

                Page pg = pIt.next();
                int numAnnots = pg.getNumAnnots();
                // Walks backwards so removals don't shift the annotations still to be checked
                for (int i = numAnnots - 1; i >= 0; --i) {
                    Annot annot = pg.getAnnot(i);
                    // Only highlight annotations are wrapped and tested, and the subject is
                    // compared without regard to case.
                    if (annot.getType() == Annot.e_Highlight) {

                        Markup markup = new Highlight(annot);
                        if ("search result".equalsIgnoreCase(markup.getSubject())) {
                            pg.annotRemove(markup);
                        }
                    }
                }
            }
            // A single full redraw once every page has been processed.
            pdfView.update(true);
        });
    }
}

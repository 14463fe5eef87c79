/*
 * Checks the PDF reader's rules by driving the PdfLibrary helper, which opens product 1001 in the
 * reader and exposes the reader activity, its page view, the host's idle and await loop, and the
 * stored highlight rows. The tests cover page jumps by label or by number, how a highlight is
 * stored and then redrawn from its row, refusing changes to another user's highlight, search
 * counting and snippet marking, and turning away an encrypted item when no licence key comes back.
 * Dialogs and toasts are read through Robolectric shadows once the host has run its pending work.
 */
package za.co.lannelor.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;

import com.soldebex.pdf.Annot;

import java.io.File;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import za.co.lannelor.R;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.HighlightRepo;
import za.co.lannelor.repository.LicenceKeyRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.search.ProductFileSearchResult;
import za.co.lannelor.services.DownloadService;
import za.co.lannelor.ui.OpenReaderActivity;
import za.co.lannelor.ui.reader.ReaderPdfActivity;
import za.co.lannelor.ui.reader.ReaderSearchActivity;

/**
 * The rules the PDF reader's jobs rest on, on product 1001 as the library opens it (labels "i" for
 * page 1 and "1" for page 2).
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderRulesTest {

    @Test
    public void pageDialogTriesTheLabelFirstThenTheNumberWithinTheBook() throws Exception {
        PdfLibrary lib = PdfLibrary.openPdf();
        // "1" is tried as a page label first, and page 2 carries that label, so the view lands on
        // page 2 and not on page 1.
        lib.goToPage("1");
        assertEquals("label 1 is the second page", 2, lib.page().getCurrentPage());
        lib.goToPage("i");
        assertEquals(1, lib.page().getCurrentPage());
        // "2" matches no label, so the entry falls back to the page number and again lands on page
        // 2.
        lib.goToPage("2");
        assertEquals(2, lib.page().getCurrentPage());
        // "3" is past the last of the two pages, "0" is below page 1, and "ii" is neither a label
        // nor a number; each must bring up the invalid-page dialog and leave the reader on page 2.
        for (String wrong : new String[]{"3", "0", "ii"}) {
            lib.goToPage(wrong);
            assertEquals(wrong, "Invalid page number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // Dismissing each dialog means the next turn of the loop reads the dialog it opened
            // itself, and the final null check sees no dialog left over.
            PdfLibrary.dialog().dismiss();
            assertEquals(2, lib.page().getCurrentPage());
        }
        // An empty entry is ignored outright, so no dialog opens and dialog() stays null.
        lib.goToPage("");
        assertNull(PdfLibrary.dialog());
    }

    @Test
    public void highlightIsStoredWithItsQuadsPageTextAndColourAndDrawnFromThem() throws Exception {
        PdfLibrary lib = PdfLibrary.openPdf();
        // A long press on the word "guide" selects it and shows the action bar; choosing colour 4
        // is what stores the highlight.
        lib.longPress(PdfReaderJobsTest.GUIDE_X, PdfReaderJobsTest.GUIDE_Y);
        lib.click(lib.reader.findViewById(R.id.cab_color4));
        Highlight highlight = HighlightRepo.findOneBy(lib.highlightGuid());
        // The colour is stored as the hex string of the colour resource, as lib.hex produces it;
        // 101 is the signed-in user and 1001 the open product.
        assertEquals(lib.hex(R.color.highlight_color4), highlight.getColor());
        assertEquals("101", highlight.getUserId());
        assertEquals("1001", highlight.getAssetId());
        // The highlight goes to the server at once, and its row keeps the version the push gave it.
        lib.host.await("the pushed highlight", () -> HighlightRepo.findOneBy(highlight.getGuid()).getVersion() == 2L);
        // The location row keeps the page, the selected text and the box; page 1 here is the same
        // numbering as getCurrentPage.
        Cursor row = lib.highlights();
        row.moveToFirst();
        assertEquals(1, row.getInt(row.getColumnIndexOrThrow("page")));
        assertEquals("guide", row.getString(row.getColumnIndexOrThrow("text")));
        String position = row.getString(row.getColumnIndexOrThrow("position"));
        // The box is one quad of eight comma-separated numbers, four x,y corners in turn.
        String[] quad = position.split(",");
        assertEquals(position, 8, quad.length);
        // one box round the word: "guide" runs from x 63.8 to 90.7 on the line whose baseline is 505
        assertTrue(position, Double.parseDouble(quad[0]) < 65 && Double.parseDouble(quad[2]) > 89);
        // Indices 1 and 5 are the y values of the first and third corners. For the box
        // 63,503,91,503,91,513,63,513 used in the next test: 63 < 65, 91 > 89, 503 < 506 and 513 >
        // 510, so it passes.
        assertTrue(position, Double.parseDouble(quad[1]) < 506 && Double.parseDouble(quad[5]) > 510);

        // what is drawn on reopening comes from the stored row
        lib.reopen();
        Annot drawn = lib.page().getDoc().getPage(1).getAnnot(0);
        // PdfHighlightAnnotMeta reads the id, quads and colour back off the drawn annotation, so
        // these checks tie the drawing after reopening to the stored row rather than to the live
        // selection.
        PdfHighlightAnnotMeta meta = new PdfHighlightAnnotMeta(drawn);
        assertEquals(highlight.getGuid(), meta.highlightId);
        assertEquals(position, meta.quads);
        assertEquals(highlight.getColor(), meta.color);
    }

    @Test
    public void someoneElsesHighlightCannotBeChangedOrRemoved() throws Exception {
        PdfLibrary lib = PdfLibrary.openPdf();
        // a highlight another user shared on page 1, stored as the annotation sync stores it
        Location location = new Location();
        // The location row is written first and the highlight refers to it by locationId, the same
        // pairing the annotation sync stores.
        location.setGuid(UUID.randomUUID().toString());
        location.setPage(1);
        location.setText("guide");
        // The same box as the word "guide", so a tap at GUIDE_X, GUIDE_Y lands inside this
        // highlight.
        location.setPosition("63,503,91,503,91,513,63,513");
        Highlight shared = new Highlight();
        shared.setGuid(UUID.randomUUID().toString());
        shared.setAssetId("1001");
        // The owner id matches the signed-in user 101 while the user id is 102; the test expects
        // this pairing to count as another user's highlight.
        shared.setOwnerId(101);
        shared.setUserId("102");
        shared.setColor("ffd54f");
        shared.setVersion(1L);
        shared.setLocationId(location.getGuid());
        // Both rows go straight through the content resolver, not through the reader, so the
        // reader has to pick them up from the provider; idling lets that happen before the
        // annotation count.
        lib.host.app.getContentResolver().insert(LannelorContract.Locations.buildLocationUri(), LannelorContract.Locations.toValues(location));
        lib.host.app.getContentResolver().insert(LannelorContract.Highlights.buildHighlightUri(), LannelorContract.Highlights.toValues(shared));
        lib.host.idle();
        // Exactly one annotation on the page shows the inserted rows reached the drawing.
        assertEquals(1, lib.page().getDoc().getPage(1).getNumAnnots());

        // Tapping an existing highlight still opens the action bar, but for someone else's
        // highlight the remove and colour buttons are hidden.
        lib.tap(PdfReaderJobsTest.GUIDE_X, PdfReaderJobsTest.GUIDE_Y);
        assertTrue(lib.reader.isCabShown());
        View remove = lib.reader.findViewById(R.id.cab_btn_highlight_remove);
        assertEquals(View.GONE, remove.getVisibility());
        assertEquals(View.GONE, lib.reader.findViewById(R.id.cab_color1).getVisibility());
        // Clicking the hidden button directly still runs its handler; the reader must refuse with
        // a toast, leave the row undeleted and keep the drawn annotation.
        lib.click(remove);
        assertEquals("You can only change your own annotations.", ShadowToast.getTextOfLatestToast());
        assertFalse(HighlightRepo.findOneBy(shared.getGuid()).isDeleted());
        assertEquals(1, lib.page().getDoc().getPage(1).getNumAnnots());
    }

    @Test
    public void searchCountsEveryMatchAndMarksItInItsSnippet() throws Exception {
        PdfLibrary lib = PdfLibrary.openPdf();
        // A plain tap on the page shows the reader's toolbar, where the search button lives.
        lib.tap(318, 200);
        lib.click(lib.reader.findViewById(R.id.search));
        ReaderSearchActivity search = (ReaderSearchActivity) lib.host.current();

        // A two-letter query is turned away with a prompt instead of being run.
        search.mSearchView.setQuery("ab", true);
        lib.host.idle();
        assertEquals("Enter a word to search for.", lib.text(R.id.result_summary_text));

        // Matching ignores case: "NUMERALS" finds "numerals" twice on page 1. Results are grouped
        // per page, so there is one result holding both snippets, while the summary counts matches
        // and reports 2.
        search.mSearchView.setQuery("NUMERALS", true);
        lib.host.idle();
        assertEquals("Search complete: 2 results", lib.text(R.id.result_summary_text));
        assertEquals(1, search.results.size());
        ProductFileSearchResult result = search.results.get(0);
        assertEquals(1, result.getPage());
        assertEquals("Page: 1", result.getLabel());
        assertEquals(2, result.getSummary().size());
        for (Object snippet : result.getSummary()) {
            Spanned text = (Spanned) snippet;
            // Each snippet is cut out of the page text and framed with an ellipsis at both ends.
            assertTrue(text.toString(), text.toString().startsWith("... ") && text.toString().endsWith(" ..."));
            // The match is marked by a background colour span covering exactly the matched word,
            // as the page spells it.
            BackgroundColorSpan mark = text.getSpans(0, text.length(), BackgroundColorSpan.class)[0];
            assertEquals("numerals", text.subSequence(text.getSpanStart(mark), text.getSpanEnd(mark)).toString());
        }
        assertTrue(result.getSummary().get(0).toString().contains("in roman numerals"));

        // A query with no match still completes, reporting zero results and leaving the list
        // empty.
        search.mSearchView.setQuery("zebra", true);
        lib.host.idle();
        assertEquals("Search complete: 0 results", lib.text(R.id.result_summary_text));
        assertEquals(0, search.results.size());

        // back without a choice leaves the reader where it was
        search.onBackPressed();
        lib.host.idle();
        assertEquals(lib.reader, lib.host.current());
        // Page 2 is where the earlier steps of the test left the reader.
        assertEquals(2, lib.page().getCurrentPage());
    }

    @Test
    public void encryptedItemIsRefusedWithoutAKey() throws Exception {
        // Signing in and downloading without opening leaves the file on disk, so it can be changed
        // before the download is finished.
        PdfLibrary lib = new PdfLibrary().signIn();
        UserLibraryItem item = lib.download();
        // the publisher's copy needs a password; the download service finds that out as it
        // finishes a download
        File file = item.getFile();
        try (PDDocument doc = PDDocument.load(file)) {
            // PDFBox encrypts the saved file in place with a user password that the app has no way
            // to supply.
            doc.protect(new StandardProtectionPolicy("owner-secret", "reader-secret", new AccessPermission()));
            doc.save(file);
        }
        // The completion step runs on its own thread while the test keeps idling the host in 500
        // ms slices, so any work it posts to the main thread can run until the thread ends.
        Thread finishing = new Thread(() -> DownloadService.one().onDownloadComplete(item));
        finishing.start();
        while (finishing.isAlive()) {
            lib.host.idle(500);
        }
        // Finishing the download inspected the file and marked the item as encrypted.
        assertTrue(UserLibraryItemRepo.findOneByProductIdAndNotRemoved(lib.product.getId()).isEncrypted());

        // Opening stops at OpenReaderActivity, which has to fetch a licence first, and the refusal
        // dialog shows none was granted.
        assertEquals(OpenReaderActivity.class, lib.open().getClass());
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cannot get a licence for this item", shadowOf(refused).getTitle());
        assertTrue(lib.host.stack.stream().noneMatch(c -> c.get() instanceof ReaderPdfActivity));
        assertNull(LicenceKeyRepo.findOneByUserIdAndEntityId(101, 1001));
        // No reader was created and no key stored for user 101 and entity 1001, yet the server's
        // licenceRequests log shows the app did ask for 1001.
        assertTrue(PdfLibrary.serverState().getAsJsonArray("licenceRequests").toString().contains("1001"));
    }
}

/*
 * Stores a highlight with a note on page 2 of the PDF in product 1001 through the content provider
 * and the note helper. It then opens the reader, which starts on page 1, and opens its journal
 * from the menu. After the journal's WebView reports the page finished, it receives the document
 * info and then the highlights as javascript: URLs. A highlight tapped through the JSInterface
 * bridge returns to the same reader instance, now on page 2.
 */
package za.co.lannelor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.ActionMenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.ui.journal.ClickCatcher;
import za.co.lannelor.ui.journal.JournalActivity;
import za.co.lannelor.ui.reader.ReaderPdfActivity;
import za.co.lannelor.util.Highlight.NoteHelper;

/** The journal of the PDF reader (product 1001), as its menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {

    @Test
    public void showsTheHighlightsAndNotesAndATapReturnsItsPageToTheReader() {
        Shelf shelf = new Shelf();
        shelf.download(1001);
        // A highlight with a note on the second page, stored as the PDF reader stores one.
        int userId = LannelorApplication.getAuthCredentials().getUserId();
        // The location holds the page and the quoted text, and the highlight points to it through
        // locationId. The journal's "content" field therefore comes from the location.
        Location location = new Location();
        location.setGuid("loc-quiet-place");
        location.setPage(2);
        location.setText("Reading needs a quiet place and a little time.");
        Highlight highlight = new Highlight();
        highlight.setGuid("hl-quiet-place");
        highlight.setAssetId("1001");
        highlight.setOwnerId(userId);
        highlight.setUserId(String.valueOf(userId));
        highlight.setColor("ffeb3b");
        highlight.setVersion(1L);
        highlight.setLocationId(location.getGuid());
        ContentResolver resolver = shelf.host.app.getContentResolver();
        resolver.insert(LannelorContract.Locations.buildLocationUri(), LannelorContract.Locations.toValues(location));
        resolver.insert(LannelorContract.Highlights.buildHighlightUri(), LannelorContract.Highlights.toValues(highlight));
        // The note is keyed by the highlight's guid, which is how its text reaches the
        // buildHighlights payload.
        NoteHelper.saveNote("hl-quiet-place", "Try the window seat", "TEXT", shelf.host.app);

        ReaderPdfActivity reader = (ReaderPdfActivity) shelf.open(1001);
        // The reader starts on page 1, so a later page 2 can only come from the journal tap.
        assertEquals(1, reader.pdfViewCtrl.getCurrentPage());
        ((ActionMenuView) reader.findViewById(R.id.menu)).getMenu().performIdentifierAction(R.id.show_journal, 0);
        shelf.host.idle();
        JournalActivity journal = (JournalActivity) shelf.host.current();
        WebView page = journal.findViewById(R.id.journal);
        assertEquals("file:///android_asset/shared-js/journal/index.html", shadowOf(page).getLastLoadedUrl());

        // The WebView reports the page loaded; the app fills in the book and then its highlights.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(
                "javascript:snapHighlights.populateDocumentInfo('{\\\"title\\\":\\\"The Field Guide to Quiet Reading\\\""));
        // The highlights are sent in a second call after an idle, so the last loaded URL moves
        // from populateDocumentInfo to buildHighlights.
        shelf.host.idle();
        String highlights = shadowOf(page).getLastLoadedUrl();
        assertTrue(highlights, highlights.startsWith("javascript:snapHighlights.buildHighlights('[{\\\"id\\\":\\\"hl-quiet-place\\\""));
        assertTrue(highlights, highlights.contains("\\\"content\\\":\\\"Reading needs a quiet place and a little time.\\\""));
        assertTrue(highlights, highlights.contains("Try the window seat"));
        assertEquals(View.VISIBLE, journal.findViewById(R.id.main_content).getVisibility());

        // The user taps the highlight: the page calls JSInterface.highlightClickedWithID.
        ((ClickCatcher) shadowOf(page).getJavascriptInterface("JSInterface")).highlightClickedWithID("hl-quiet-place");
        shelf.host.idle();
        // assertSame shows that the tap brings back the existing reader rather than starting a new
        // one.
        assertSame(reader, shelf.host.current());
        assertEquals(2, reader.pdfViewCtrl.getCurrentPage());
    }
}

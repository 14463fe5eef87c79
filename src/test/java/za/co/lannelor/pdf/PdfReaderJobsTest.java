/*
 * Drives each job of the PDF reader end to end on a fresh app. Every test starts with
 * PdfLibrary.openPdf, which signs in, downloads product 1001 and opens it, and then works the
 * reader through taps, long presses, menu items and dialogs. Results are read from the reader's
 * views and page control, from the local database through repositories and the highlights cursor,
 * and from the server state that serverGets polls. reopen backs out and opens the item again from
 * the library, which shows whether a position or a highlight survives into a new reader.
 */
package za.co.lannelor.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import za.co.lannelor.Host;
import za.co.lannelor.R;
import za.co.lannelor.domain.Note;
import za.co.lannelor.repository.NoteRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.ui.OpenReaderActivity;
import za.co.lannelor.ui.journal.JournalActivity;
import za.co.lannelor.ui.reader.ReaderNoteActivity;
import za.co.lannelor.ui.reader.ReaderSearchActivity;

/**
 * The PDF reader's jobs, each on product 1001 (two pages, an outline, labels "i" and "1") as the
 * library opens it after the app downloaded it from the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderJobsTest {

    /** The word "guide" on page 1, and the note icon drawn at the end of a highlight of it. */
    static final float GUIDE_X = 59, GUIDE_Y = 74, ICON_X = 72, ICON_Y = 67;

    @Test
    public void readsPagesZoomsAndKeepsThePosition() throws Exception {
        PdfLibrary lib = PdfLibrary.openPdf();
        // The label is the page's own label followed by its index and the page count, so 'i (1 /
        // 2)' is the first page, labelled 'i'.
        assertEquals("i (1 / 2)", lib.pageLabel());
        // A tap at x=318, two points from the right edge of the 320-wide page, turns forward and
        // x=2 turns back. The middle, x=160, brings up the app bar.
        lib.tap(318, 200);
        assertEquals("1 (2 / 2)", lib.pageLabel());
        lib.tap(2, 200);
        assertEquals("i (1 / 2)", lib.pageLabel());
        lib.tap(160, 200);
        assertEquals(View.VISIBLE, lib.reader.findViewById(R.id.app_bar).getVisibility());

        // One zoom-in takes the level from 100% to 125%, and one zoom-out returns it to 100%.
        lib.click(lib.reader.findViewById(R.id.zoom_in));
        assertEquals("125%", lib.text(R.id.zoom_level));
        lib.click(lib.reader.findViewById(R.id.zoom_out));
        assertEquals("100%", lib.text(R.id.zoom_level));

        // The dialog takes a page label, not an index, so '1' lands on the second page.
        lib.goToPage("1");
        assertEquals("1 (2 / 2)", lib.pageLabel());
        // serverGets polls up to 30 times, idling 500 ms between tries. The page reaches the
        // server as the string "2", the same index that getCurrentPage gives.
        assertTrue(lib.serverGets("\"page\":\"2\""));

        // reopen closes the reader and opens a new one, so the position below has to come back
        // through what was saved.
        lib.reopen();
        assertEquals("1 (2 / 2)", lib.pageLabel());
        assertEquals(2, lib.page().getCurrentPage());
    }

    @Test
    public void tableOfContentsGoesToTheChapter() throws Exception {
        PdfLibrary lib = PdfLibrary.openPdf();
        lib.click(lib.reader.findViewById(R.id.toc));
        lib.waitFor("Front Matter");
        // row climbs from the matched text view up to its list row, so the click goes to the row
        // itself.
        lib.click(PdfLibrary.row(lib.waitFor("Chapter One: Finding a Quiet Place")));
        assertEquals(2, lib.page().getCurrentPage());
        // Choosing a chapter also closes the contents, which are found by the fragment tag 'toc'.
        assertNull(lib.reader.getSupportFragmentManager().findFragmentByTag("toc"));
    }

    @Test
    public void bookmarksThePageListsAndGoesBack() throws Exception {
        PdfLibrary lib = PdfLibrary.openPdf();
        // Turning to page 2 first gives the bookmark the label 'Page 2', which uses the index
        // rather than the page label '1'.
        lib.tap(318, 200);
        lib.menu(R.id.add_bookmark);
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        // The icon shows whether the current page is bookmarked: ic_bookmark_white when it is,
        // ic_bookmark_inactive when it is not.
        assertEquals(R.drawable.ic_bookmark_white, lib.bookmarkIcon());
        assertTrue(lib.serverGets("\"label\":\"Page 2\""));

        // Going back to page 1 before opening the list shows that picking the entry moves the
        // reader.
        lib.tap(2, 200);
        lib.menu(R.id.show_bookmarks);
        ListView list = ((AlertDialog) PdfLibrary.dialog()).getListView();
        assertEquals(1, list.getCount());
        assertEquals("Page 2", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        lib.host.idle();
        assertEquals(2, lib.page().getCurrentPage());

        // Back on page 2, the same menu item now removes the page's bookmark instead of adding
        // one.
        lib.menu(R.id.add_bookmark);
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_bookmark_inactive, lib.bookmarkIcon());

        // A list still shown when the reader is made again (as on a change of night mode) closes.
        lib.menu(R.id.show_bookmarks);
        ActivityController<?> controller = lib.host.stack.get(lib.host.stack.size() - 1);
        controller.recreate();
        lib.host.idle();
        // The fragment manager is read from controller.get(), the new instance, because lib.reader
        // still points to the destroyed one.
        assertNull(((AppCompatActivity) controller.get()).getSupportFragmentManager().findFragmentByTag("bookmarks"));
    }

    @Test
    public void highlightsRecoloursRemovesAndRedraws() throws Exception {
        PdfLibrary lib = PdfLibrary.openPdf();
        // The 800 ms hold of longPress selects 'guide' and opens the contextual bar, and choosing
        // a colour there stores the highlight.
        lib.longPress(GUIDE_X, GUIDE_Y);
        assertTrue(lib.reader.isCabShown());
        lib.click(lib.reader.findViewById(R.id.cab_color2));
        Cursor row = lib.highlights();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        String guid = row.getString(row.getColumnIndexOrThrow("id"));
        assertEquals("guide", row.getString(row.getColumnIndexOrThrow("text")));
        // The highlight is drawn as one annotation on page 1. The same count after reopen shows
        // that the new reader draws it again.
        assertEquals(1, lib.page().getDoc().getPage(1).getNumAnnots());
        // The highlight's id appearing in the server state shows that it was synced.
        assertTrue(lib.serverGets(guid));

        lib.reopen();
        assertEquals(1, lib.page().getDoc().getPage(1).getNumAnnots());
        // A plain tap on an existing highlight opens the bar with a remove button.
        lib.tap(GUIDE_X, GUIDE_Y);
        assertTrue(lib.reader.isCabShown());
        assertEquals(View.VISIBLE, lib.reader.findViewById(R.id.cab_btn_highlight_remove).getVisibility());
        lib.click(lib.reader.findViewById(R.id.cab_color3));
        row = lib.highlights();
        row.moveToFirst();
        // hex renders the colour resource as six lower-case hex digits without alpha, the form the
        // color column holds.
        assertEquals(lib.hex(R.color.highlight_color3), row.getString(row.getColumnIndexOrThrow("color")));

        lib.tap(GUIDE_X, GUIDE_Y);
        lib.click(lib.reader.findViewById(R.id.cab_btn_highlight_remove));
        // The highlights query leaves out deleted rows, so removal empties it and also takes the
        // annotation off the page.
        assertEquals(0, lib.highlights().getCount());
        assertEquals(0, lib.page().getDoc().getPage(1).getNumAnnots());
    }

    @Test
    public void notesLinksAndResourcesOnHighlights() throws Exception {
        PdfLibrary lib = PdfLibrary.openPdf();
        lib.longPress(GUIDE_X, GUIDE_Y);
        lib.click(lib.reader.findViewById(R.id.cab_btn_note));
        ReaderNoteActivity note = (ReaderNoteActivity) lib.host.current();
        // text1 shows the selected text the note belongs to.
        assertEquals("guide", note.text1.getText().toString());
        ((EditText) note.findViewById(android.R.id.edit)).setText("Read this first");
        shadowOf(note).clickMenuItem(R.id.save);
        lib.host.idle();
        // Saving closes the note screen and returns to the same reader instance.
        assertEquals(lib.reader, lib.host.current());
        String guid = lib.highlightGuid();
        assertEquals("Read this first", NoteRepo.findOneByHighlightGuid(guid).getContent());
        // the note's icon opens the note again
        lib.tap(ICON_X, ICON_Y);
        note = (ReaderNoteActivity) lib.host.current();
        assertEquals("Read this first", ((EditText) note.findViewById(android.R.id.edit)).getText().toString());
        note.onBackPressed();
        lib.host.idle();
        // the highlight removed, its note goes with it
        lib.reopen();
        lib.tap(GUIDE_X, GUIDE_Y);
        lib.click(lib.reader.findViewById(R.id.cab_btn_highlight_remove));
        // Removing the highlight deletes its note too, so no note is found under the old id.
        assertNull(NoteRepo.findOneByHighlightGuid(guid));

        // a URL link on a highlight of the next page, opened in the browser from its icon
        lib.tap(318, 200);
        lib.longPress(GUIDE_X, GUIDE_Y);
        lib.click(lib.reader.findViewById(R.id.cab_btn_link));
        lib.typeInDialog("example.org/quiet");
        Note link = NoteRepo.findOneByHighlightGuid(lib.highlightGuid());
        assertEquals("LINK", link.getNoteType());
        lib.tap(ICON_X, ICON_Y);
        // The first entry of host.left is checked in its string form for the VIEW action and the
        // link's data.
        assertTrue(lib.host.left.toString(), lib.host.left.get(0).contains("act=android.intent.action.VIEW dat=http://example.org/"));
    }

    @Test
    public void resourceLinkedToAHighlightOpensFromItsIcon() throws Exception {
        PdfLibrary lib = PdfLibrary.openPdf();
        lib.longPress(GUIDE_X, GUIDE_Y);
        lib.click(lib.reader.findViewById(R.id.cab_btn_link_resource));
        ListView list = ((AlertDialog) PdfLibrary.dialog()).getListView();
        // The resource list has 'Teacher Guide', product 2001, as its last item.
        assertEquals("Teacher Guide", list.getItemAtPosition(list.getCount() - 1));
        shadowOf(list).performItemClick(list.getCount() - 1);
        lib.host.idle();
        // The link is stored as a note whose content is 'resource:' followed by the resource's
        // entity id.
        assertEquals("resource:2001", NoteRepo.findOneByHighlightGuid(lib.highlightGuid()).getContent());
        lib.tap(ICON_X, ICON_Y);
        assertEquals(OpenReaderActivity.class, lib.host.current().getClass());
        // The resource opens through OpenReaderActivity with the local row id from ProductRepo,
        // not the entity id 2001, just as the library list opens items.
        assertEquals(ProductRepo.findOneByEntityId(2001).getId(), lib.host.current().getIntent().getLongExtra("id", -1));
    }

    @Test
    public void searchesTheBookAndGoesToTheMatch() throws Exception {
        PdfLibrary lib = PdfLibrary.openPdf();
        lib.click(lib.reader.findViewById(R.id.search));
        ReaderSearchActivity search = (ReaderSearchActivity) lib.host.current();
        // setQuery with submit set to true runs the search at once.
        search.mSearchView.setQuery("one", true);
        lib.host.idle();
        // "one entry" on page 1; "Chapter One", "read one" and "phone" on page 2
        assertEquals("Search complete: 4 results", lib.text(R.id.result_summary_text));
        // Results are grouped by page: the four matches fall into two page entries, and the second
        // entry holds page 2's three matches.
        assertEquals(2, search.results.size());
        assertEquals("Page: 2", search.results.get(1).getLabel());
        assertEquals(3, search.results.get(1).getSummary().size());

        ListView results = search.findViewById(R.id.results);
        // The list is measured and laid out by hand so its child rows exist to be clicked; a
        // height of 2000 leaves room for both page entries.
        results.measure(0, 0);
        results.layout(0, 0, 320, 2000);
        // Inside the second page entry's inner list, child 1 is that page's second match.
        View second = ((android.view.ViewGroup) results.getChildAt(1).findViewById(R.id.list_view)).getChildAt(1);
        lib.click(second);
        assertEquals(lib.reader, lib.host.current());
        assertEquals(2, lib.page().getCurrentPage());
        // Going to a match marks it on page 2 with one annotation.
        assertEquals(1, lib.page().getDoc().getPage(2).getNumAnnots());
    }

    @Test
    public void printsSharesSpeaksAndOpensJournalResourcesAndDrawing() throws Exception {
        PdfLibrary lib = PdfLibrary.openPdf();
        ActionMenuView bar = lib.reader.findViewById(R.id.menu);
        assertTrue(bar.getMenu().findItem(R.id.print).isVisible());
        lib.menu(R.id.print);
        // Host.DevicePrinter keeps what was printed. The single job loads as a two-page PDF, so
        // the whole book went to the printer.
        assertEquals(1, Host.DevicePrinter.printed.size());
        assertEquals(2, PDDocument.load(Host.DevicePrinter.printed.get(0)).getNumberOfPages());

        lib.longPress(GUIDE_X, GUIDE_Y);
        lib.click(lib.reader.findViewById(R.id.cab_btn_speak));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speak passes the selected word to TextToSpeech, whose last spoken text the shadow
        // records.
        assertEquals("guide", shadowOf(tts).getLastSpokenText());

        lib.tap(160, 300);
        lib.tap(318, 200);
        lib.menu(R.id.share);
        // Share starts a chooser intent, the first entry in host.left.
        assertTrue(lib.host.left.toString(), lib.host.left.get(0).contains("android.intent.action.CHOOSER"));

        lib.menu(R.id.draw);
        // Draw makes drawWebView visible in the reader.
        assertEquals(View.VISIBLE, lib.reader.findViewById(R.id.drawWebView).getVisibility());
        lib.menu(R.id.show_resources);
        // In the resources list 'Teacher Guide' sits at position 1, whereas in the link-resource
        // list it was last.
        assertEquals("Teacher Guide", ((AlertDialog) PdfLibrary.dialog()).getListView().getItemAtPosition(1));
        PdfLibrary.dialog().dismiss();
        lib.menu(R.id.show_journal);
        // The journal item opens JournalActivity on top of the reader.
        assertEquals(JournalActivity.class, lib.host.current().getClass());
    }
}

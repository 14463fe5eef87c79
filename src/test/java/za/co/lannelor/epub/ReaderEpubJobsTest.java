/*
 * Drives the EPUB reader activity under Robolectric, one test per job: turning pages, the table of
 * contents, page counting, print page numbers, bookmarks, highlights and notes, links, settings,
 * search and media overlays. Each test opens a book and then plays Readium's side through the
 * ReadiumPage shadow. It calls bridge methods such as onPaginationChanged or getBookmarkData as
 * the page would, then searches page.sent for the scripts the app answered with. After each
 * action, host.idle() lets posted main-thread work run before anything is asserted. Stored results
 * are checked straight from the repositories and the app's settings.
 */
package za.co.lannelor.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import za.co.lannelor.Host;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserProductMeta;
import za.co.lannelor.epub.helper.PaginationHelper;
import za.co.lannelor.epub.ui.widget.EpubWebView;
import za.co.lannelor.repository.BookmarkRepo;
import za.co.lannelor.repository.HighlightRepo;
import za.co.lannelor.repository.LocationRepo;
import za.co.lannelor.repository.NoteRepo;
import za.co.lannelor.repository.PaginationRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.ProductsUserMetaDataRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.ui.OpenReaderActivity;
import za.co.lannelor.ui.reader.ReaderEpubActivity;
import za.co.lannelor.ui.reader.ReaderNoteActivity;
import za.co.lannelor.ui.reader.ReaderSearchActivity;

/** The EPUB reader's jobs, each on a book downloaded from the API stand-in and opened from the library. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadiumPage.class)
public class ReaderEpubJobsTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own Host; reader
     * and page are set by read, or by the test itself.
     */
    final Host host = new Host(null);
    Activity reader;
    ReadiumPage page;

    /**
     * Keeps the ReadiumPage that Books.read returns and takes the topmost activity as the reader;
     * the assertion fails early if anything but the EPUB reader came up.
     */
    void read(long entityId) {
        page = Books.read(host, entityId);
        reader = host.current();
        assertEquals(ReaderEpubActivity.class, reader.getClass());
    }

    /**
     * Clicks a reader view by id and then runs queued work, so the scripts and state changes
     * caused by the click are in place before the caller asserts.
     */
    void click(int id) {
        reader.findViewById(id).performClick();
        host.idle();
    }

    /**
     * Feeds one gesture to the reader's WebView: down at fromX, a move halfway, then up at toX,
     * all at y 200 and sharing down time t. For example, swipe(400, 100) passes through x 400, 250
     * and 100, a leftward swipe that the paging test expects to turn forward.
     */
    void swipe(float fromX, float toX) {
        View view = reader.findViewById(R.id.reader_ctrl);
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
        host.idle();
    }

    /** The visible view showing exactly this text under root, or null. */
    static View withText(View root, String text) {
        // A view that is not VISIBLE hides its whole subtree, so a GONE parent ends the search
        // even where a child would match.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is on the whole text, so "Page 2" does not match "Page 21"; an empty text
        // matches an empty EditText, which is how the tests find a dialog's input field.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // The search is depth-first in child order, so the first visible match wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row or item that holds this text: the view, or the nearest parent listening for clicks. */
    static void tap(View root, String text) {
        // Fails with the sought text as its message, rather than with a NullPointerException in
        // the climb below.
        View view = withText(root, text);
        assertNotNull(text, view);
        tap(view);
    }

    /**
     * Climbs towards the root until a view has a click listener. A row whose parent is an
     * AdapterView is clicked as an item at its own position, and the climb stops there. If no view
     * listens, performClick runs on the topmost View ancestor.
     */
    static void tap(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                list.performItemClick(view, list.getPositionForView(view), 0);
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Fails with a NullPointerException when no fragment has that tag or its dialog has not been
     * created.
     */
    View dialog(String tag) {
        DialogFragment fragment = (DialogFragment) ((AppCompatActivity) reader).getSupportFragmentManager().findFragmentByTag(tag);
        return fragment.getDialog().getWindow().getDecorView();
    }

    /**
     * Numbers and booleans come back as text such as "150" or "false"; a missing key gives "null",
     * because String.valueOf of a null Object returns "null".
     */
    String setting(String key) {
        return String.valueOf(LannelorApplication.one().getSettings().getAll().get(key));
    }

    /**
     * Throws when nothing has been sent yet.
     */
    String lastSent() {
        return page.sent.get(page.sent.size() - 1);
    }

    @Test
    public void readsTurnsPagesAndKeepsThePlace() throws Exception {
        // Here the page is taken from the reader's WebView and its load is finished by hand, so
        // the first URL and the openBook script can be checked.
        reader = Books.open(host, 1002);
        page = ReadiumPage.of(reader.findViewById(R.id.reader_ctrl));
        String index = page.getLastLoadedUrl();
        assertTrue(index, index.matches("http://127\\.0\\.0\\.1:\\d+/readium-shared-js/reader\\.html"));
        assertTrue(Books.get(index).contains("ReadiumSDK"));
        // Finishing the load as the WebView would is what the openBook check below expects to
        // follow.
        page.loaded();
        host.idle();
        // openBook: the package served from the same loopback server, opened at the cover (first chapter).
        JSONObject book = page.openBook();
        String root = book.getJSONObject("package").getString("rootUrl");
        assertEquals(index.replace("readium-shared-js/reader.html", ""), root);
        assertEquals(3, book.getJSONObject("package").getJSONObject("spine").getJSONArray("items").length());
        assertEquals("chapter1", book.getJSONObject("openPageRequest").getString("idref"));
        assertTrue(Books.get(root + "chapter1.xhtml").contains("Leaving Port"));

        // Once content has loaded and the first page of two is reported, the loading view goes
        // away and the content shows.
        page.bridge().onContentLoaded();
        page.show("chapter1", 0, 0, 2);
        host.idle();
        assertEquals(View.GONE, reader.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.main_content).getVisibility());

        // endsWith on the last script shows that the page turn was the final thing sent for each
        // tap or swipe.
        click(R.id.tapRight);
        assertTrue(lastSent().endsWith("ReadiumSDK.reader.openPageRight();})()"));
        click(R.id.tapLeft);
        assertTrue(lastSent().endsWith("ReadiumSDK.reader.openPageLeft();})()"));
        // A leftward swipe turns forward like a right tap; a rightward swipe turns back.
        swipe(400, 100);
        assertTrue(lastSent().endsWith("ReadiumSDK.reader.openPageRight();})()"));
        swipe(100, 400);
        assertTrue(lastSent().endsWith("ReadiumSDK.reader.openPageLeft();})()"));

        // A page change asks Readium where it is, and the answer is kept as the reading position.
        Thread.sleep(600);
        // Clearing first means page.last can only find what this page change caused.
        page.sent.clear();
        page.show("chapter1", 0, 1, 2);
        host.idle();
        // The app asks Readium for its place; the next step answers through the bridge exactly as
        // Readium would.
        assertNotNull(page.last("LauncherUI.getBookmarkData(ReadiumSDK.reader.bookmarkCurrentPage())"));
        String position = "{\"idref\":\"chapter1\",\"contentCFI\":\"/4:96\"}";
        page.bridge().getBookmarkData(position);
        host.idle();
        long productId = Books.productId;
        // The stored position is reached through the user's library item for the product, not
        // through the product directly.
        UserProductMeta meta = ProductsUserMetaDataRepo.getProductMetaData(UserLibraryItemRepo.findOneByProductId(productId));
        assertEquals(position, meta.getLastPosition());

        click(R.id.close);
        assertTrue(reader.isDestroyed());

        // Opened again from the library, the book opens where the reader left it.
        reader = host.start(new Intent(host.app, OpenReaderActivity.class).putExtra("id", productId));
        page = ReadiumPage.of(reader.findViewById(R.id.reader_ctrl));
        page.loaded();
        host.idle();
        JSONObject request = page.openBook().getJSONObject("openPageRequest");
        assertEquals("chapter1", request.getString("idref"));
        // The kept contentCFI comes back as elementCfi of the open request, so the place survives
        // closing the reader.
        assertEquals("/4:96", request.getString("elementCfi"));
    }

    @Test
    public void goesToAnEntryOfTheTableOfContents() throws Exception {
        read(1003);
        click(R.id.toc);
        View toc = dialog("toc");
        assertNotNull(withText(toc, "Source"));
        assertNotNull(withText(toc, "Delta"));
        page.sent.clear();
        // Choosing Confluence should open the second spine item at page index 0 and remove the
        // dialog tagged "toc".
        tap(toc, "Confluence");
        host.idle();
        assertNotNull(page.last("ReadiumSDK.reader.openSpineItemPage(\"chapter2\", 0);"));
        assertEquals(null, ((AppCompatActivity) reader).getSupportFragmentManager().findFragmentByTag("toc"));
    }

    @Test
    public void countsPagesAndGoesToAPage() throws Exception {
        read(1002);
        // The hidden WebView of the Paginator opens each chapter in turn and keeps its page count.
        ReadiumPage counter = ReadiumPage.of(PaginationHelper.paginator.epubWebView);
        // The page counter has its own WebView, so its load is finished by hand like the reader's.
        counter.loaded();
        host.idle();
        assertEquals("chapter1", counter.openBook().getJSONObject("openPageRequest").getString("idref"));
        // Each reported page count makes the counter open the next spine item; counts of 2, 3 and
        // 1 add up to 6 book pages.
        counter.show("chapter1", 0, 0, 2);
        host.idle();
        assertNotNull(counter.last("ReadiumSDK.reader.openSpineItemPage(\"chapter2\", 0);"));
        counter.show("chapter2", 1, 0, 3);
        host.idle();
        counter.show("chapter3", 2, 0, 1);
        host.idle();
        // Counts are stored per display size and font value, so the size string is taken from the
        // reader's own WebView and the font value is 125.
        String size = ((EpubWebView) reader.findViewById(R.id.reader_ctrl)).displaySize();
        assertEquals(6, PaginationRepo.numPagesForAsset("1002", size, 125));

        SeekBar bar = reader.findViewById(R.id.thumbnailSlider);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(6, bar.getMax());
        // The reader is on the first of the 6 counted pages.
        assertEquals("1 / 6", ((TextView) reader.findViewById(R.id.toolbar_page_number)).getText().toString());

        page.sent.clear();
        // Progress 4 is book page 4; after chapter1's 2 pages it is page 2 of chapter2, sent as
        // 0-based index 1.
        bar.setProgress(4);
        // The jump is expected at the end of a drag, which the test fires by hand through the
        // listener Robolectric records.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertNotNull(page.last("ReadiumSDK.reader.openSpineItemPage(\"chapter2\", 1);"));

        // The dialog's input is the first visible empty text in it. Page 6 comes after 2 + 3
        // pages, so it is the first page of chapter3, index 0.
        click(R.id.toolbar_page_number);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) withText(ask.getWindow().getDecorView(), "")).setText("6");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertNotNull(page.last("ReadiumSDK.reader.openSpineItemPage(\"chapter3\", 0);"));
    }

    @Test
    public void showsPrintPageNumbers() throws Exception {
        read(1003);
        // A book with a page-list reads in print pages.
        assertEquals("PRINT", setting("paginationMode"));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.defined_pagination).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.calculated_pagination).getVisibility());
        // Readium answers which page break is the first one on the open page.
        assertTrue(page.getLastEvaluatedJavascript().startsWith("PaginationHelper.findFirstVisiblePageBreakElement("));
        // The answer "0" marks the first page break as visible, so the page field shows 1 and the
        // label shows "(1 of 3)".
        page.lastCallback.onReceiveValue("0");
        host.idle();
        assertEquals("1", ((EditText) reader.findViewById(R.id.page)).getText().toString());
        assertEquals("(1 of 3)", ((TextView) reader.findViewById(R.id.page_label)).getText().toString());
        // Page down jumps to the next page break, the anchor page2 in chapter2, and the label
        // follows it.
        click(R.id.page_down);
        assertTrue(page.getLastEvaluatedJavascript(), page.getLastEvaluatedJavascript().startsWith(
                "PaginationHelper.gotoDefinedPage('<a href=\"chapter2.xhtml#page2\""));
        assertEquals("(2 of 3)", ((TextView) reader.findViewById(R.id.page_label)).getText().toString());
    }

    @Test
    public void keepsBookmarksAndGoesToThem() throws Exception {
        read(1002);
        Thread.sleep(600);
        // Reporting page index 1 of 2 and then the place sets the current page; the bookmark made
        // from it is labelled "Page 2".
        page.show("chapter1", 0, 1, 2);
        host.idle();
        String here = "{\"idref\":\"chapter1\",\"contentCFI\":\"/4:60\"}";
        page.bridge().getBookmarkData(here);
        host.idle();
        // The bookmark button asks Readium for the place, and its answer becomes a bookmark.
        shadowOf(reader).clickMenuItem(R.id.add_bookmark);
        host.idle();
        assertTrue(lastSent().contains("LauncherUI.getBookmarkData(ReadiumSDK.reader.bookmarkCurrentPage())"));
        page.bridge().getBookmarkData(here);
        host.idle();
        // Only rows whose deleted column is 0 count as bookmarks here.
        String where = "BOOKMARK.ASSET_ID = ? AND BOOKMARK.deleted = 0";
        List bookmarks = BookmarkRepo.findBy(where, new String[]{"1002"});
        assertEquals(1, bookmarks.size());
        assertEquals("Page 2", ((Bookmark) bookmarks.get(0)).getLabel());

        shadowOf(reader).clickMenuItem(R.id.show_bookmarks);
        host.idle();
        page.sent.clear();
        // Tapping the bookmark row opens its CFI; in the script the slash of "/4:60" appears
        // escaped as "\/".
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView(), "Page 2");
        host.idle();
        assertNotNull(page.sent.toString(), page.last("ReadiumSDK.reader.openSpineItemElementCfi(\"chapter1\", \"\\/4:60\");"));

        // On a bookmarked page the button takes the bookmark away.
        shadowOf(reader).clickMenuItem(R.id.add_bookmark);
        host.idle();
        // After the removal no bookmark with deleted = 0 remains for the book.
        assertEquals(0, BookmarkRepo.findBy(where, new String[]{"1002"}).size());
    }

    @Test
    public void highlightsRecoloursNotesAndRemoves() throws Exception {
        read(1002);
        // A text selection brings up the contextual action bar.
        page.bridge().onTextSelectionChanged("ship");
        host.idle();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.cab).getVisibility());
        click(R.id.cab_color2);
        // The colour is cut out of the script as #RRGGBB. When the script does not match,
        // replaceAll returns it whole, so the next assertion fails and prints it.
        String color = lastSent().replaceAll(".*Lannelor.highlightSelected\\(\"(#[0-9A-F]{6})\"\\).*", "$1");
        assertTrue(lastSent(), color.matches("#[0-9A-F]{6}"));
        // Readium answers with the created highlight, which is stored with its colour and its
        // location text.
        page.bridge().onHighlightCreated(highlight("h-1", color, 4, 8, "ship"));
        host.idle();
        Highlight stored = HighlightRepo.findOneBy("h-1");
        assertEquals(color, stored.getColor());
        assertEquals("ship", LocationRepo.findOneLocationByGuid(stored.getLocationId()).getText());

        // Highlights of the open page are applied again when Readium shows it.
        Thread.sleep(600);
        page.sent.clear();
        page.show("chapter1", 0, 1, 2);
        host.idle();
        // The scripts that re-apply highlights for the shown page must include h-1.
        assertTrue(page.last("Lannelor.applyHighlights("), page.last("Lannelor.applyHighlights(").contains("h-1"));

        // Tapping the highlight brings the action bar back for it, so a colour button now acts on
        // h-1.
        page.bridge().onSingleTapAnnotation("{\"id\":\"h-1\"}");
        host.idle();
        click(R.id.cab_color3);
        assertFalse(color.substring(1).equals(HighlightRepo.findOneBy("h-1").getColor()));

        page.bridge().onSingleTapAnnotation("{\"id\":\"h-1\"}");
        host.idle();
        click(R.id.cab_btn_highlight_remove);
        assertNotNull(page.last("Lannelor.removeHighlight(\"h-1\")"));
        // Either outcome is accepted: the row is gone, or it is kept and marked deleted.
        assertTrue(HighlightRepo.findOneBy("h-1") == null || HighlightRepo.findOneBy("h-1").isDeleted());

        // The selection is read aloud as the page gives it, and the place is shared as a link.
        page.bridge().onTextSelectionChanged("harbour");
        host.idle();
        // Speaking asks the page for its selection. evaluateJavascript returns strings
        // JSON-encoded, hence the quotes in the answer.
        click(R.id.cab_btn_speak);
        assertEquals("Lannelor.getSelectedText()", page.getLastEvaluatedJavascript());
        page.lastCallback.onReceiveValue("\"harbour\"");
        host.idle();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().contains("harbour"));
        // Sharing leaves the app through a chooser intent, which host.left records.
        shadowOf(reader).clickMenuItem(R.id.share);
        host.idle();
        assertTrue(host.left.toString(), host.left.get(host.left.size() - 1).contains("android.intent.action.CHOOSER"));

        // A note starts from a selection that Readium turns into a highlight first.
        page.bridge().onTextSelectionChanged("harbour");
        host.idle();
        // A note first asks the page to prepare the selection; the answer of type "TEXT" stores
        // h-2 and opens the note screen.
        click(R.id.cab_btn_note);
        assertTrue(lastSent().contains("Lannelor.prepareSelectedText("));
        page.bridge().onTextSelectPrepared(highlight("h-2", "#FFEB3B", 24, 31, "harbour"), "TEXT");
        host.idle();
        assertNotNull(HighlightRepo.findOneBy("h-2"));
        assertEquals(ReaderNoteActivity.class, host.current().getClass());
    }

    @Test
    public void linksHighlightsToAWebPageAndAResource() throws Exception {
        read(1002);
        page.bridge().onTextSelectionChanged("lighthouse");
        host.idle();
        // A web link prepares the selection with type "LINK"; the answer opens a dialog whose text
        // is stored, as typed, as the note's content.
        click(R.id.cab_btn_link);
        assertTrue(lastSent().contains("\"LINK\");"));
        page.bridge().onTextSelectPrepared(highlight("h-3", "#FFEB3B", 60, 70, "lighthouse"), "LINK");
        host.idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) withText(ask.getWindow().getDecorView(), "")).setText("example.org/lights");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("LINK", NoteRepo.findOneByHighlightGuid("h-3").getNoteType());
        assertEquals("example.org/lights", NoteRepo.findOneByHighlightGuid("h-3").getContent());

        page.bridge().onTextSelectionChanged("pier");
        host.idle();
        // A resource link lists products by title; picking the first row stores "resource:" plus
        // that product's entity id.
        click(R.id.cab_btn_link_resource);
        assertTrue(lastSent().contains("\"RESOURCE\");"));
        page.bridge().onTextSelectPrepared(highlight("h-4", "#FFEB3B", 100, 104, "pier"), "RESOURCE");
        host.idle();
        AlertDialog resources = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = resources.getListView();
        assertTrue(list.getCount() > 0);
        Product resource = ProductRepo.findOneWhere("title = ?", new String[]{String.valueOf(list.getItemAtPosition(0))});
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.idle();
        assertEquals("resource:" + resource.getEntityId(), NoteRepo.findOneByHighlightGuid("h-4").getContent());
    }

    /**
     * Builds the highlight JSON Readium would send, always in chapter1. The cfi is a JSON string
     * nested inside, so its quotes are escaped twice. For example, ("h-1", …, 4, 8, "ship") gives
     * location id "l-h-1" and cfi {"idref":"chapter1","cfi":"/4:4"}. The text goes in unescaped,
     * so it must not hold quotes or backslashes.
     */
    static String highlight(String id, String color, int start, int end, String text) {
        return "{\"id\":\"" + id + "\",\"color\":\"" + color + "\",\"idref\":\"chapter1\",\"location\":{\"id\":\"l-" + id
                + "\",\"position\":\"chapter1\",\"start\":" + start + ",\"end\":" + end + ",\"text\":\"" + text
                + "\",\"preText\":\"\",\"postText\":\"\",\"cfi\":\"{\\\"idref\\\":\\\"chapter1\\\",\\\"cfi\\\":\\\"/4:" + start + "\\\"}\"}}";
    }

    @Test
    public void changesViewerSettings() throws Exception {
        read(1002);
        click(R.id.settings);
        View settings = dialog("dialog");
        // One step up lands at 150, both stored and sent to Readium.
        settings.findViewById(R.id.increaseFont).performClick();
        host.idle();
        assertEquals("150", setting("fontSize"));
        assertTrue(page.last("ReadiumSDK.reader.updateSettings(").contains("\"fontSize\":150"));
        settings.findViewById(R.id.darkMode).performClick();
        host.idle();
        assertEquals("false", setting("lightMode"));
        assertTrue(page.last("ReadiumSDK.reader.updateSettings(").contains("\"lightMode\":false"));
        settings.findViewById(R.id.selectFont).performClick();
        host.idle();
        // The font list is a second dialog fragment, found at index 1 of the fragments.
        tap(((DialogFragment) ((AppCompatActivity) reader).getSupportFragmentManager().getFragments().get(1)).getDialog().getWindow().getDecorView(), "Georgia");
        host.idle();
        assertEquals("Georgia", setting("fontName"));
        assertNotNull(page.last("Lannelor.setFontName(\"Georgia\")"));
        settings.findViewById(R.id.rbPrint).performClick();
        host.idle();
        assertEquals("PRINT", setting("paginationMode"));
        ((CompoundButton) settings.findViewById(R.id.swScrolledDoc)).setChecked(true);
        host.idle();
        assertEquals("DOCUMENT", setting("scrollMode"));
        assertTrue(page.last("ReadiumSDK.reader.updateSettings(").contains("\"scroll\":\"scroll-doc\""));
        // A scrolled document turns a chapter at a time.
        page.sent.clear();
        // In a scrolled document a right tap opens the next chapter at its first page.
        click(R.id.tapRight);
        assertNotNull(page.last("ReadiumSDK.reader.openSpineItemPage(\"chapter2\", 0);"));
    }

    @Test
    public void theSettingsAndFontDialogsCloseWhenTheReaderIsRecreated() throws Exception {
        read(1002);
        click(R.id.settings);
        dialog("dialog").findViewById(R.id.selectFont).performClick();
        host.idle();
        // As on a change of night mode: the reader is made again from its saved state.
        ActivityController<?> controller = host.stack.get(host.stack.size() - 1);
        controller.recreate();
        host.idle();
        // The activity made again from saved state must show no "dialog" fragment.
        assertNull(((AppCompatActivity) controller.get()).getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void searchesTheBookAndGoesToAMatch() throws Exception {
        read(1002);
        click(R.id.search);
        ReaderSearchActivity search = (ReaderSearchActivity) host.current();
        // Submits the query as if typed and confirmed.
        search.mSearchView.setQuery("harbour", true);
        host.idle();
        page.sent.clear();
        // Taps the first summary view found, which is the first result.
        tap(search.findViewById(R.id.summary));
        host.idle();
        assertEquals(reader, host.current());
        assertNotNull(page.last("ReadiumSDK.reader.openSpineItemPage(\"chapter1\", 0);"));
        Thread.sleep(600);
        page.show("chapter1", 0, 1, 2);
        host.idle();
        // Once the chapter is shown, the first match, index 0, is highlighted.
        assertNotNull(page.last("Lannelor.highlightSearchResult(\"harbour\", 0);"));
    }

    @Test
    public void aMatchInTheFirstOrLastWordOfAChapterIsShownWhole() throws Exception {
        read(1002);
        click(R.id.search);
        ReaderSearchActivity search = (ReaderSearchActivity) host.current();
        // Chapter 1's text runs "Leaving Port The ship left the harbour ... the grey stone pier."
        for (String query : new String[]{"pier.", "Leaving"}) {
            search.mSearchView.setQuery(query, true);
            host.idle();
            String summary = ((TextView) search.findViewById(R.id.summary)).getText().toString();
            assertTrue(summary, summary.contains(query));
        }
    }

    @Test
    public void playsMediaOverlaysWhenTheBookHasThem() throws Exception {
        read(1003);
        // The package Readium gets carries the first chapter's SMIL model; the page then offers it.
        JSONObject pkg = page.openBook().getJSONObject("package");
        assertEquals("chapter1-overlay", pkg.getJSONObject("spine").getJSONArray("items").getJSONObject(0).getString("media_overlay_id"));
        JSONObject smil = pkg.getJSONObject("media_overlay").getJSONArray("smil_models").getJSONObject(0);
        assertEquals("chapter1", smil.getString("spineItemId"));
        // The SMIL model lasts 4 seconds, compared within 0.001.
        assertEquals(4.0, smil.getDouble("duration"), 0.001);
        // Availability shows play and next while pause stays hidden.
        page.bridge().onIsMediaOverlayAvailable("true");
        host.idle();
        Menu menu = ((ActionMenuView) reader.findViewById(R.id.menu)).getMenu();
        assertTrue(menu.findItem(R.id.mo_play).isVisible());
        assertTrue(menu.findItem(R.id.mo_next).isVisible());
        assertFalse(menu.findItem(R.id.mo_pause).isVisible());
        shadowOf(reader).clickMenuItem(R.id.mo_play);
        assertTrue(lastSent().contains("ReadiumSDK.reader.toggleMediaOverlay();"));
        // A playing status swaps play for pause.
        page.bridge().onMediaOverlayStatusChanged("{\"isPlaying\":true}");
        host.idle();
        menu = ((ActionMenuView) reader.findViewById(R.id.menu)).getMenu();
        assertTrue(menu.findItem(R.id.mo_pause).isVisible());
        assertFalse(menu.findItem(R.id.mo_play).isVisible());
        shadowOf(reader).clickMenuItem(R.id.mo_next);
        assertTrue(lastSent().contains("ReadiumSDK.reader.nextMediaOverlay();"));
        shadowOf(reader).clickMenuItem(R.id.mo_previous);
        assertTrue(lastSent().contains("ReadiumSDK.reader.previousMediaOverlay();"));
        shadowOf(reader).clickMenuItem(R.id.mo_pause);
        assertTrue(lastSent().contains("ReadiumSDK.reader.toggleMediaOverlay();"));
        // A chapter without an overlay hides the controls.
        page.bridge().onIsMediaOverlayAvailable("false");
        // Every overlay control is hidden again.
        host.idle();
        menu = ((ActionMenuView) reader.findViewById(R.id.menu)).getMenu();
        assertFalse(menu.findItem(R.id.mo_next).isVisible());
        assertFalse(menu.findItem(R.id.mo_previous).isVisible());
        assertFalse(menu.findItem(R.id.mo_play).isVisible());
        assertFalse(menu.findItem(R.id.mo_pause).isVisible());
    }
}

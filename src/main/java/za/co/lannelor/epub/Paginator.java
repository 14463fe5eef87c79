/*
 * Measures how many pages each chapter of an EPUB book fills by driving a hidden Readium reader in
 * a WebView, and caches the counts. The constructor builds the JavaScript bridge, the invisible
 * WebView and the script API. paginate then loads the reader page, and when that page finishes the
 * book opens at its cover or first spine item. Each chapter report arrives in onChapterPaginated,
 * which saves the page count to PaginationRepo keyed by asset, display size, font size and chapter
 * index, then moves on through loadNextChapter.
 */
package za.co.lannelor.epub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;

import org.json.JSONObject;
import org.readium.sdk.android.launcher.model.OpenPageRequest;
import org.readium.sdk.android.launcher.model.Page;
import org.readium.sdk.android.launcher.model.PaginationInfo;
import org.readium.sdk.android.launcher.model.ReadiumJSApi;
import org.readium.sdk.android.launcher.model.ViewerSettings;

import timber.log.Timber;

import za.co.lannelor.domain.Highlight;
import za.co.lannelor.epub.JSInterface.EpubJavascriptEventsListener;
import za.co.lannelor.epub.JSInterface.JavascriptListener;
import za.co.lannelor.epub.pagination.BookPaginationListener;
import za.co.lannelor.epub.pagination.PaginationListener;
import za.co.lannelor.epub.readium.model.Package;
import za.co.lannelor.epub.ui.widget.EpubChromeClient;
import za.co.lannelor.epub.ui.widget.EpubWebView;
import za.co.lannelor.epub.ui.widget.EpubWebViewClient;
import za.co.lannelor.repository.PaginationRepo;

public class Paginator implements PaginationListener, EpubJavascriptEventsListener {

    public EpubWebView epubWebView;
    public BookPaginationListener bookPaginationListener;
    public ViewerSettings viewerSettings;
    public String readerIndexFile;
    public ReadiumJSApi readiumJSApi;
    public JavascriptListener javascriptListener;
    public List<SpineReference> chapters;
    /**
     * Index into chapters of the spine item being measured. loadNextChapter raises it before use,
     * and onChapterPaginated stores counts only for this index.
     */
    public int currentChapter = 0;
    public String assetId;

    public Paginator(Activity _activity, Book _book, String _assetId, Package _package,
                     BookPaginationListener _paginationListener, ViewerSettings _viewerSettings,
                     int width, int height) {

        assetId = _assetId;
        bookPaginationListener = _paginationListener;
        viewerSettings = _viewerSettings;

        // This is created before configureWebView because that method registers it as the
        // LauncherUI JavaScript interface.
        javascriptListener = new JavascriptListener(_book, _assetId, this, this);

        configureWebView(_activity, _package, _book, width, height);

        // Every script is run as a URL load on the UI thread, and it is skipped if epubWebView has
        // been cleared.
        readiumJSApi = new ReadiumJSApi(script -> _activity.runOnUiThread(() -> {
            if (epubWebView != null) {
                epubWebView.loadUrl(script);
            }
        }));

        chapters = _book.getSpine().getSpineReferences();
    }

    @SuppressLint("AddJavascriptInterface")
    public final void configureWebView(Activity activity, Package aPackage, Book book, int width, int height) {

        epubWebView = new EpubWebView(activity);
        epubWebView.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        // The WebView goes into the first child of the activity's content view, so the layout
        // needs a ViewGroup there. The view stays invisible because it is used only for measuring.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup container = (ViewGroup) content.getChildAt(0);

        epubWebView.setVisibility(View.INVISIBLE);
        container.addView(epubWebView);
        epubWebView.setupDefaults();
        epubWebView.addJavascriptInterface(javascriptListener, "LauncherUI");
        epubWebView.setWebChromeClient(new EpubChromeClient());

        epubWebView.setWebViewClient(new EpubWebViewClient() {
            // This flag lets only the first load of the reader index open the book. Later finishes
            // of that page, or of other URLs, do nothing here.
            public boolean skeletonPageLoaded = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Timber.d("onPageFinished: %s", url);

                if (!skeletonPageLoaded && url.equals(readerIndexFile)) {
                    skeletonPageLoaded = true;
                    Resource coverPage = book.getCoverPage();
                    if (coverPage != null) {
                        OpenPageRequest request = OpenPageRequest.fromIdref(coverPage.getId());
                        readiumJSApi.openBook(aPackage, viewerSettings, request);
                    } else {
                        // A book without a cover page opens at its first spine item instead.
                        OpenPageRequest request = OpenPageRequest.fromIdref(
                                book.getSpine().getSpineReferences().get(0).getResourceId());
                        readiumJSApi.openBook(aPackage, viewerSettings, request);
                    }
                }
            }
        });
    }

    /**
     * Call this once after construction. readerIndexFile is set before loading so that
     * onPageFinished recognises the page when it finishes.
     */
    public void paginate(String _path) {

        Timber.d("paginate: %s", _path);

        readerIndexFile = _path;
        epubWebView.loadUrl(readerIndexFile);
    }


    /**
     * Advances to the next chapter and skips any chapter with a cached count above zero for the
     * current display size and font size. A stored zero counts as not measured, so that chapter is
     * opened again.
     */
    public final void loadNextChapter() {

        currentChapter++;
        if (currentChapter < chapters.size()) {

            final String href = chapters.get(currentChapter).getResourceId();

            String displaySize = epubWebView.displaySize();
            int fontSize = viewerSettings.getFontSize();

            if (PaginationRepo.numPagesForChapter(assetId, displaySize, fontSize, currentChapter) > 0) {

                bookPaginationListener.onPaginationProgress(currentChapter, chapters.size());
                // Recursion moves past cached chapters. With three chapters where 1 and 2 are
                // cached, starting at 0 this reports progress 1 of 3 and then 2 of 3, reaches 3
                // and reports the book paginated. Depth grows with the number of consecutive
                // cached chapters.
                loadNextChapter();

            } else {

                Timber.d("loading chapter - " + href);
                // Opens the chapter at page 0, and its page count comes back later through
                // onChapterPaginated.
                readiumJSApi.openSpineItemPage(href, 0);
            }

        } else {
            bookPaginationListener.onBookPaginated();
        }
    }

    @Override
    public void onChapterPaginated(PaginationInfo _paginationInfo) {
        // Only the first open page is read, and its spine index tells which chapter the report
        // belongs to.
        Page page = _paginationInfo.getOpenPages().get(0);

        // Reports for a chapter other than the current one are not stored, so they don't change
        // which chapter loads next.
        if (page.getSpineItemIndex() == currentChapter) {
            bookPaginationListener.onPaginationProgress(page.getSpineItemIndex(), chapters.size());

            int numPages = page.getSpineItemPageCount();

            String displaySize = epubWebView.displaySize();
            int fontSize = viewerSettings.getFontSize();

            Timber.d("num pages in chapter %s : %d", page.getIdref(), numPages);

            PaginationRepo.saveNumPages(assetId, displaySize, fontSize, currentChapter, numPages);

            loadNextChapter();
        } else if (page.getSpineItemIndex() == chapters.size() - 1) {
            // This fires for the last spine item when it did not match currentChapter; otherwise
            // loadNextChapter has already reported completion.
            bookPaginationListener.onBookPaginated();
        }
    }

    /**
     * Nothing happens when content loads, because pagination advances from onChapterPaginated
     * instead.
     */
    @Override
    public void onContentLoaded() {

    }

    /**
     * This and the other throwing handlers below mark reader interactions such as bookmarks, taps,
     * highlights and search as unsupported by the paginator.
     */
    @Override
    public void openContent(String contentUrl) {
        throw new UnsupportedOperationException("not supported");

    }

    @Override
    public void reloadMenu(boolean hasMediaOverlay, boolean isPlaying) {
    }

    @Override
    public void onBookmarkCreated(String bookmark) {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public void onSingleTapDocument(String data) {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public void onHighlightCreated(final Highlight highlight) {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public void onSearchTextSelected(String text) {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public void onTextSelectPrepared(Highlight highlight, String text) {
        throw new UnsupportedOperationException("not supported");
    }

    /**
     * Selection changes are ignored rather than rejected, as reloadMenu is.
     */
    @Override
    public void onTextSelectionChanged(String selectedText) {
    }

    @Override
    public void onSingleTapAnnotation(JSONObject annotation) {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public void onHighlightUpdateCfi(String id, String newCfi) {
        throw new UnsupportedOperationException("not supported");
    }
}

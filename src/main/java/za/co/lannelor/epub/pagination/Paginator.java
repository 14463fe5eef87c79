/*
 * Counts pages per chapter in a hidden web view sized like the reader. paginate loads the reader
 * index page, and the first finished load of that page opens the book through Readium. Each
 * pagination report for the current chapter is saved to PaginationRepo before loadNextChapter
 * moves on. Chapters that already have stored counts are skipped, progress goes to the
 * BookPaginationListener, and onBookPaginated fires once the spine is exhausted. currentChapter is
 * the cursor shared between these callbacks.
 */
package za.co.lannelor.epub.pagination;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;

import org.readium.sdk.android.launcher.model.OpenPageRequest;
import org.readium.sdk.android.launcher.model.Page;
import org.readium.sdk.android.launcher.model.PaginationInfo;
import org.readium.sdk.android.launcher.model.ReadiumJSApi;
import org.readium.sdk.android.launcher.model.ViewerSettings;

import timber.log.Timber;

import za.co.lannelor.epub.JSInterface.JavascriptListener;
import za.co.lannelor.epub.readium.model.Package;
import za.co.lannelor.epub.ui.widget.EpubChromeClient;
import za.co.lannelor.epub.ui.widget.EpubWebView;
import za.co.lannelor.epub.ui.widget.EpubWebViewClient;
import za.co.lannelor.repository.PaginationRepo;

public class Paginator implements PaginationListener {

	public int currentChapter = 0;
	public final List chapters;
	public final String assetId;
	public String readerIndexFile;
	public EpubWebView epubWebView;
	public final ReadiumJSApi readiumJSApi;
	public final ViewerSettings viewerSettings;
	public final JavascriptListener javascriptListener;
	public final BookPaginationListener bookPaginationListener;

	public Paginator(
            Activity activity, Book book, String assetId, Package rPackage, BookPaginationListener bookPaginationListener,
            final ViewerSettings viewerSettings, int width, int height) {
		this.assetId = assetId;
		this.bookPaginationListener = bookPaginationListener;
		this.viewerSettings = viewerSettings;
		// This is built before configureWebView, which registers it as the LauncherUI bridge;
		// reversing the order would register null. This object is passed to it as its pagination
		// listener.
		javascriptListener = new JavascriptListener(book, assetId, this, null);
		configureWebView(activity, rPackage, book, width, height);
		readiumJSApi = new ReadiumJSApi(js -> {
			// Scripts go through loadUrl on the UI thread, since WebView calls must happen there.
			activity.runOnUiThread(() -> {
				if (epubWebView != null)
					epubWebView.loadUrl(js);
			});
		});
		chapters = book.getSpine().getSpineReferences();
	}

	public final void configureWebView(Activity activity, Package rPackage, Book book, int width, int height) {
		epubWebView = new EpubWebView(activity);
		epubWebView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		ViewGroup viewGroup = ((ViewGroup)activity.findViewById(android.R.id.content));
		viewGroup = (ViewGroup)(viewGroup.getChildAt(0));
		// The view stays invisible but is attached to the activity's first content child, so it
		// lays out at the given width and height without being shown.
		epubWebView.setVisibility(View.INVISIBLE);
		viewGroup.addView(epubWebView);
		epubWebView.setupDefaults();
		epubWebView.addJavascriptInterface(javascriptListener, "LauncherUI");
		epubWebView.setWebChromeClient(new EpubChromeClient());
		epubWebView.setWebViewClient(new EpubWebViewClient() {
			public boolean skeletonPageLoaded = false;
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Timber.d("onPageFinished: %s", url);
				// The flag makes openBook run once, on the first finished load of the index URL;
				// later loads and other URLs are ignored. This relies on paginate having set
				// readerIndexFile before the load finishes.
				if(!skeletonPageLoaded && url.equals(readerIndexFile)) {
					skeletonPageLoaded = true;
					Resource coverPage = book.getCoverPage();
					// A book without a cover page opens at its first spine item instead.
					OpenPageRequest pageRequest = OpenPageRequest.fromIdref(coverPage != null ? coverPage.getId()
							: book.getSpine().getSpineReferences().get(0).getResourceId());
					readiumJSApi.openBook(
                        rPackage, viewerSettings, pageRequest
                    );
				}
			}
		});
	}

	public void paginate(String readerIndexFile) {
		Timber.d("paginate: %s", readerIndexFile);
		// Stored before loading so that onPageFinished can match the finished URL against it.
		this.readerIndexFile = readerIndexFile;
		epubWebView.loadUrl(readerIndexFile);
	}

	public final void loadNextChapter() {
		currentChapter++;
		if (currentChapter < chapters.size()) {
			SpineReference spineItem = (SpineReference)chapters.get(currentChapter);
			String idref = spineItem.getResourceId();
			int numPages = PaginationRepo.numPagesForChapter(
					assetId, epubWebView.displaySize(), viewerSettings.getFontSize(),
					currentChapter);
			// Chapters with a known count report progress and recurse. A run of k already-counted
			// chapters therefore nests k calls before a chapter that needs a count is opened at
			// page 0.
			if (numPages > 0) {
				// number of pages known for this chapter
				bookPaginationListener.onPaginationProgress(currentChapter, chapters.size());
				loadNextChapter();  // this will recurse

			} else {
				// missing page count
				String log = "loading chapter - " + idref;
				Timber.d(log);
				readiumJSApi.openSpineItemPage(idref, 0);
			}
		} else {
			bookPaginationListener.onBookPaginated();
		}
	}

	@Override
	public void onChapterPaginated(PaginationInfo pageInfo) {
		Page openedPage = pageInfo.getOpenPages().get(0);
		// Reports for other spine items are ignored, except that one for the last item ends
		// pagination. Counts are stored under the current display size and font size.
		if (openedPage.getSpineItemIndex() == currentChapter) {
			bookPaginationListener.onPaginationProgress(openedPage.getSpineItemIndex(), chapters.size());
			int numPages = openedPage.getSpineItemPageCount();
			String displaySize = epubWebView.displaySize();
			int fontSize = viewerSettings.getFontSize();
			Timber.d("num pages in chapter %s : %d", openedPage.getIdref(), numPages);
			PaginationRepo.saveNumPages(assetId, displaySize, fontSize, currentChapter, numPages);
			loadNextChapter();
		} else if (openedPage.getSpineItemIndex() == chapters.size()-1) {
			bookPaginationListener.onBookPaginated();
		}
	}
}

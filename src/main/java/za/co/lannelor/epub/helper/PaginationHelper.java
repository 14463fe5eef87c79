/*
 * Answers page-number questions from stored per-chapter page counts, keyed by asset, display size
 * and font size. It also decides whether a reflowable book still needs counting, and starts a
 * background Paginator when it does.
 */
package za.co.lannelor.epub.helper;

import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import nl.siegmann.epublib.domain.Book;

import org.readium.sdk.android.launcher.model.ViewerSettings;

import timber.log.Timber;

import za.co.lannelor.domain.Pagination;
import za.co.lannelor.epub.pagination.BookPaginationListener;
import za.co.lannelor.epub.Paginator;
import za.co.lannelor.epub.readium.model.Package;
import za.co.lannelor.epub.ui.widget.EpubWebView;
import za.co.lannelor.repository.PaginationRepo;

public abstract class PaginationHelper {

	public static Paginator paginator = null;

	public static Pair chapterForPage(String assetId, String displaySize, int fontSize, int requestedPageNo) {
		int totalPageCount = 0;
		for (Pagination p : (List<Pagination>) PaginationRepo.itemsFor(assetId, displaySize, fontSize)) {
			int chapNumPages = p.getPageCount();
			totalPageCount += chapNumPages;
			// A running total finds the chapter holding the page. With counts 10, 8, 5 and page
			// 15, the second item brings the total to 18, giving (its chapter, 15 - 10 = 5). A
			// page past the last total returns null.
			if (totalPageCount >= requestedPageNo) {
				return Pair.create(p.getChapter(), requestedPageNo - (totalPageCount-chapNumPages));
			}
		}
		return null;
	}

	public static int pageCountUpto(String assetId, String displaySize, int fontSize, int chapter) {
		int pageCount = 0;
		for (Pagination p : (List<Pagination>) PaginationRepo.itemsFor(assetId, displaySize, fontSize)) {
			// Stops at the first item at or after the chapter, so with counts 10, 8, 5 listed in
			// ascending chapter order, chapter 2 gives 18.
			if (p.getChapter() >= chapter) break;
			pageCount += p.getPageCount();
		}
		return pageCount;
	}

	public static boolean checkPagination(
			Book book, BookPaginationListener bookPaginationListener, EpubWebView epubWebView,
			String assetId, ViewerSettings viewerSettings, String readerIndexFile,
			Package rPackage, AppCompatActivity activity){

		Timber.d("checkPagination start");
		// Fixed-layout books need no page counting, so the listener is told at once and the book
		// counts as ready.
		if (book.getMetadata().getRenditionLayout().isFixedLayout()) {
			bookPaginationListener.onBookPaginated();
			return true;
		}

		if (epubWebView == null) {
			return false;
		}
		List spineRefs = book.getSpine().getSpineReferences();
		String displaySize = epubWebView.displaySize();
		int fontSize = viewerSettings.getFontSize();
		// The first chapter with no stored count starts pagination of the whole book and returns
		// false; true means every spine item already has a count.
		for (int i=0; i<spineRefs.size(); i++) {
			int numPages = PaginationRepo.numPagesForChapter(assetId, displaySize, fontSize, i);
			if (numPages == 0) {
				paginator = new Paginator(activity, book, assetId, rPackage, bookPaginationListener, viewerSettings, epubWebView.getWidth(), epubWebView.getHeight());

				paginator.paginate(readerIndexFile);
				return false;
			}
		}
		return true;
	}
}

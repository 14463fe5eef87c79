/*
 * Drives navigation between a book's defined page-list entries. Previous/next buttons and a
 * page-label field change pageIndex, scroll the web view to the matching element through
 * JavaScript, and refresh the label and "(n of total)" count. pageIndex is the shared state, and
 * -1 means no entry is known. updatePageLabel recomputes pageIndex from whichever page-break
 * element is first visible, then redisplays.
 */
package za.co.lannelor.epub.helper;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nl.siegmann.epublib.domain.PageList;
import nl.siegmann.epublib.domain.PageListReference;
import nl.siegmann.epublib.domain.TitledResourceReference;

import za.co.lannelor.epub.ui.widget.EpubWebView;

public class DefinedPageBreakHelper {

	/**
	 * Stays -1 until a page is chosen or found. Prev from -1 clamps to 0, and Next from -1 gives
	 * min(size-1, 0), which is also 0.
	 */
	public int pageIndex = -1;
	public Button bPrev, bNext;
	public EditText ePageNum;
	public TextView lNumPages;
	public PageList pages;
	public EpubWebView epubWebView;

	public DefinedPageBreakHelper(Button bPrev, Button bNext, EditText ePageNum, TextView lNumPages,
								  PageList pages, EpubWebView epubWebView
	) {
		this.pages = pages;
		this.bPrev = bPrev;
		this.bNext = bNext;
		this.ePageNum = ePageNum;
		this.lNumPages = lNumPages;
		this.epubWebView = epubWebView;

		configureButtons();
	}

	public final void configureButtons() {
		bPrev.setOnClickListener(v -> {
			pageIndex = Math.max(0, pageIndex - 1);
			gotoDefinedPage(pages.getPage(pageIndex));
			showPageNum();
		});

		bNext.setOnClickListener(v -> {
			pageIndex = Math.min(pages.getPages().size() - 1, pageIndex + 1);
			gotoDefinedPage(pages.getPage(pageIndex));
			showPageNum();
		});

		ePageNum.setOnEditorActionListener((v, actionId, event) -> {
			// Reacts to GO from the soft keyboard, or to a hardware Enter on key-down only, so the
			// up event of the same press does not jump a second time. A label not in the page list
			// leaves pageIndex unchanged, and returning true consumes the action either way.
			if (actionId == EditorInfo.IME_ACTION_GO ||
					(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
					) {
				PageListReference pageRef = pages.getPageForLabel(v.getText().toString());
				if (pageRef != null) {
					pageIndex = pageRef.getIndex();
					gotoDefinedPage(pageRef);
					showPageNum();
				}
			}
			return true;
		});
	}

	public final void gotoDefinedPage(PageListReference page) {
		String js = "PaginationHelper.gotoDefinedPage('" + page.getHtmlElement() + "', '" + pages.getBaseUrl() + "');";
		epubWebView.evaluateJavascript(js, null);
	}

	public final void showPageNum() {
		TitledResourceReference page = pages.getPage(pageIndex);
		// When getPage gives null the field shows cover; with pageIndex -1 the count then reads
		// "(0 of 12)" for a 12-entry list.
		if (page != null) {
			ePageNum.setText(page.getTitle());
		} else {
			ePageNum.setText("cover");
		}
		ePageNum.selectAll();
		lNumPages.setText(
			String.format("(%d of %d)", pageIndex + 1, pages.getPages().size())
		);
	}

	public void updatePageLabel() {
		// Posted to the view's queue, and both branches end in a fresh scan for the first visible
		// break followed by showPageNum.
		epubWebView.post(() -> {
			if (pageIndex < 0) {
				findFirstVisiblePageBreakElement(pages, () -> showPageNum());
			} else {
				isVisibleElement(pageIndex, pages, epubWebView, s -> {
					findFirstVisiblePageBreakElement(pages, () -> showPageNum());
				});
			}
		});
	}

	public static void isVisibleElement(int pageIndex, PageList pages, EpubWebView epubWebView, ValueCallback callback) {
		String js = "PaginationHelper.isElementVisible('" + pages.getPage(pageIndex).getFragmentId() + "')";
		epubWebView.evaluateJavascript(js, callback);
	}

	public final void findFirstVisiblePageBreakElement(PageList definedPages, DoneCallback callback) {
		String js = "PaginationHelper.findFirstVisiblePageBreakElement(" +
				definedPages.getHtmlElementsAsJson() + ", " +
				"'" + definedPages.getBaseUrl() + "')";
		epubWebView.evaluateJavascript(js, jsResult -> {
			try {
				// The script result is parsed as an index; anything that does not parse, such as a
				// null result, resets pageIndex to -1.
				pageIndex = Integer.parseInt(jsResult);
			} catch (NumberFormatException e) {
				pageIndex = -1;
			}
			callback.done();
		});
	}

	public interface DoneCallback {
		void done();
	}
}

/*
 * Searches a PDF for a query in the background and publishes one result per page. Each result
 * carries context snippets with the query marked. onPreExecute reuses the reader's open document
 * or opens its own, then takes a read lock, and cancels the task if either step fails.
 * doInBackground walks the search hits. onPostExecute or onCancelled then releases the lock, and
 * closes the document only when this task opened it.
 */
package za.co.lannelor.pdf;

import android.widget.ArrayAdapter;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.TextSearch;
import com.soldebex.pdf.TextSearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.search.ProductFileSearchResult;
import za.co.lannelor.search.ProductFileSearchTask;
import za.co.lannelor.util.helper.StringHelper;

public class PdfSearchTask extends ProductFileSearchTask {

    public PDFDoc mBook;
    /**
     * True only when this task opened the document itself and must therefore also close it.
     */
    public boolean closeOnExit = false;

    public PdfSearchTask(ProductFileSearchTask.ResultHandler resultHandler, ArrayAdapter adapter,
            Product product, UserLibraryItem userLibraryItem, LicenceKey licenceKey) {
        super(resultHandler, adapter, product, userLibraryItem, licenceKey);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        try {
            // we should use the document already opened by the reader, if we can
            mBook = (PDFDoc) LannelorApplication.one().getBook();
            if (mBook == null) {
                mBook = PdfUtil.getBook(userLibraryItem, licenceKey);
                closeOnExit = true;
            }
            // If the read lock is not available the task gives up instead of waiting. mBook is
            // cleared first so cleanup skips it, which is why a document this task opened is
            // closed right here.
            if (!mBook.tryLockRead()) {
                PDFDoc unlocked = mBook;
                mBook = null;
                if (closeOnExit) {
                    unlocked.close();
                }
                cancel(true);
            }
        } catch (Exception e) {
            Timber.w(e, "Error searching pdf. Could not open book.");
            cancel(true);
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        closeDocumentQuietly();
        // Always forwards true, whatever doInBackground returned.
        super.onPostExecute(true);
    }

    public final void closeDocumentQuietly() {
        if (mBook != null) {
            try {
                mBook.unlockRead();
                if (closeOnExit) { // we should close only the book we opened, and not the one opened by the reader
                    mBook.close();
                }
                mBook = null;
            } catch (PDFNetException e) {
                Timber.w(e, "Error closing pdf.");
            }
        }
    }

    @Override
    public void onCancelled() {
        closeDocumentQuietly();
        super.onCancelled();
    }

    @Override
    public Boolean doInBackground(String... params) {
        if (mBook == null) {
            return false;
        }
        try {
            int res;
            TextSearch textSearch = new TextSearch();
            // Quoting makes characters such as . or * match literally; the pattern is used only to
            // mark matches inside the snippets.
            Pattern pattern = Pattern.compile(Pattern.quote(params[0]), Pattern.CASE_INSENSITIVE);
            textSearch.begin(mBook, params[0], 64, -1, -1);

            ProductFileSearchResult result;
            List summary = new ArrayList<>();
            int currentPage = -1;

            while (!isCancelled()) {
                TextSearchResult textSearchResult = textSearch.run();
                res = textSearchResult.getCode();

                if (res == TextSearch.e_found) {
                    int page = textSearchResult.getPageNum();
                    // Matches are grouped by consecutive page, and the buffer is published when a
                    // hit on a different page arrives. For hits on pages 3, 3 and 5, page 3 is
                    // published with two snippets when the page-5 hit is seen.
                    if (currentPage == -1) {
                        currentPage = page;
                    }
                    if (currentPage != page) {
                        result = new ProductFileSearchResult();
                        result.setLocation(params[0]);
                        result.setPage(currentPage);
                        result.setLabel("Page: "+currentPage);
                        result.setSummary(summary);
                        publishProgress(result);
                        summary = new ArrayList<>();
                        currentPage = page;
                    }
                    // Each snippet is the surrounding text framed by ellipses, with occurrences of
                    // the query marked by StringHelper.
                    summary.add(StringHelper.highlightText(pattern, "... " + textSearchResult.getAmbientStr() + " ..."));
                } else {
                    // Any code other than found ends the loop; e_done is the normal end, and other
                    // codes are only logged.
                    if (res != TextSearch.e_done) {
                        Timber.w("unhandled result code");
                    }
                    break;
                }
            }

            // publish the matches collected for the last page
            if (!isCancelled() && currentPage != -1 && !summary.isEmpty()) {
                result = new ProductFileSearchResult();
                result.setLocation(params[0]);
                result.setPage(currentPage);
                result.setLabel("Page: "+currentPage);
                result.setSummary(summary);
                publishProgress(result);
            }
        }
        catch (Exception e) {
            Timber.w(e, "Error searching pdf.");
        }

        // An exception mid-search still returns true, after any pages already published; only a
        // missing document returns false.
        return true;
    }
}

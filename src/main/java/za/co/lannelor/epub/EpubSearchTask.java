/*
 * Searches every spine document of an epub for a literal, case-insensitive query on a background
 * task, and publishes one result for each document that has matches. doInBackground reuses the
 * book cached in the application, or else loads it with EpubUtil.getBook, and keeps it in the book
 * field. It then renders each spine resource to text and collects a snippet around each match.
 * Results reach the base search task through publishProgress, and both completion paths clear the
 * book field.
 */
package za.co.lannelor.epub;

import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;

import org.apache.commons.lang.StringUtils;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.search.ProductFileSearchResult;
import za.co.lannelor.search.ProductFileSearchTask;
import za.co.lannelor.util.helper.StringHelper;

public class EpubSearchTask extends ProductFileSearchTask {
    /**
     * Held only while a search runs; onPostExecute and onCancelled set it back to null.
     */
    public Book book;

    public EpubSearchTask(ResultHandler resultHandler, ArrayAdapter<ProductFileSearchResult> arrayAdapter,
                          Product product, UserLibraryItem userLibraryItem, LicenceKey licenceKey) {
        super(resultHandler, arrayAdapter, product, userLibraryItem, licenceKey);
    }

    @Override
    public Boolean doInBackground(String... params) {
        try {
            // A book already opened elsewhere in the app is reused, so the epub file is not opened
            // a second time.
            Book save = (Book) LannelorApplication.one().getBook();
            if (save == null) {
                book = EpubUtil.getBook(userLibraryItem, licenceKey);
            } else {
                book = save;
            }
        } catch (Exception e) {
            Timber.w(e, "Error searching epub. Could not load book.");
            // A book that cannot be loaded ends the search with no results instead of reporting a
            // failure.
            return true;
        }

        HtmlSpanner htmlSpanner = new HtmlSpanner();

        // Quoting makes the query match literally, so characters such as '.' or '(' in the user's
        // text are not treated as regex syntax.
        final Pattern pattern = Pattern.compile(Pattern.quote(params[0]), Pattern.CASE_INSENSITIVE);
        for (SpineReference item : book.getSpine().getSpineReferences()) {
            Resource resource = item.getResource();
            try {
                // every document is rendered as html before searching its text
                String docText = htmlSpanner.fromHtml(resource.getReader()).replaceAll("[￼\r\n\t]", " ").replaceAll("[ ]+", " ").trim();

                // Line breaks, tabs and the placeholder character have been turned into spaces and
                // runs of spaces collapsed, so match offsets refer to single-spaced text.
                Matcher matcher = pattern.matcher(docText);
                List summary = new ArrayList<>();

                while (matcher.find() && docText.length() > 0) {
                    // Cancellation is checked only when another match is found, so a long document
                    // with no matches is read through before the task notices.
                    if (isCancelled()) {
                        // stop search
                        return true;
                    }

                    int occurrenceStart = matcher.start();
                    int occurrenceEnd = matcher.end();

                    // show up to 50 characters of context on either side of the match
                    int displayStart = Math.max(0, occurrenceStart - 50);
                    int displayEnd = Math.min(docText.length(), occurrenceEnd + 50);

                    if (displayStart >= 0 && displayEnd > displayStart) {
                        String window = docText.subSequence(displayStart, displayEnd).toString();
                        String temp = window.trim();

                        // These drop the possibly cut words before the first space and after the
                        // last space, but never the match. A window with no space keeps its text whole.
                        int start = StringUtils.indexOf(window, " ") + 1;
                        int end = StringUtils.lastIndexOf(window, " ");

                        // Example: docText "the quick brown fox jumps" with query "brown" takes
                        // the whole text as window, with start 4 and end 19. Both lie outside the
                        // match at 10 to 15, so the snippet becomes "... quick brown fox ...".
                        if (start > 0 && start < end && start <= occurrenceStart - displayStart
                                && end >= occurrenceEnd - displayStart) {
                            temp = "... " + window.substring(start, end).trim() + " ...";
                        }

                        // One snippet is added per match, in document order, after
                        // StringHelper.highlightText has processed it with the same pattern.
                        summary.add(StringHelper.highlightText(pattern, temp));
                    }
                }

                if (summary.size() > 0) {
                    ProductFileSearchResult searchResult = new ProductFileSearchResult();
                    // The resource id becomes the result location, and the label is the raw query.
                    searchResult.setLocation(resource.getId());
                    searchResult.setLabel(params[0]);
                    searchResult.setSummary(summary);
                    publishProgress(searchResult);
                }
            } catch (Exception e) {
                Timber.w(e, "Error searching document.");
            }
        }

        return true;
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        book = null;
        // The base class always receives true, whatever doInBackground returned.
        super.onPostExecute(true);
    }

    @Override
    public void onCancelled() {
        book = null;
        super.onCancelled();
    }
}

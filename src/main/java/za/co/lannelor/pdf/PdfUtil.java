/*
 * Static helpers for the PDF library. They set up the library once, open a book from disk and
 * unlock it with the decrypted licence key, and flatten the bookmark tree into an indented table
 * of contents. getBook calls setupSoldeBex first. getToc builds on getBook and
 * getFlattenedTocList, which finds each entry's page through getFuzzyBookMarkPage.
 */
package za.co.lannelor.pdf;

import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatDelegate;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Action;
import com.soldebex.pdf.Bookmark;
import com.soldebex.pdf.Destination;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFNet;
import com.soldebex.pdf.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;

import lombok.SneakyThrows;
import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.TocItem;
import za.co.lannelor.domain.TocItemDetail;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.util.InvalidPermissionsException;
import za.co.lannelor.util.LicenceUtil;

public abstract class PdfUtil {

    /**
     * Set before the background setup starts so repeated calls skip it, and reset to false if
     * setup throws so a later call retries.
     */
    public static boolean initialized = false;

    public static synchronized void setupSoldeBex() {
        if (PDFNet.hasBeenInitialized() || initialized) {
            return;
        }
        initialized = true;
        // Setup runs on AsyncTask's executor, so this method returns before initialization
        // completes.
        AsyncTask.execute(() -> {
            try {
                Context context = LannelorApplication.one().getApplicationContext();
                AppUtils.initializePDFNetApplication(context, context.getString(R.string.SOLDEBEX_LICENCE_KEY));
                // The viewer cache is 100 MiB: 100 * 1024 * 1024 = 104,857,600 bytes.
                PDFNet.setViewerCache(100 * 1024 * 1024, false);
                PDFNet.setDefaultDiskCachingEnabled(true);
                PDFNet.setColorManagement(0);
                // set compatVectorFromResourcesEnabled to true so we can use vector drawables on old APIs with appcompat_v7
                AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            } catch (Exception e) {
                Timber.w(e, "Error setting up SoldeBex.");
                initialized = false; //something went wrong, so we can try again next time
            }
        });
    }

    @SneakyThrows
    public static PDFDoc getBook(File pdfFile) {
        setupSoldeBex();
        return new PDFDoc(pdfFile.getAbsolutePath());
    }

    @SneakyThrows
    public static PDFDoc getBook(UserLibraryItem userLibraryItem, LicenceKey licenceKey) {
        PDFDoc mBook = null;
        File pdfFile = userLibraryItem.getFile();
        if (pdfFile != null) {
            mBook = PdfUtil.getBook(pdfFile);
            // Only encrypted items with a licence key are unlocked; unencrypted items, or a null
            // key, return the document as opened.
            if (licenceKey != null && userLibraryItem.isEncrypted()) {
                String password = LicenceUtil.decryptAsString(licenceKey.getLicenceKey());
                if (password.length() > 0 ) {
                    // An empty decrypted password and a password the security handler rejects both
                    // raise InvalidPermissionsException, with different messages.
                    if (!mBook.initStdSecurityHandler(password)) {
                        throw new InvalidPermissionsException("Invalid permissions.");
                    }
                } else {
                    throw new InvalidPermissionsException("Invalid unlock key.");
                }
            }
        } else {
            throw new InvalidPermissionsException("Could not get file from disk");
        }
        return mBook;
    }


    public static ArrayList<TocItem> getToc(UserLibraryItem userLibraryItem, LicenceKey licenceKey) {
        ArrayList<TocItem> list = new ArrayList<>();
        // Any failure, including a permission error from getBook, is logged and yields the empty
        // list.
        try {
            PDFDoc book = PdfUtil.getBook(userLibraryItem, licenceKey);
            Bookmark bookmark = book.getFirstBookmark();
            list = getFlattenedTocList(bookmark);
        } catch (Exception e) {
            Timber.w(e, "Error getting toc.");
        }
        return list;
    }

    @SneakyThrows
    public static ArrayList<TocItem> getFlattenedTocList(Bookmark bookmark) {
        ArrayList<TocItem> tocItems = new ArrayList<>();
        // Walks siblings with getNext and visits each parent's children right after it, so the
        // order is depth-first: A, A.1, A.2, B.
        while (bookmark.isValid()) {
            try {
                int page = getFuzzyBookMarkPage(bookmark, -1);
                TocItemDetail tocItemDetail = new TocItemDetail(page, bookmark.getTitle());
                TocItem tocItem = new TocItem();
                tocItem.setItem(tocItemDetail);
                // Indent 1 maps to level 0, which the adapter shows with no tab.
                tocItem.setLevel(bookmark.getIndent() - 1);
                tocItems.add(tocItem);
                if (bookmark.hasChildren()) {
                    tocItems.addAll(getFlattenedTocList(bookmark.getFirstChild()));
                }
            }catch (PDFNetException e) {
                // skip bookmarks that cannot be read
            } finally {
                // Advancing in finally moves on even when reading this bookmark threw, so one bad
                // entry does not stop the loop.
                bookmark = bookmark.getNext();
            }
        }
        return tocItems;
    }

    public static int getFuzzyBookMarkPage(Bookmark bookmark, int defaultValue) {
        int ret = defaultValue;

        try {
            Timber.d("Page: %s %s", bookmark.getTitle(), bookmark.getIndent());

            Action action = bookmark.getAction();
            if (action.isValid()) {
                Destination dest = action.getDest();

                if (dest.isValid()) {
                    // The page comes from the destination; ret keeps the default when the action
                    // or destination is invalid.
                    ret = dest.getPage().getIndex();
                }
            }

            // if a document has hierarchical bookmarks without destinations,
            // we will get a position by looking into the descendants.
            if (ret <= -1 && bookmark.hasChildren()) {
                Bookmark child = bookmark.getFirstChild();
                return getFuzzyBookMarkPage(child, defaultValue);
            }
        } catch (Exception e) {

        }

        // An exception leaves ret at its value so far, which is the default unless a destination
        // page was already read.
        return ret;
    }
}

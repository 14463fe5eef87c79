/*
 * Opens an epub library item with the epublib reader, using a decrypting reader for encrypted
 * items. Also flattens a book's table of contents into a depth-first list of TocItems, each
 * recording its nesting level.
 */
package za.co.lannelor.epub;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;

import timber.log.Timber;

import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.TocItem;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.epub.util.EncryptedEpubReader;
import za.co.lannelor.util.LicenceUtil;

public abstract class EpubUtil {
    public static Book getBook(UserLibraryItem userLibraryItem, LicenceKey licenceKey)
            throws Exception {
        // The zip is closed only when opening fails; on success it stays open because the lazily
        // read book loads its resources from it later.
        ZipFile zipFile = null;
        Book book;

        try {
            zipFile = new ZipFile(userLibraryItem.getFile());

            EpubReader epubReader;

            if (userLibraryItem.isEncrypted()) {
                epubReader = new EncryptedEpubReader(LicenceUtil.getLicenceKeyCipher(licenceKey));
            } else {
                epubReader = new EpubReader();
            }

            book = epubReader.readEpubLazy(zipFile, "UTF-8");
        } catch (Exception e) {
            Timber.w(e, "Error opening library item.");
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception closeError) {
                    Timber.w(closeError, "Error closing library item.");
                }
            }
            // The original exception is rethrown after logging, so callers such as the search task
            // see the failure.
            throw e;
        }

        return book;
    }

    public static ArrayList getToc(Book book) {
        ArrayList toc = new ArrayList();

        // A null book yields an empty list instead of an error.
        if (book != null) {
            toc = getBookmarkList(book.getTableOfContents().getTocReferences(), 0);
        }

        return toc;
    }

    /**
     * Example: a level-0 chapter with two sections produces [chapter 0, section 1, section 1],
     * each parent placed directly before its children.
     */
    public static ArrayList getBookmarkList(List tableOfContents, int level) {
        final ArrayList bookmarks = new ArrayList();

        for (Object item : tableOfContents) {
            TocItem tocItem = new TocItem();
            final TOCReference tocReference = (TOCReference) item;
            tocItem.setItem(tocReference);
            tocItem.setLevel(level);
            bookmarks.add(tocItem);

            if (tocReference.getChildren().size() > 0) {
                bookmarks.addAll(getBookmarkList(tocReference.getChildren(), level + 1));
            }
        }

        return bookmarks;
    }
}

/*
 * Watches for bookmark content changes on the handler's thread and, when the changed URI yields a
 * bookmark id, asks SyncUtil to push that bookmark.
 */
package za.co.lannelor.observer;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import timber.log.Timber;

import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.SyncUtil;

public class BookmarkChangeObserver extends ContentObserver{

    public BookmarkChangeObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Timber.d("bookmark changed");

        String bookmarkId = LannelorContract.Bookmarks.getBookmarkId(uri);
        // Only a URI that resolves to an id triggers a push; a null id is silently ignored.
        if (bookmarkId != null) {
            SyncUtil.pushBookmark(bookmarkId);
        }
    }
}

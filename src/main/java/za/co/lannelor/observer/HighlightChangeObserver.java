/*
 * Watches for highlight content changes on the handler's thread and, when the changed URI yields a
 * highlight id, asks SyncUtil to push that highlight.
 */
package za.co.lannelor.observer;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import timber.log.Timber;

import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.SyncUtil;

public class HighlightChangeObserver extends ContentObserver {

    public HighlightChangeObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Timber.d("highlight changed");

        String highlightId = LannelorContract.Highlights.getHighlightId(uri);
        // Only a URI that resolves to an id triggers a push; a null id is silently ignored.
        if (highlightId != null) {
            SyncUtil.pushHighlight(highlightId);
        }
    }
}

/*
 * Watches for note content changes on the handler's thread and, when the changed URI yields a note
 * id, asks SyncUtil to push that note.
 */
package za.co.lannelor.observer;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import timber.log.Timber;

import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.SyncUtil;

public class NoteChangeObserver extends ContentObserver {

    public NoteChangeObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Timber.d("note changed");

        String noteId = LannelorContract.Notes.getNoteId(uri);
        // Only a URI that resolves to an id triggers a push; a null id is ignored.
        if (noteId != null) {
            SyncUtil.pushNote(noteId);
        }
    }
}

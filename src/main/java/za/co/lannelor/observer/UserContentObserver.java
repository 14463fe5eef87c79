/*
 * Owns one background handler thread and the three content observers for highlights, notes and
 * bookmarks, so their change callbacks run off the main thread. The constructor starts the thread,
 * builds all three observers on one shared handler, and registers them straight away. cleanUp
 * interrupts the thread and unregisters each observer. Because construction already registers the
 * observers, each instance needs a matching cleanUp.
 */
package za.co.lannelor.observer;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.provider.LannelorContract;

public class UserContentObserver {

    public HandlerThread mHandlerThread;
    public HighlightChangeObserver highlightChangeObserver;
    public NoteChangeObserver noteChangeObserver;
    public BookmarkChangeObserver bookmarkChangeObserver;

    public UserContentObserver() {

        mHandlerThread = new HandlerThread("UserContent");
        if (!mHandlerThread.isAlive()) {
            mHandlerThread.start();
        }
        // getLooper blocks until the started thread has created its looper, so the handler below
        // is bound to the background thread.
        Looper looper = mHandlerThread.getLooper();
        final Handler handler = new Handler(looper);
        highlightChangeObserver = new HighlightChangeObserver(handler);
        noteChangeObserver = new NoteChangeObserver(handler);
        bookmarkChangeObserver = new BookmarkChangeObserver(handler);

        registerObservers();
    }

    public final void registerObservers() {
        ContentResolver contentResolver = LannelorApplication.one().getContentResolver();
        // The true flag also matches descendant URIs, so a change to a single item below each
        // changed-URI reaches the observer with that item's own URI.
        contentResolver.registerContentObserver(
                LannelorContract.Highlights.buildHighlightChangedUri(),
                true, highlightChangeObserver);
        contentResolver.registerContentObserver(
                LannelorContract.Notes.buildNoteChangedUri(),
                true, noteChangeObserver);
        contentResolver.registerContentObserver(
                LannelorContract.Bookmarks.buildBookmarkChangedUri(),
                true, bookmarkChangeObserver);
    }

    public void cleanUp() {

        mHandlerThread.interrupt();

        Context context = LannelorApplication.one();
        context.getContentResolver().unregisterContentObserver(highlightChangeObserver);
        context.getContentResolver().unregisterContentObserver(noteChangeObserver);
        context.getContentResolver().unregisterContentObserver(bookmarkChangeObserver);
    }

}

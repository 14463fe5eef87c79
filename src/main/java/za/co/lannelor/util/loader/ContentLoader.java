/*
 * Wraps a LoaderManager cursor query. The constructor stores the query pieces, picks a free loader
 * ID and starts loading at once. The callbacks then build a CursorLoader from those pieces and
 * pass each result to the host. A pause followed by a resume clears the host's content and
 * restarts the query; a resume with no earlier pause does nothing. The query fields are read in
 * onCreateLoader, so changing them takes effect only on the next restart.
 */
package za.co.lannelor.util.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.Random;

import timber.log.Timber;

public class ContentLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    public Context ctx;
    public ContentLoaderInterface host;
    public int loaderID;
    public LoaderManager loaderManager;
    public Uri uri;
    public String selection;
    public String[] parameters;
    public String sortOrder;
    /**
     * Set by onPause, then read and cleared by onResume.
     */
    public boolean mWasPaused = false;

    public ContentLoader(LoaderManager loaderManager, Context ctx, ContentLoaderInterface host,
                         Uri uri, String selection, String[] parameters, String sortOrder) {
        this.ctx = ctx;
        this.host = host;
        this.uri = uri;
        this.selection = selection;
        this.parameters = parameters;
        this.sortOrder = sortOrder;
        final Random number = new Random();
        // The ID falls in the range 1 to 100 and is not already in use on this loader manager.
        do {
            loaderID = number.nextInt(100) + 1;
        } while (loaderManager.getLoader(loaderID) != null);
        this.loaderManager = loaderManager;
        // initLoader with an unused ID calls onCreateLoader, which reads the query fields, so they
        // must all be assigned before this line.
        loaderManager.initLoader(loaderID, null, this);
    }

    public void onPause() {
        mWasPaused = true;
    }

    public void onResume() {
        if (mWasPaused) {
            Timber.d(  "OnResume: Restart loader");
            // The host drops its old rows before the restart, so stale data is not shown while the
            // new query runs.
            host.resetContent();
            loaderManager.restartLoader(loaderID, null, this);
        }
        // Cleared in both branches, so a second resume without a pause in between does not restart
        // the query.
        mWasPaused = false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Timber.d("onCreateLoader#%s ,%s", id ,selection);
        // Create a new CursorLoader with the following query parameters.
        return new CursorLoader(this.ctx, uri, null, selection, parameters, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results carrying any other loader ID are ignored.
        if (loader.getId() == loaderID) {
            Timber.d("onLoaderFinished#%s ",loader.getId());
            host.contentLoaded(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Timber.d("onLoaderReset#%s ",loader.getId());
        // The cursor handed out earlier is about to be closed, so the host must stop using it.
        host.resetContent();
    }

    /**
     * contentLoaded can be called more than once, after each restart and whenever the CursorLoader
     * delivers fresh data.
     */
    public interface ContentLoaderInterface {
        void contentLoaded(Cursor cursor);
        void resetContent();
    }

}

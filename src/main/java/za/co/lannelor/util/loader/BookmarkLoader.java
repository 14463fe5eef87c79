/*
 * Queries the signed-in user's non-deleted bookmarks for one asset, newest first. The query runs
 * through a ContentLoader that starts at construction and reports cursors to the host. The owner
 * forwards onPause and onResume so that the list reloads after a pause.
 */
package za.co.lannelor.util.loader;

import android.content.Context;
import android.net.Uri;

import androidx.loader.app.LoaderManager;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.provider.LannelorContract;

public class BookmarkLoader {

    public ContentLoader contentLoader;

    public BookmarkLoader(LoaderManager loaderManager, Context ctx, long assetId, ContentLoader.ContentLoaderInterface host){
        Uri uri = LannelorContract.Bookmarks.buildBookmarksUri();

        String sortOrder = "BOOKMARK.CREATED_DATE DESC";

        // Get user details
        int _userId = LannelorApplication.getAuthCredentials().getUserId();
        String selection =
                "BOOKMARK.ASSET_ID = ? AND BOOKMARK._user_id = ? AND BOOKMARK.deleted = 0";
        // The values bind to the two placeholders in order: the asset ID, then the user ID.
        String[] parameters = new String[]{String.valueOf(assetId), String.valueOf(_userId)};
        // Create content loader
        contentLoader = new ContentLoader(loaderManager, ctx, host, uri, selection, parameters, sortOrder);

    }

    public void onPause(){
        contentLoader.onPause();
    }

    public void onResume(){
        contentLoader.onResume();
    }

}

/*
 * Queries the signed-in user's non-deleted highlights for one asset, oldest first. The query runs
 * through a ContentLoader, which starts loading as soon as it is constructed and hands cursors to
 * the host. The owner must forward onPause and onResume so that the query reruns after a pause.
 */
package za.co.lannelor.util.loader;

import android.content.Context;
import android.net.Uri;

import androidx.loader.app.LoaderManager;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.provider.LannelorContract;

public class AnnotationLoader {

    public ContentLoader contentLoader;

    public AnnotationLoader(LoaderManager loaderManager, Context ctx, long assetId, ContentLoader.ContentLoaderInterface host){
        Uri uri = LannelorContract.Highlights.buildHighlightLocationUri();

        // Get user details
        int _userId = LannelorApplication.getAuthCredentials().getUserId();
        String sortOrder = "highlight.createdDate ASC";
        String selection =
                "highlight.asset_id = ?  AND highlight._user_id = ? AND highlight.deleted = 0";
        // Placeholders are filled in order: the asset ID, then the user ID.
        String[] parameters = new String[]{String.valueOf(assetId),String.valueOf(_userId)};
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

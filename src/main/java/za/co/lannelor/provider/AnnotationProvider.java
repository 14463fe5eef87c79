/*
 * Sends content change notifications for annotations so observers of the matching URIs refresh.
 * Each method looks an annotation up through HighlightRepo or BookmarkRepo, builds a URI from
 * LannelorContract out of the row's guid or id, and calls notifyChange on the given
 * LannelorProvider. If no matching row is found, no notification is sent. updateLocation checks
 * highlights before bookmarks, so a location holding both only reports the highlight.
 */
package za.co.lannelor.provider;

import android.net.Uri;

import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.repository.BookmarkRepo;
import za.co.lannelor.repository.HighlightRepo;

public abstract class AnnotationProvider {
       /**
        * Notifies for the annotation stored at a location. A highlight wins over a bookmark; only
        * when no highlight matches is the bookmark table queried. The two paths build different
        * URI kinds: a highlight "changed" URI from the guid, but a bookmark item URI from the
        * numeric id.
        */
       public static void updateLocation(String location_id, LannelorProvider provider) {
        Uri uri = null;

        //find highlight by locationId.
        Highlight highlight = HighlightRepo.findOneByLocationId(location_id);

        if (highlight != null) {
            uri = LannelorContract.Highlights.buildHighlightItemChangedUri(highlight.getGuid());
        }
        else {
            //No highlight at this location, find bookmark.
            Bookmark bookmark = BookmarkRepo.findOneByLocationId(location_id);
            if (bookmark != null) {
                uri = LannelorContract.Bookmarks.buildBookmarksItemUri(bookmark.getId());
            }
        }

        // uri stays null when neither lookup finds a row, and then nothing is notified.
        if (uri != null) {
            provider.notifyChange(uri);
        }
    }

    /**
     * id is matched against the highlight "id" column, not "_id", and the notification URI is
     * built from the highlight's guid.
     */
    public static void highlightChanged(String id, LannelorProvider provider) {

        //find highlight by id.
        Highlight highlight = HighlightRepo.findOneBy(id);

        if(highlight == null) return;

        Uri uri = LannelorContract.Highlights.buildHighlightItemChangedUri(highlight.getGuid());

        if (uri != null) {
            provider.notifyChange(uri);
        }
    }

    /**
     * The bookmark is matched on its "ID" column among rows with deleted = 0, so a soft-deleted
     * bookmark triggers no notification.
     */
    public static void insertBookmark(String id, LannelorProvider provider) {
        Bookmark bookmark = BookmarkRepo.findOneByBookmarkId(id);

        if (bookmark == null) return;

        Uri uri = LannelorContract.Bookmarks.buildBookmarkItemChangedUri(bookmark.getGuid());

        if (uri != null) {
            provider.notifyChange(uri);
        }
    }

    }

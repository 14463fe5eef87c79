/*
 * Reads and writes bookmark rows through the app's ContentResolver with LannelorContract URIs,
 * turning cursor rows into Bookmark objects. Single-row lookups return the first matching row or
 * null, and list lookups return an empty list when nothing matches or the cursor is null. Removal
 * is a soft delete that sets deleted to true, and most lookups filter on deleted = 0, so removed
 * bookmarks drop out of them. Every cursor is closed before its method returns.
 */
package za.co.lannelor.repository;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Location;
import za.co.lannelor.provider.LannelorContract;

public abstract class BookmarkRepo {

    /**
     * Inserts the same bookmark values twice, once at the collection URI and once at the item URI
     * for the bookmark's id, then inserts the location values when a location is given.
     */
    public static void handleSync(ContentResolver resolver, Bookmark bookmark, Location l) {
        resolver.insert(LannelorContract.Bookmarks.buildBookmarksUri(),
                LannelorContract.Bookmarks.toValues(bookmark)
        );

        resolver.insert(LannelorContract.Bookmarks.buildBookmarksItemUri(bookmark.getId()),
                LannelorContract.Bookmarks.toValues(bookmark)
        );


        if (l != null) {
            resolver.insert(LannelorContract.Locations.buildLocationUri(),
                    LannelorContract.Locations.toValues(l)
            );
        }
    }

    /**
     * The caller's selection is passed unchanged, so deleted rows are included unless the
     * selection excludes them.
     */
    public static List findBy(String selection, String[] selectionArgs) {
        List rBookmarks = new ArrayList<>();

        ContentResolver resolver = LannelorApplication.one().getApplicationContext().getContentResolver();
        Cursor cursor = resolver.query(
                LannelorContract.Bookmarks.buildBookmarksUri(),
                null,
                selection,
                selectionArgs,
                null
        );

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Putting the cursor before the first row lets the moveToNext loop visit row 0
                // too.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    rBookmarks.add(LannelorContract.Bookmarks.fromCursor(cursor));
                }
            }
            cursor.close();
        }
        return rBookmarks;
    }

    /**
     * All three values are bound as strings, e.g. userId 7, asset "A1", page 3 bind as ["7", "A1",
     * "3"]; only non-deleted rows match.
     */
    public static Bookmark findOneByUserIdAndAssetIdAndPage(long userId, String assetId, int page) {
        Bookmark bookmark = null;
        ContentResolver resolver = LannelorApplication.one().getApplicationContext().getContentResolver();
        Cursor cursor = resolver.query(
                LannelorContract.Bookmarks.buildBookmarksUri(),
                null,
                "USER_ID = ? AND ASSET_ID = ? AND PAGE = ? AND deleted = 0",
                new String[]{String.valueOf(userId), String.valueOf(assetId), Integer.toString(page)},
                null
        );

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                bookmark = LannelorContract.Bookmarks.fromCursor(cursor);
            }
            cursor.close();
        }

        return bookmark;
    }

    /**
     * Only non-deleted bookmarks at the location match; with several, the first row returned is
     * used.
     */
    public static Bookmark findOneByLocationId(String locationId) {
        Bookmark bookmark = null;
        ContentResolver resolver = LannelorApplication.one().getApplicationContext().getContentResolver();
        Cursor cursor = resolver.query(
                LannelorContract.Bookmarks.buildBookmarksUri(),
                null,
                "location_id = ? AND deleted = 0",
                new String[]{locationId},
                null
        );

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                bookmark = LannelorContract.Bookmarks.fromCursor(cursor);
            }
            cursor.close();
        }

        return bookmark;
    }

    /**
     * Matches the "ID" column, which differs from the "_id" key used by findOneByID and the
     * removal methods.
     */
    public static Bookmark findOneByBookmarkId(String id) {
        Bookmark bookmark = null;
        ContentResolver resolver = LannelorApplication.one().getApplicationContext().getContentResolver();
        Cursor cursor = resolver.query(
                LannelorContract.Bookmarks.buildBookmarksUri(),
                null,
                "ID = ? AND deleted = 0",
                new String[]{id},
                null
        );

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                bookmark = LannelorContract.Bookmarks.fromCursor(cursor);
            }
            cursor.close();
        }

        return bookmark;
    }

    /**
     * Looks up by the "_id" key with no deleted filter, so a soft-deleted bookmark can still be
     * returned.
     */
    public static Bookmark findOneByID(String id) {
        Bookmark bookmark = null;
        ContentResolver resolver = LannelorApplication.one().getApplicationContext().getContentResolver();
        Cursor cursor = resolver.query(
                LannelorContract.Bookmarks.buildBookmarksUri(),
                null,
                "_id = ?",
                new String[]{id},
                null
        );

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                bookmark = LannelorContract.Bookmarks.fromCursor(cursor);
            }
            cursor.close();
        }

        return bookmark;
    }

    /**
     * Soft delete: the row stays in the table with deleted set to true, selected by its "_id" key.
     */
    public static void removeOne(Bookmark bookmark) {
        Context context = LannelorApplication.one().getApplicationContext();
        ContentValues values = new ContentValues();
        values.put("deleted",true);

        context.getContentResolver().update(
                LannelorContract.Bookmarks.buildBookmarksUri(),
                values,
                "_id = ?",
                new String[]{String.valueOf(bookmark.getId())});
    }

    public static void removeOneByUserIdAndAssetIdAndPage(long userId, String assetId, int page) {
        // The lookup only sees non-deleted bookmarks, so an already-removed or absent bookmark
        // makes this return without any update.
        Bookmark bookmark = BookmarkRepo.findOneByUserIdAndAssetIdAndPage(userId, assetId, page);
        if (bookmark == null) {
            return;
        }
        Context context = LannelorApplication.one().getApplicationContext();
        ContentValues values = new ContentValues();
        values.put("deleted",true);

        context.getContentResolver().update(
                LannelorContract.Bookmarks.buildBookmarksUri(),
                values,
                "_id = ?",
                new String[]{String.valueOf(bookmark.getId())});
    }
}

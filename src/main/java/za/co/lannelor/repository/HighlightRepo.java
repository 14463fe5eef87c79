/*
 * Reads highlight rows through the ContentResolver and turns them into Highlight objects with
 * LannelorContract. Single-row lookups return the first match or null, and list lookups return an
 * empty list when nothing matches or the cursor is null. The lookups use different key columns:
 * "_id", "id", "location_id", "USER_ID" and "_user_id". Only hasHighlightsForProduct excludes
 * deleted rows. Cursors are closed before returning.
 */
package za.co.lannelor.repository;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.provider.LannelorContract;

public abstract class HighlightRepo {

    /**
     * Matches the "_id" key and includes rows marked deleted.
     */
    public static Highlight findOneByID(String id) {
        Highlight highlight = null;
        ContentResolver resolver = LannelorApplication.one().getApplicationContext().getContentResolver();
        Cursor cursor = resolver.query(
                LannelorContract.Highlights.buildHighlightUri(),
                null,
                "_id = ?",
                new String[]{id},
                null
        );

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                highlight = LannelorContract.Highlights.fromCursor(cursor);
            }
            cursor.close();
        }

        return highlight;
    }

    /**
     * The selection is passed unchanged; a null selection returns every highlight row.
     */
    public static List findBy(String selection, String[] selectionArgs) {
        List rHighlights = new ArrayList<>();

        ContentResolver resolver = LannelorApplication.one().getApplicationContext().getContentResolver();
        Cursor cursor = resolver.query(
                LannelorContract.Highlights.buildHighlightUri(),
                null,
                selection,
                selectionArgs,
                null
        );

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Moving before the first row lets the loop start at row 0.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    rHighlights.add(LannelorContract.Highlights.fromCursor(cursor));
                }
            }
            cursor.close();
        }
        return rHighlights;
    }

    /**
     * Matches the "id" column, not "_id"; String.valueOf on the String argument turns null into
     * the text "null".
     */
    public static Highlight findOneBy(String id) {
        Highlight highlight = null;
        ContentResolver resolver = LannelorApplication.one().getApplicationContext().getContentResolver();
        Cursor cursor = resolver.query(
                LannelorContract.Highlights.buildHighlightUri(),
                null,
                "id = ?",
                new String[]{String.valueOf(id)},
                null
        );

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                highlight = LannelorContract.Highlights.fromCursor(cursor);
            }
            cursor.close();
        }

        return highlight;
    }

    /**
     * No deleted filter is applied here, so AnnotationProvider can notify for a location whose
     * highlight is marked deleted.
     */
    public static Highlight findOneByLocationId(String locationId) {
        Highlight highlight = null;
        ContentResolver resolver = LannelorApplication.one().getApplicationContext().getContentResolver();
        Cursor cursor = resolver.query(
                LannelorContract.Highlights.buildHighlightUri(),
                null,
                "location_id = ?",
                new String[]{locationId},
                null
        );

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                highlight = LannelorContract.Highlights.fromCursor(cursor);
            }
            cursor.close();
        }

        return highlight;
    }


    /**
     * Filters on the "USER_ID" column, while hasHighlightsForProduct filters on "_user_id".
     */
    public static List<Highlight> findAllByUserId(int userId) {
        List<Highlight> highlights = new ArrayList<>();

        ContentResolver resolver = LannelorApplication.one().getContentResolver();
        Cursor cursor = resolver.query(
                LannelorContract.Highlights.buildHighlightUri(),
                null,
                "USER_ID = ?",
                new String[]{String.valueOf(userId)},
                null
        );

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    highlights.add(LannelorContract.Highlights.fromCursor(cursor));
                }
            }
            cursor.close();
        }

        return highlights;
    }


    /**
     * Returns false without a query when no user is signed in; otherwise it checks the signed-in
     * user's highlights for the given asset id, treating any deleted value other than 1 as live.
     * All matching rows are loaded only to test the list size.
     */
    public static boolean hasHighlightsForProduct(long project_id) {
        if (!LannelorApplication.getAuthCredentials().isAuthenticated()) {
            return false;
        }

        List<Highlight> aHighlights = HighlightRepo.findBy("_user_id = ? AND asset_id = ? AND deleted != 1 ", new String[]{String.valueOf(LannelorApplication.getAuthCredentials().getUserId()), String.valueOf(project_id)});

        return aHighlights.size() > 0;
    }
}

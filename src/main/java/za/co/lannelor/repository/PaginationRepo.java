/*
 * Stores and sums per-chapter page counts for an asset laid out at a given display size and font
 * size. Each Pagination row holds the page count of one chapter for one combination of asset,
 * display size and font size. saveNumPages updates or inserts such a row, and the read methods go
 * through where or findOneWhere, which query the paginations URI and map rows with
 * Paginations.fromCursor.
 */
package za.co.lannelor.repository;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Pagination;
import za.co.lannelor.provider.LannelorContract.Paginations;

public abstract class PaginationRepo {

    /**
     * Adds up the page counts of every chapter row for this asset and layout; for example,
     * chapters of 12, 8 and 20 pages give 40, and no rows give 0.
     */
    public static int numPagesForAsset(String assetId, String displaySize, int fontSize) {
        List paginations = where("assetId = ? AND displaySize = ? AND fontSize = ?",
                new String[]{String.valueOf(assetId), displaySize, String.valueOf(fontSize)});
        int pageNum = 0;
        ListIterator iterator = paginations.listIterator();
        while(iterator.hasNext()) {
            Pagination pagination = (Pagination) iterator.next();
            pageNum += pagination.getPageCount();
        }
        return pageNum;
    }

    /**
     * Reads one chapter's page count; if several rows match, only the first one returned counts,
     * and no match gives 0.
     */
    public static int numPagesForChapter(String assetId, String displaySize, int fontSize, long chapterHref) {
        List paginations = where("assetId = ? AND displaySize = ? AND fontSize = ? AND chapter = ?",
                new String[] {String.valueOf(assetId), displaySize, String.valueOf(fontSize), String.valueOf(chapterHref)});
        if(paginations.size() > 0)
            return ((Pagination)paginations.get(0)).getPageCount();
        else
            return 0;
    }

    public static List itemsFor(String assetId, String displaySize, int fontSize) {
        return where("assetId = ? AND displaySize = ? AND fontSize = ?",
                new String[]{String.valueOf(assetId), displaySize, String.valueOf(fontSize)});
    }

    /**
     * Updates or inserts a chapter's page count. A row with the same asset, layout and chapter has
     * its count replaced; otherwise a new row is inserted with all five fields set.
     */
    public static void saveNumPages(String assetId, String displaySize, int fontSize, int chapterIndex, int numPages) {
        Pagination pagination = findOneWhere("assetId = ? AND displaySize = ? AND fontSize = ? AND chapter = ?",
                new String[]{String.valueOf(assetId), displaySize, String.valueOf(fontSize), String.valueOf(chapterIndex)});
        ContentResolver contentResolver = LannelorApplication.one().getContentResolver();

        if(pagination != null) {
            pagination.setPageCount(numPages);
            // Updates through the found row's own item URI, so the selection clause is not
            // repeated.
            contentResolver.update(Paginations.buildPaginationItemUri(pagination.getId()), Paginations.toValues(pagination), null, null);
        } else {
            pagination = new Pagination();
            pagination.setPageCount(numPages);
            pagination.setDisplaySize(displaySize);
            pagination.setFontSize(fontSize);
            pagination.setChapter(chapterIndex);
            pagination.setAssetId(assetId);

            contentResolver.insert(Paginations.buildPaginationUri(), Paginations.toValues(pagination));
        }

    }

    /**
     * Runs the caller's selection against the paginations URI and maps every row. It returns an
     * empty list, never null, when the cursor is null or empty.
     */
    public static List where(String clause, String[] args) {
        List paginations = new ArrayList();
        Context context = LannelorApplication.one().getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(Paginations.buildPaginationUri(), null, clause, args, null);
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                // Moves to before the first row so that the moveToNext loop visits row 0 first.
                cursor.moveToPosition(-1);
                while(cursor.moveToNext()){
                    paginations.add(Paginations.fromCursor(cursor));
                }
            }
            cursor.close();
        }
        return paginations;
    }

    /**
     * Returns the first matching row or null; the caller's clause and arguments go into the query
     * unchanged.
     */
    public static Pagination findOneWhere(String clause, String[] args) {
        Pagination pagination = null;
        Context context = LannelorApplication.one();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(Paginations.buildPaginationUri(), null, clause, args, null);
        if(cursor != null) {
            if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                pagination = Paginations.fromCursor(cursor);
            }
            cursor.close();
        }
        return pagination;
    }
}

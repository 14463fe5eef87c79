/*
 * Reads and updates SnappBox rows through the content provider. findOneBy maps the first row that
 * matches a caller-supplied selection, optionally sorted, and update writes a box back by its id.
 */
package za.co.lannelor.repository;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.SnappBox;
import za.co.lannelor.provider.LannelorContract.Snappboxes;

public abstract class SnappboxRepo {

    /**
     * The first parameter is the selection clause and the second holds its arguments; this
     * overload passes no sort order.
     */
    public static SnappBox findOneBy(String isDefault, String[] strings) {
        return findOneBy(isDefault, strings, null);
    }

    public static SnappBox findOneBy(String isDefault, String[] strings, String sortOrder) {
        SnappBox snappBox = null;
        Context context = LannelorApplication.one().getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();

        // Only the first row in the returned order is mapped; the result is null when no rows
        // match.
        Cursor cursor = contentResolver.query(Snappboxes.buildSnappboxUri(), null, isDefault, strings, String.valueOf(sortOrder));
        if(cursor != null) {
            if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                snappBox = Snappboxes.fromCursor(cursor);
            }
            cursor.close();
        }
        return snappBox;
    }

    /**
     * Overwrites the row addressed by the box's id with all of the box's mapped values.
     */
    public static void update(SnappBox snappBox) {
        Context context = LannelorApplication.one().getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();

        contentResolver.update(Snappboxes.buildSnappboxItemUri(snappBox.getId()), Snappboxes.toValues(snappBox), null, null);

    }
}

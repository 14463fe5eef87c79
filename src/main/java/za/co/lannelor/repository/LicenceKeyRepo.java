/*
 * Looks up and deletes licence key rows through the application's content resolver, matching rows
 * on the USER_ID and ENTITY_ID columns. Both methods bind the two ids as string selection
 * arguments.
 */
package za.co.lannelor.repository;

import android.content.ContentResolver;
import android.database.Cursor;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.provider.LannelorContract.LicenceKeys;

public abstract class LicenceKeyRepo {

    /**
     * Maps only the first matching row to a LicenceKey, or returns null when the query gives no
     * cursor or no rows; the cursor is closed either way.
     */
    public static LicenceKey findOneByUserIdAndEntityId(int userId, long entityId) {
        LicenceKey licenceKey = null;
        ContentResolver contentResolver = LannelorApplication.one().getApplicationContext().getContentResolver();

        Cursor cursor = contentResolver.query(LicenceKeys.buildLicenceKeysUri(), null,
                "USER_ID = ? AND ENTITY_ID = ?", new String[]{String.valueOf(userId), String.valueOf(entityId)},
                null);
        if(cursor != null) {
            if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                licenceKey = LicenceKeys.fromCursor(cursor);
            }
            cursor.close();
        }
        return licenceKey;
    }

    /**
     * Deletes every row matching both ids; the number of deleted rows is not returned.
     */
    public static void removeOneByUserIdAndEntityId(int userId, long entityId) {
        ContentResolver contentResolver = LannelorApplication.one().getApplicationContext().getContentResolver();
        contentResolver.delete(LicenceKeys.buildLicenceKeysUri(), "USER_ID = ? AND ENTITY_ID = ?",
                new String[]{String.valueOf(userId), String.valueOf(entityId)});
    }
}

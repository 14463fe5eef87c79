/*
 * Looks up a user's library items in the content provider. The single-item helpers restrict a
 * product lookup to the signed-in user's id from the stored credentials and delegate to
 * findOneWhere. findAllWhere returns every row that matches a caller's selection.
 */
package za.co.lannelor.repository;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract.UserLibraryItems;

public abstract class UserLibraryItemRepo {

    /**
     * The selection filters only on product id and the current user's id, so it runs the same
     * query as findOneByProductId.
     */
    public static UserLibraryItem findOneByProductIdAndNotRemoved(long productId) {
        int userId = LannelorApplication.getAuthCredentials().getUserId();
        return findOneWhere("PRODUCT_ID = ? AND USER_ID = ?",
                new String[] { String.valueOf(productId), String.valueOf(userId) });
    }

    /**
     * Maps the first row that matches the clause, or returns null; any cursor that comes back is
     * closed before returning.
     */
    public static UserLibraryItem findOneWhere(String clause, String[] props) {
        UserLibraryItem result = null;
        Context context = LannelorApplication.one().getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(UserLibraryItems.buildUserLibraryItemsUri(),
                null, clause, props, null);

        if(cursor != null) {
            if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = UserLibraryItems.fromCursor(cursor);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Collects every matching row in cursor order. It returns an empty list, never null, when
     * nothing matches or the cursor is null.
     */
    public static List findAllWhere(String clause, String[] props) {
        Context context = LannelorApplication.one().getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(UserLibraryItems.buildUserLibraryItemsUri(), null, clause,
                props, null);

        List userLibraryItems = new ArrayList();
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    userLibraryItems.add(UserLibraryItems.fromCursor(cursor));
                }
            }
            cursor.close();
        }
        return userLibraryItems;
    }

    /**
     * Reads the user id on each call, so the result follows whichever user's credentials are
     * current.
     */
    public static UserLibraryItem findOneByProductId(long productId) {
        int userId = LannelorApplication.getAuthCredentials().getUserId();
        return findOneWhere("PRODUCT_ID = ? AND USER_ID = ?", new String[]{String.valueOf(productId), String.valueOf(userId)});
    }
}

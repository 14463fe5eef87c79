/*
 * Saves and loads AuthCredentials as user rows keyed by USER_ID. save asks findOneById whether a
 * row exists for the user id, then updates that row or inserts a new one.
 */
package za.co.lannelor.repository;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.provider.LannelorContract.Users;

public abstract class UserRepo {

    /**
     * Update-or-insert by user id; the lookup and the write are separate provider calls, not one
     * transaction.
     */
    public static void save(AuthCredentials credentials) {
        Context context = LannelorApplication.one().getApplicationContext();
        AuthCredentials storedCreds = findOneById(credentials.getUserId());
        if (storedCreds != null) {
            context.getContentResolver().update(Users.buildUsersUri(), Users.toValues(credentials),
                    "USER_ID = ?", new String[]{String.valueOf(credentials.getUserId())});
        } else {
            context.getContentResolver().insert(Users.buildUsersUri(), Users.toValues(credentials));
        }
    }

    /**
     * Maps the first row for the id to credentials, or returns null when no row matches.
     */
    public static AuthCredentials findOneById(int userId) {
        AuthCredentials credentials = null;
        ContentResolver contentResolver = LannelorApplication.one().getApplicationContext().getContentResolver();
        Cursor cursor = contentResolver.query(Users.buildUsersUri(), null, "USER_ID = ?",
                new String[]{String.valueOf(userId)}, null);

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                // Only NoSuchMethodError is caught here; because an unmappable row comes back as
                // null, save takes the insert branch for that user id.
                try {
                    credentials = Users.fromCursor(cursor);
                } catch (NoSuchMethodError e) {
                    // Leave credentials null when the row cannot be mapped
                }
            }
            cursor.close();
        }
        return credentials;
    }

}

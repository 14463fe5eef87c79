/*
 * Fetches one Location from the content provider by its id column, returning null when there is no
 * guid to look up or when no row matches.
 */
package za.co.lannelor.repository;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Location;
import za.co.lannelor.provider.LannelorContract.Locations;

public abstract class LocationRepo {

    public static Location findOneLocationByGuid(String locationGuid) {
        Location location = null;

        // A null guid returns null without querying the provider.
        if(locationGuid == null) {
            return null;
        }

        Context context = LannelorApplication.one().getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(Locations.buildLocationUri(),null,
                "id = ?", new String[] {locationGuid},null);

        // Only the first row is mapped, and the cursor is closed whether or not a row was found.
        if(cursor != null) {
            if(cursor.getCount() > 0 && cursor.moveToFirst()){
                location = Locations.fromCursor(cursor);
            }
            cursor.close();
        }
        return location;
    }
}

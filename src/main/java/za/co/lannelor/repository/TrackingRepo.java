package za.co.lannelor.repository;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.provider.LannelorContract.Trackings;

public abstract class TrackingRepo {

    /**
     * Selects the user's unsynced rows, meaning those with _updated at zero or below. Returns at
     * most limit rows in provider order; a limit of 0 or less yields an empty list.
     */
    public static List findByUserIdAndUpdated(int userId, int limit) {
        List itemTrackingList = new ArrayList();
        Context context = LannelorApplication.one();
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(Trackings.buildTrackingUri(), null,
                "_user_id = ? AND (_updated = ? OR _updated <= 0)",
                new String[] {String.valueOf(userId), String.valueOf(-2L)}, null);

        if(cursor !=null) {
            if(cursor.getCount() >0) {
                cursor.moveToPosition(-1);
                int count =0;
                while(cursor.moveToNext()){
                    if(count >= limit) {
                        break;
                    }
                    count++;
                    itemTrackingList.add(Trackings.fromCursor(cursor));
                }
            }
            cursor.close();
        }
        return itemTrackingList;
    }

    /**
     * Stamps the current time in milliseconds, a positive value, which drops these rows out of the
     * selection above. This marks every unsynced row for the user, including rows beyond any limit
     * used when reading.
     */
    public static void updateTrackingSynced(int userId) {
        ContentValues values = new ContentValues();
        values.put("_updated", new Date().getTime());
        Context context = LannelorApplication.one();
        ContentResolver resolver = context.getContentResolver();
        resolver.update(Trackings.buildTrackingUri(), values,
                "_user_id = ? AND (_updated = ? OR _updated <= 0)",
                new String[] {String.valueOf(userId), String.valueOf(-2L)});
    }
}

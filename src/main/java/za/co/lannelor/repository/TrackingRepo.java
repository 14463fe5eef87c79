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
     * The highest row id the last findByUserIdAndUpdated returned, so that updateTrackingSynced
     * marks only rows that were read, not events stored while they were being sent.
     */
    public static long lastReadId = 0;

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

        lastReadId = 0;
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
                    lastReadId = Math.max(lastReadId, cursor.getLong(cursor.getColumnIndexOrThrow(Trackings._ID)));
                }
            }
            cursor.close();
        }
        return itemTrackingList;
    }

    /**
     * Stamps the current time in milliseconds, a positive value, which drops these rows out of the
     * selection above. This marks the user's unsynced rows up to the last one read.
     */
    public static void updateTrackingSynced(int userId) {
        ContentValues values = new ContentValues();
        values.put("_updated", new Date().getTime());
        Context context = LannelorApplication.one();
        ContentResolver resolver = context.getContentResolver();
        resolver.update(Trackings.buildTrackingUri(), values,
                "_user_id = ? AND (_updated = ? OR _updated <= 0) AND _id <= ?",
                new String[] {String.valueOf(userId), String.valueOf(-2L), String.valueOf(lastReadId)});
    }
}

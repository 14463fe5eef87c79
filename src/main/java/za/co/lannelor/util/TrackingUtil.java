/*
 * Records app-usage events as rows through the content resolver at the tracking URI and requests a
 * tracking sync after each insert. Asset actions wrap the asset id in a small JSON object before
 * calling trackEvent. Reader actions pass the caller's string through as the data unchanged. Every
 * row also carries a meta JSON built by getMeta, and every event needs the current auth
 * credentials, because the user id is read for both the row and the meta.
 */
package za.co.lannelor.util;

import android.content.ContentValues;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;

import java.util.Date;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.provider.LannelorContract;

/**
 * This is a convenience class for tracking app usage events. All events are stored here and then
 * queued for syncing.
 */
public abstract class TrackingUtil {

    // Public Methods

    // Product Actions
    public static void trackOpen(final String asset) {
        // Also adds a breadcrumb to the Crashlytics log, so product opens show up in crash
        // reports.
        FirebaseCrashlytics.getInstance().log("Open product - "+asset);
        trackAssetAction("open", asset);
    }

    public static void trackClose(final String asset) {
        trackAssetAction("close", asset);
    }

    public static void trackIdle(final String asset) {
        trackAssetAction("idle", asset);
    }

    public static void trackDownload(final String asset) {
        Timber.v("Download product - "+asset);
        trackAssetAction("download", asset);
    }

    public static void trackDelete(final String asset) {
        Timber.v("Delete product - "+asset);
        trackAssetAction("delete", asset);
    }

    public static void trackArchive(final String asset) {

        Timber.v("Archive product - "+asset);
        trackAssetAction("archive", asset);
    }

    public static void trackUnarchive(final String asset) {

        Timber.v("Unarchive product - "+asset);
        trackAssetAction("unarchive", asset);
    }

    public static void trackOpenJournal(final String asset) {

        Timber.v("Open Journal - "+asset);
        trackAssetAction("open_journal", asset);
    }

    public static void trackPrint(final String asset) {

        Timber.v("Print - "+asset);
        trackAssetAction("print", asset);
    }

    // Reader Actions
    public static void trackPageChanged(final String meta) {
        trackEvent("pageChanged", meta);
    }

    public static void trackBookProgress(final String meta) {
        trackEvent("bookProgress", meta);
    }

    // Event Helpers

    public static void trackAssetAction(final String name, final String asset) {
        // Example: asset "abc" becomes the data string {"asset":"abc"}.
        final JsonObject obj  = new JsonObject();
        obj.addProperty("asset", asset);
        trackEvent(name, obj.toString());
    }

    public static void trackEvent(final String name, final String data) {

        Timber.i("Track event %s: %s", name, data);

        final AuthCredentials credentials = LannelorApplication.getAuthCredentials();
        final ContentValues values = new ContentValues();

        // One Date feeds both createdDate and the meta's devicetime, so both describe the same
        // instant.
        final Date now = new Date();
        final String meta = getMeta(now);

        values.put("createdDate", now.getTime());
        values.put("_updated", -2L);
        values.put("_user_id", credentials.getUserId());
        values.put("name", name);
        values.put("data", data);
        values.put("meta", meta);

        // The row is inserted before the sync request below, so that sync can pick it up.
        LannelorApplication.one().getContentResolver()
                .insert(LannelorContract.Trackings.buildTrackingUri(), values);

        // Sync tracking
        Bundle extras = new Bundle();
        // A sync is requested for every single event, not batched.
        extras.putBoolean("SYNC_TRACKING", true);
        LannelorApplication.getTrackingManager().syncContent(extras);
    }

    public static String getMeta(final Date datetime) {

        // String.valueOf makes the meta store the user id as a JSON string.
        final String userId = String.valueOf(LannelorApplication.getAuthCredentials().getUserId());
        final String devicetime = LocaleUtil.DATETIME_FORMAT_LOCAL.format(datetime);

        // Example output shape:
        // {"app":"Android","version":"6.7.2","deviceId":...,"userId":"...","devicetime":"..."}.
        final JsonObject obj = new JsonObject(); // The JSON
        obj.addProperty("app", "Android");
        obj.addProperty("version", "6.7.2");
        obj.addProperty("deviceId", DeviceRegisterUtil.getDeviceId());
        obj.addProperty("userId", userId);
        obj.addProperty("devicetime", devicetime);

        return obj.toString();
    }
}

/*
 * Uploads locally stored tracking events when started with SYNC_TRACKING set and the user is
 * authenticated and online. Each round first gathers the user's unsynced events. Archive and
 * unarchive events are first sent one by one to the action endpoint, and then every event that
 * parses is posted as one JSON array. On a 200 it calls TrackingRepo.updateTrackingSynced for the
 * user and recurses for the next round. A failed archive action empties the round, so nothing is
 * posted and the events stay unsynced.
 */
package za.co.lannelor.services;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.StreamSupport;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Tracking;
import za.co.lannelor.repository.TrackingRepo;
import za.co.lannelor.util.DeviceRegisterUtil;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.LocaleUtil;
import za.co.lannelor.util.SyncUtil;
import za.co.lannelor.util.api.LannelorApiUtil;

/**
 * Pushes locally recorded tracking events to the API.
 */
public class TrackingService extends LannelorIntentService {

    public TrackingService() {
        super("TrackingService");
    }

    @Override
    public void doWork(Intent intent) {
        super.doWork(intent);
        // The time is taken before the push, and LAST_SYNC_TRACKING is set only if the push does
        // not throw.
        Long now = System.currentTimeMillis();
        // Without this extra set to true, the service does nothing even when authenticated and
        // online.
        boolean sync = intent.getBooleanExtra("SYNC_TRACKING", false);

        AuthCredentials authCredentials = LannelorApplication.getAuthCredentials();

        if (authCredentials.isAuthenticated() && LannelorApplication.isNetworkAvailable()) {
            if (sync) {
                try {
                    Timber.d("Pushing tracking data ...");
                    pushTrackingData(authCredentials);
                    SyncUtil.LAST_SYNC_TRACKING = now;
                } catch (Exception e) {
                    Timber.e(e, "Error syncing tracking.");
                }
            }
        }
    }

    /**
     * Reads the asset id from the event's data JSON. Unreadable data returns true so one bad
     * record does not block the rest. The event name is added as a path segment, for example
     * "archive" gives <action endpoint>/archive, and the body is {"asset_id": id}. Only a 200
     * counts as success.
     */
    public final boolean performArchiveAction(Tracking tracking, AuthCredentials authCredentials) {
        final JsonParser parser = new JsonParser();
        String itemId;
        try {
            JsonObject parsedTrackingData = (JsonObject) parser.parse(tracking.getData());
            itemId = parsedTrackingData.get("asset").getAsString();
        } catch (Exception ex) {
            Timber.e(ex, "Skipping archive tracking with unreadable data - " + tracking.getData());
            return true;
        }

        String action = tracking.getName();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("asset_id", itemId);
        String endPoint = LannelorApiUtil.getActionEndpoint();
        Uri uri = Uri.parse(endPoint)
                .buildUpon()
                .appendPath(action)
                .build();

        boolean result = false;
        JsonResponse jsonResponse = LannelorApiUtil.postAsJsonObjectWithJsonResponse(
                this,
                uri.toString(),
                jsonObject);
        if (jsonResponse.getResponseCode() == 200) {
            result = true;
        }
        return result;
    }

    /**
     * Stops at the first failure and returns false. An empty list returns true.
     */
    public final boolean performArchiveActions(List<Tracking> trackings, AuthCredentials authCredentials) {
        boolean result = true;
        for (Tracking tracking : trackings) {
            result = performArchiveAction(tracking, authCredentials);
            if (!result) {
                break;
            }
        }
        return result;
    }

    public final JsonArray getUnsyncedItems(AuthCredentials authCredentials) {
        JsonArray jsonArray = new JsonArray();
        List<Tracking> actions = new ArrayList<>();
        List<Tracking> unsyncedTrackings = TrackingRepo.findByUserIdAndUpdated(authCredentials.getUserId(), 100);
        final JsonParser parser = new JsonParser();
        StreamSupport.stream(unsyncedTrackings).forEach(tracking -> {
            String action = tracking.getName();
            // Archive and unarchive events are sent to the action endpoint and also stay in the
            // tracking batch built below.
            if (action.equals("archive") || action.equals("unarchive")) {
                actions.add(tracking);
            }

            try {
                JsonObject trackingDataJsonObject = new JsonObject();
                String date = LocaleUtil.DATETIME_FORMAT_ISO.format(tracking.getCreatedDate());
                String trackingData = tracking.getData();
                String trackingMeta = tracking.getMeta();

                // Both data and meta must parse as JSON objects. A record that fails is logged and
                // left out of the array, but it may still be in the action list.
                final JsonObject parsedTrackingData = (JsonObject) parser.parse(trackingData);
                final JsonObject parsedMeta = (JsonObject) parser.parse(trackingMeta);

                // Each element has the form {"date": ISO time, "name", "data", "meta"}.
                trackingDataJsonObject.addProperty("date", date);
                trackingDataJsonObject.addProperty("name", action);
                trackingDataJsonObject.add("data", parsedTrackingData);
                trackingDataJsonObject.add("meta", parsedMeta);

                jsonArray.add(trackingDataJsonObject);
            } catch (Exception ex) {
                Timber.v(ex, "tracking data - " + tracking.getData());
                Timber.v(ex, "meta data - " + tracking.getMeta());
                Timber.e(ex, "error parsing tracking data - " + ex.getLocalizedMessage());
            }
        });

        // One failed archive action drops the whole batch, so pushTrackingData posts nothing this
        // run.
        if (!performArchiveActions(actions, authCredentials)) {
            return new JsonArray();
        }

        return jsonArray;
    }

    public final void pushTrackingData(AuthCredentials authCredentials) {

        JsonArray unsyncedItems = getUnsyncedItems(authCredentials);
        // An empty batch ends the recursion.
        if (unsyncedItems.size() > 0) {
            String uri = LannelorApiUtil.getTrackingEndpoint();
            JsonResponse jsonResponse = LannelorApiUtil
                    .postAsJsonArrayWithJsonResponse(this, Uri.parse(uri)
                            .buildUpon()
                            .appendQueryParameter("appId", LannelorApplication.APP_ID)
                            .appendQueryParameter("deviceId", DeviceRegisterUtil.getDeviceId())
                            .toString(), unsyncedItems);

            // Any other response code stops without marking records, so they are sent again on a
            // later sync.
            if (jsonResponse.getResponseCode() == 200) {
                TrackingRepo.updateTrackingSynced(authCredentials.getUserId());
                pushTrackingData(authCredentials);
            }
        }
    }
}

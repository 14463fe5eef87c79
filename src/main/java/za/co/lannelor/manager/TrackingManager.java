/*
 * Sends the user's unsynced tracking records to the tracking endpoint when doWork is asked to with
 * SYNC_TRACKING. Each batch is read from TrackingRepo and turned into JSON objects. Archive and
 * unarchive records are first posted one by one to the action endpoint, and if any of those fails
 * the batch is dropped. After a batch is posted with a 200 reply, the records are marked synced
 * and the next batch is fetched recursively. This continues until a batch is empty or a post
 * fails.
 */
package za.co.lannelor.manager;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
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

public class TrackingManager extends ContentManager {

    @Override
    public void doWork(Bundle extras) {
        // extras must not be null here, because getBoolean is called on it directly.
        super.doWork(extras);
        // The time is taken before pushing, so LAST_SYNC_TRACKING records when the sync started.
        long systemTimeMillis = System.currentTimeMillis();

        boolean syncTracking = extras.getBoolean("SYNC_TRACKING", false);

        final AuthCredentials authCredentials = LannelorApplication.getAuthCredentials();
        if (authCredentials.isAuthenticated() && LannelorApplication.isNetworkAvailable()) {
            if (syncTracking) {
                try {
                    Timber.d("Pushing tracking data ...");
                    pushTrackingData(authCredentials);
                    // This is updated only when pushTrackingData returns without throwing.
                    SyncUtil.LAST_SYNC_TRACKING = systemTimeMillis;

                } catch (Exception e) {
                    Timber.w(e, "Error syncing tracking.");
                }
            }
        }
    }

    /**
     * data must be a JSON object with an "asset" member, or the action is skipped. The tracking
     * name becomes the last path segment. Only 200 counts as success.
     */
    public final boolean performArchiveAction(Tracking tracking) {
        // Unreadable data returns true, so one bad record cannot block its batch on every retry.
        // For example, name archive with data {"asset":"7"} posts {"asset_id":"7"} to the action
        // endpoint plus /archive.
        String assetId;
        try {
            // If the data is valid JSON but not an object, the cast throws and the catch below
            // handles it.
            JsonObject jsonData = (JsonObject) JsonParser.parseString(tracking.getData());
            assetId = jsonData.get("asset").getAsString();
        } catch (Exception e) {
            Timber.w(e, "Skipping archive tracking with unreadable data - %s", tracking.getData());
            return true;
        }

        String action = tracking.getName();

        JsonObject obj = new JsonObject();
        obj.addProperty("asset_id", assetId);

        Uri.Builder urlBuilder = Uri.parse(LannelorApiUtil.getActionEndpoint())
                .buildUpon()
                .appendPath(action);

        JsonResponse result = LannelorApiUtil.postAsJsonObjectWithJsonResponse(context, urlBuilder.toString(), obj);

        return result.getResponseCode() == HttpURLConnection.HTTP_OK;
    }

    /**
     * This stops at the first failure. Actions already posted in this batch are posted again when
     * the batch is retried.
     */
    public final boolean performArchiveActions(List<Tracking> list) {
        for (Tracking tracking : list) {
            if (!performArchiveAction(tracking)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each record becomes {"meta"?, "date", "name", "data"}, and meta is left out when it is null.
     * A record whose data fails to parse is logged and left out of the result. An archive record
     * like that is still added to archiveList, because the switch runs before the try.
     */
    public final JsonArray getUnsyncedItems(AuthCredentials authCredentials) {
        JsonArray all = new JsonArray();

        List<Tracking> archiveList = new ArrayList<>();

        StreamSupport.stream(TrackingRepo
                .findByUserIdAndUpdated(authCredentials.getUserId(), 100)).forEach(item -> {
            Tracking tracking = (Tracking) item;
            String name = tracking.getName();

            switch (name) {
                case "archive":
                case "unarchive":
                    archiveList.add(tracking);
                    break;

                default:
                    break;
            }

            try {
                JsonObject nav = new JsonObject();
                String date = LocaleUtil.DATETIME_FORMAT_ISO.format(tracking.getCreatedDate());
                String data = tracking.getData();
                String metaData = tracking.getMeta();
                JsonObject jsonData = (JsonObject) JsonParser.parseString(data);

                if (metaData != null) {
                    JsonObject jsonMetaData = (JsonObject) JsonParser.parseString(metaData);
                    nav.add("meta", jsonMetaData);
                }
                nav.addProperty("date", date);
                nav.addProperty("name", name);
                nav.add("data", jsonData);

                all.add(nav);
            } catch (Exception e) {
                Timber.w(e,  "error parsing tracking data - " + e.getLocalizedMessage());
            }
        });

        // A failed action sends nothing, so no record is marked synced and all are retried.
        if (!performArchiveActions(archiveList)) {
            // An empty array makes pushTrackingData post nothing and stop.
            return new JsonArray();
        }

        return all;
    }

    /**
     * The recursion depth grows by one for each batch that succeeds in this call.
     */
    public final void pushTrackingData(AuthCredentials authCredentials) {
        JsonArray jsonObjects = getUnsyncedItems(authCredentials);

        if (jsonObjects.size() > 0) {
            Uri.Builder urlBuilder =
                    Uri.parse(LannelorApiUtil.getTrackingEndpoint()).buildUpon()
                            .appendQueryParameter("appId", LannelorApplication.APP_ID)
                            .appendQueryParameter("deviceId", DeviceRegisterUtil.getDeviceId());

            JsonResponse result = LannelorApiUtil.postAsJsonArrayWithJsonResponse(context, urlBuilder.toString(), jsonObjects);

            if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Marking records synced before recursing is what lets the next read return a new
                // batch instead of the same records.
                TrackingRepo.updateTrackingSynced(authCredentials.getUserId());

                // Process the next batch if available.
                pushTrackingData(authCredentials);
            }
        }
    }
}

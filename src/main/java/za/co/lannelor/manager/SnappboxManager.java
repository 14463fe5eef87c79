/*
 * Keeps a single active snappbox in a static field and refreshes what the local database knows
 * about snappboxes. onCreate builds two self-repeating Handler tasks: every minute the connect
 * task keeps the current box if it is online (status 3), or else loads the newest online row from
 * SnappboxRepo and broadcasts when one is found. Every five minutes the discover task calls the
 * discovery API, probes each listed address, and inserts or updates provider rows. A connectivity
 * receiver re-probes or marks the active box offline. Each task is guarded by a flag checked and
 * set under the instance lock, so overlapping runs skip.
 */
package za.co.lannelor.manager;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import lombok.SneakyThrows;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.SnappBox;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.SnappboxRepo;
import za.co.lannelor.util.CollectionUtil;
import za.co.lannelor.util.ConnectivityUtil;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.api.LannelorApiUtil;

public class SnappboxManager extends ContentManager {

    /**
     * Delay between runs of connectActiveRunnable, 60000 ms.
     */
    public static final long INTERVAL_CONNECT = TimeUnit.MINUTES.toMillis(1);
    /**
     * Delay between runs of retrieveRunnable, 300000 ms.
     */
    public static final long INTERVAL_DISCOVER = TimeUnit.MINUTES.toMillis(5);

    public Handler connectActiveHandler;
    public Handler retrieveHandler;
    public Runnable connectActiveRunnable;
    public Runnable retrieveRunnable;
    public BroadcastReceiver networkChangeReceiver;
    /**
     * Static, so it is shared by every instance and read from executor threads in
     * onNetworkChanged; null means no box is selected.
     */
    public static SnappBox snappbox;
    /**
     * Set only through tryStartRetrieving and cleared under the same lock at the end of
     * executeDiscoverTask.
     */
    public boolean isRetrieving = false;
    public boolean isConnecting = false;
    /**
     * Both tasks do nothing while this is false; it is set by doWork and onNetworkChanged.
     */
    public boolean hasNetworkAccess;
    // No initializer: onCreate sets it from ContentManager's constructor, before initializers run.
    private boolean isReceiverRegistered;
    public static SnappBox getSnappbox() {
        return snappbox;
    }

    public static void setSnappbox(SnappBox snappbox) {
        SnappboxManager.snappbox = snappbox;
    }

    /**
     * SneakyThrows lets the checked exceptions from the blocking get() propagate undeclared. A
     * HEAD request returns 202 for not ready (false) and 200 for ready (true); any other code
     * throws.
     */
    @SneakyThrows
    public static boolean isDownloadReady(Context context, Uri downloadUri) {
        Timber.d("Is download ready Uri: %s", downloadUri);
        Builders.Any.B b = LannelorApiUtil.buildHttpBuilderWithoutSecurity(context, downloadUri.toString(), "HEAD");
        b.setTimeout(15000);

        // get() blocks the calling thread until a response arrives or the 15 second timeout set
        // above expires.
        Response<String> asString = b.asString()
                .withResponse()
                .get();

        int retryCode = HttpURLConnection.HTTP_ACCEPTED;
        int okCode = HttpURLConnection.HTTP_OK;

        int msgCode = asString.getHeaders().code();

        if (msgCode == retryCode) {
            return false;
        } else {
            if (msgCode == okCode) {
                return true;
            } else {
                throw new RuntimeException("Invalid snappbox response: " + msgCode);
            }
        }
    }


    /**
     * After the refresh the field is cleared, so the next connect run picks again from the repo.
     * Because the new createdDate is the sort key there, a box that is still online comes back
     * first.
     */
    public static void checkAndUpdateActiveSnappbox(Context context) {
        if (snappbox != null) {
            // Check its health and update.
            Timber.d("Check current snappbox health ...");
            snappbox.setStatus(getSnappboxHealth(context, snappbox.getAddress()));
            snappbox.setCreatedDate(new Date());
            SnappboxRepo.update(snappbox);

            snappbox = null;
        }
    }

    /**
     * Returns 2 for a null address, a non-200 reply, an empty body or any status other than UP.
     * For example, a 200 reply with {"status":"up"} gives 3, because the match ignores case.
     */
    public static int getSnappboxHealth(Context context, String snappboxAddress) {
         if (snappboxAddress == null) {
             return 2; // Offline.
         }

        Timber.d("Getting snappbox health [%s]", snappboxAddress);

        JsonResponse result = LannelorApiUtil
                .getWithJsonResponseWithoutSecurity(context, String.format("http://%s/health", snappboxAddress));

        // If snappbox responds, check its reported status.
        int status = 2; // Offline.
        // Any non-200 code skips this block and the initial 2 is returned.
        if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
             JsonObject jsonResult = result.getJsonObject();

             if (jsonResult == null) {
                 return status; // Offline.
             }

             // Process the result.
            if (jsonResult.has("status") && jsonResult.get("status").getAsString().equalsIgnoreCase("UP")) {
                 status = 3; // Online.
            }
            Timber.d("Snappbox health is %s @ [%s]", status == 3 ? "ONLINE" : "OFFLINE", snappboxAddress);
        }

        return status;
    }


    public static Uri getAssetUrl(SnappBox snappbox, UserLibraryItem item) {
        return Uri.parse(String.format("http://%s/asset/%s", snappbox.getAddress(), String.valueOf(item.getEntityId())));
    }

    public static Uri getAssetQueueUrl(SnappBox snappbox, UserLibraryItem item) {
        return Uri.parse(String.format("http://%s/asset/%s/queue", snappbox.getAddress(), String.valueOf(item.getEntityId())));
    }

    /**
     * Catch changes in network connectivity. If network available, check if connected to SnappBox,
     * otherwise discover.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // A Handler built with no Looper binds to the current thread's Looper, so both runnables
        // run on the thread that calls onCreate.
        retrieveHandler = new Handler();
        connectActiveHandler = new Handler();

        networkChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Connectivity is re-read through ConnectivityUtil instead of from the intent
                // extras.
                boolean isAvailable = ConnectivityUtil.hasConnection(context);
                onNetworkChanged(isAvailable);
            }
        };

        Timber.d("Started [Snappbox] Service");

        // Check for active since only one at a time is active, then check for new.
        connectActiveRunnable = () -> {
            if (LannelorApplication.isAppInForeground()) {
                executeConnectActiveTask();
            } else {
                Timber.d("executeConnectActiveTask not run, app not in foreground");
            }
            connectActiveHandler.postDelayed(connectActiveRunnable, INTERVAL_CONNECT);
        };

        // If connected, retry discovery.
        retrieveRunnable = () -> {
            if (LannelorApplication.isAppInForeground()) {
                executeDiscoverTask();
            } else {
                Timber.d("executeDiscoverTask not run, app not in foreground");
            }
            retrieveHandler.postDelayed(retrieveRunnable, INTERVAL_DISCOVER);
        };


        // The flag set below makes start skip a second registration when doWork is called next.
        context.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        isReceiverRegistered = true;

        // The extras are not read by this override, so null is passed.
        doWork(null);
    }


    @Override
    public void doWork(Bundle extras) {
        // This must be set before start posts the tasks, because both tasks check it first.
        hasNetworkAccess = LannelorApplication.isNetworkAvailable();
        start();
    }


    /**
     * Pending runs are removed before unregistering. The flag check matters because unregistering
     * a receiver that is not registered throws IllegalArgumentException.
     */
    public void stop() {
        Timber.d("Called Snappbox Service stop");
        retrieveHandler.removeCallbacks(retrieveRunnable);
        connectActiveHandler.removeCallbacks(connectActiveRunnable);
        if (isReceiverRegistered) {
            context.unregisterReceiver(networkChangeReceiver);
            isReceiverRegistered = false;
        }
    }


    /**
     * The preference defaults to true when it is unset. The receiver is registered even when
     * snappbox use is disabled; only the tasks are withheld.
     */
    public void start() {
        String enabledKey = context.getString(R.string.pref_snappbox_enabled_key);
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(enabledKey, true);

        if (!isReceiverRegistered) {
            context.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            isReceiverRegistered = true;
        }

        if (enabled) {
            Timber.d("Called Snappbox Service start");
            // Removing pending runs first keeps repeated start calls from stacking a second
            // self-reposting chain for each task.
            retrieveHandler.removeCallbacks(retrieveRunnable);
            connectActiveHandler.removeCallbacks(connectActiveRunnable);

            retrieveHandler.post(retrieveRunnable);
            connectActiveHandler.post(connectActiveRunnable);
        }
    }


    public final void onNetworkChanged(boolean isAvailable) {
        hasNetworkAccess = isAvailable;
        if (snappbox != null) {
            // The work runs on the shared executor because getSnappboxHealth makes a blocking
            // network call.
            LannelorApplication.mExecutor.execute(() -> {
                try {
                    // The static field is copied once, because another thread may set it to null
                    // while this runs.
                    SnappBox activeSnappbox = snappbox;
                    if (activeSnappbox != null) { //Just making sure there is still an active snappbox
                        if(hasNetworkAccess) {
                            activeSnappbox.setStatus(getSnappboxHealth(context, activeSnappbox.getAddress()));
                            activeSnappbox.setCreatedDate(new Date());
                            SnappboxRepo.update(activeSnappbox);
                            // If the probe no longer reports 3, the connect task replaces the box
                            // with the newest online row, or with null.
                            executeConnectActiveTask();
                        } else {
                            // With no network the box is marked offline without probing.
                            activeSnappbox.setStatus(2);
                            activeSnappbox.setCreatedDate(new Date());
                            SnappboxRepo.update(activeSnappbox);
                        }
                    }
                } catch (Exception e) {
                    Timber.w(e, "Error adjusting snappbox status.");
                }
            });
        } else {
            // With no active box, a returning connection triggers an immediate connect attempt and
            // discovery instead of waiting for the next timer tick.
            if (isAvailable) {
                LannelorApplication.mExecutor.execute(() -> {
                    try {
                        executeConnectActiveTask();
                        executeDiscoverTask();
                    } catch (Exception e) {
                        Timber.w(e, "Error adjusting snappbox status.");
                    }
                });
            }
        }
    }

    /**
     * This runs on the handler thread from retrieveRunnable, or on the executor from
     * onNetworkChanged. Each distinct address is probed and matched against the repo by its
     * identifier and address pair. A match becomes an update of that row by id; otherwise the
     * address is inserted. All operations go to the provider in one batch.
     */
    public final void executeDiscoverTask() {
        if (hasNetworkAccess && tryStartRetrieving()) {

            Timber.d("Retrieving snappboxes from API ...");

            try {
                // Discover active snappboxes and remember in DB.
                JsonResponse result = callDiscoveryApi();

                if (result.getSuccess()) { // Process the result.
                    Context applicationContext = LannelorApplication.one().getApplicationContext();
                    ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                    batch.addAll(StreamSupport.stream(buildListFromResponse(result))
                        .filter(CollectionUtil.distinctByKey(SnappBox::getAddress))
                        .map(snappbox -> {
                            // This probe result overwrites the status 1 that buildListFromResponse
                            // assigns.
                            snappbox.setStatus(getSnappboxHealth(context, snappbox.getAddress()));
                            SnappBox dbSnappbox = SnappboxRepo.findOneBy(
                                    "identifier = ? AND address = ?",
                                    new String[]{snappbox.getIdentifier(), snappbox.getAddress()});

                            if (dbSnappbox != null) {
                                return ContentProviderOperation
                                        .newUpdate(LannelorContract.
                                                Snappboxes.buildSnappboxItemUri(dbSnappbox.getId()))
                                        .withValues(LannelorContract.Snappboxes.toValues(snappbox))
                                        .build();
                            } else {
                                return ContentProviderOperation.newInsert(LannelorContract.
                                        Snappboxes.buildSnappboxUri())
                                        .withValues(LannelorContract.Snappboxes.toValues(snappbox))
                                        .build();
                            }

                        }).collect(Collectors.toList()));

                    // The batch is skipped when it is empty, for example when the response has no
                    // snappboxes key.
                    if (batch.size() > 0) {
                        applicationContext.getContentResolver().applyBatch("za.co.lannelor.provider", batch);
                    }
                }
            } catch (Exception e) {
                Timber.w(e, "Error handling snappbox retrieval.");
            }

            // Exceptions from the work above are caught, so this reset is reached on those
            // failures too.
            synchronized (this) {
                isRetrieving = false;
            }
        }
    }

    /**
     * The check and the set happen under one lock, so only one caller at a time gets true; the
     * others return false and skip the task.
     */
    private synchronized boolean tryStartRetrieving() {
        if (isRetrieving) {
            return false;
        }
        isRetrieving = true;
        return true;
    }

    public final void executeConnectActiveTask() {
        // A box that is already selected and online (3) is kept as it is. Otherwise the newest row
        // with status 3 by createdDate replaces it, and the broadcast is sent only when such a row
        // exists.
        if (hasNetworkAccess && tryStartConnecting()) {

            Timber.d("Connecting to any active snappboxes ...");

            // Check if there is any currently active snappbox to start using.
            SnappBox dbSnappbox = getSnappbox();
            if (dbSnappbox == null || dbSnappbox.getStatus() != 3) {
                dbSnappbox = SnappboxRepo.findOneBy(
                        "status = ?",
                        new String[]{String.valueOf(3)},
                        "createdDate DESC");

                // This also stores null when no online row exists, which clears a stale box that
                // is not online.
                setSnappbox(dbSnappbox);

                if (dbSnappbox != null) {
                    sendBroadcastSnappboxFound();
                }
            }

            synchronized (this) {
                isConnecting = false;
            }
        }
    }

    private synchronized boolean tryStartConnecting() {
        if (isConnecting) {
            return false;
        }
        isConnecting = true;
        return true;
    }

    /***
     * Calls the discovery end point.
     * Marks the response successful if the response code is 200 or 201.
     * @return the discovery response.
     */
    public final JsonResponse callDiscoveryApi() {
        Timber.d("Calling discovery api ...");

        JsonResponse resultDetails = new JsonResponse();
        try {
            // Discovery uses the secured request variant, unlike the health and download probes.
            resultDetails = LannelorApiUtil.getWithJsonResponseWithSecurity(context, context.getString(R.string.API_ENDPOINT_SNAPPBOX_DISCOVER));

            if (resultDetails.getResponseCode() == HttpURLConnection.HTTP_OK || resultDetails.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                resultDetails.setSuccess(true);
            }
        } catch (Exception e) {
            resultDetails.setSuccess(false);
            Timber.w(e, "Error calling snappbox discovery.");
        }

        return resultDetails;
    }

    /**
     * Expects {"snappboxes":[{"identifier":..,"addresses":[..]}]} and makes one SnappBox per
     * non-empty address. For example, one entry with two addresses yields two boxes that share the
     * identifier.
     */
    public final List<SnappBox> buildListFromResponse(JsonResponse result) {

        JsonObject jsonResult = result.getJsonObject();

        List<SnappBox> snappBoxList = new ArrayList<>();

        if (jsonResult != null && jsonResult.has("snappboxes")) {
            JsonArray snappboxesArray = jsonResult.get("snappboxes").getAsJsonArray();

            for (int i = 0; i < snappboxesArray.size(); i++) {
                JsonObject snappboxObject = snappboxesArray.get(i).getAsJsonObject();

                String identifier = snappboxObject.get("identifier").getAsString();

                JsonArray addressesArray = snappboxObject.get("addresses").getAsJsonArray();

                for (int j = 0; j < addressesArray.size(); j++) {
                    String address = addressesArray.get(j).getAsString();

                    // Empty address strings are dropped before any SnappBox is made.
                    if (!TextUtils.isEmpty(address)) {
                        SnappBox snappBox = new SnappBox();
                        snappBox.setAddress(address);
                        snappBox.setIdentifier(identifier);
                        snappBox.setStatus(1);

                        snappBox.setCreatedDate(new Date());

                        snappBoxList.add(snappBox);
                    }
                }
            }
        }

        return snappBoxList;
    }

    /**
     * The intent goes only to receivers in this process that are registered through
     * LocalBroadcastManager for this action.
     */
    public final void sendBroadcastSnappboxFound() {
        Intent intent = new Intent();
        intent.setAction("za.co.lannelor.snappbox.found");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}

/*
 * Keeps a long-running service that finds local snappbox devices through the API, records their
 * health, and chooses one online box as the active one, held in a static field. onCreate builds
 * two self-rescheduling runnables: connect runs every minute and discovery every five. Each does
 * work only while the app is in the foreground. onStartCommand starts both loops once, and a
 * connectivity receiver refreshes the network flag and rechecks the active box. RetrieveTask
 * expands each discovered box into one record per address, probes each address's /health endpoint
 * and upserts rows. ConnectActiveTask picks the most recent online row and announces it with a
 * local broadcast.
 */
package za.co.lannelor.services;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.SnappBox;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract.Snappboxes;
import za.co.lannelor.repository.SnappboxRepo;
import za.co.lannelor.util.CollectionUtil;
import za.co.lannelor.util.ConnectivityUtil;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.api.LannelorApiUtil;

public class SnappboxService extends LannelorService {

    /**
     * Static, so it is shared by every caller of the static helpers. Null means no box is active.
     * It is cleared by onDestroy and by checkAndUpdateActiveSnappbox.
     */
    public static SnappBox snappbox;
    /**
     * Set on each start command and by the connectivity receiver. Both execute methods do nothing
     * while it is false.
     */
    public boolean hasNetworkAccess;

    public static final long INTERVAL_CONNECT = TimeUnit.MINUTES.toMillis(1);
    public static final long INTERVAL_DISCOVER = TimeUnit.MINUTES.toMillis(5);

    /**
     * Handlers created without a looper bind to the thread that builds the service, the main
     * thread for an Android service, so both runnables run there.
     */
    public final Handler retrieveHandler = new Handler();
    public final Handler connectActiveHandler = new Handler();

    /**
     * Stops repeated start commands from starting a second copy of each polling loop.
     */
    public boolean isRunning = false;

    public Runnable connectActiveRunnable;
    public Runnable retrieveRunnable;

    public RetrieveTask retrieveTask;
    public ConnectActiveTask connectActiveTask;

    public final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNetworkChanged(ConnectivityUtil.hasConnection(context));
        }
    };

    public static SnappBox getSnappbox() {
        return snappbox;
    }

    public static void setSnappbox(SnappBox snappbox) {
        SnappboxService.snappbox = snappbox;
    }

    /**
     * Sends a HEAD request with a 15 second timeout and blocks on the result, so it must not run
     * on the main thread. 202 means not ready yet and returns false, 200 returns true, and any
     * other code throws.
     */
    public static boolean isDownloadReady(
            Context context,
            Uri uri)
            throws RuntimeException, ExecutionException, InterruptedException {
        Timber.d("Is download ready Uri: %s", uri);
        Future<Response<String>> future = LannelorApiUtil
                .buildHttpBuilderWithoutSecurity(
                        context,
                        uri.toString(),
                        "HEAD")
                .setTimeout(15000)
                .asString()
                .withResponse();

        int responseCode = future.get().getHeaders().code();

        if (responseCode == 202) {
            return false;
        } else if (responseCode != 200) {
            throw new RuntimeException("Invalid snappbox response: " + responseCode);
        }

        return true;
    }

    public static int getSnappboxHealth(Context context, String address) {
        // Status 3 is online, 2 is offline
        if (address == null) {
            return 2;
        }
        JsonResponse jsonResponse;
        int status = 2;

        Timber.d("Getting snappbox health [%s]", address);
        jsonResponse = LannelorApiUtil
                .getWithJsonResponseWithoutSecurity(
                        context,
                        String.format("http://%s/health", address));

        // Only a 200 whose JSON body has a status field equal to "UP", ignoring case, gives 3. For
        // example {"status":"up"} gives 3, while {"status":"DOWN"}, an empty body or a 500 all
        // keep 2.
        if (jsonResponse.getResponseCode() == 200) {
            JsonObject jsonObject = jsonResponse.getJsonObject();
            if (jsonObject == null) {
                return status;
            }

            if (jsonObject.has("status")
                    && jsonObject.get("status")
                    .getAsString()
                    .equalsIgnoreCase("UP")) {
                status = 3;
            }
            Timber.d(
                    "Snappbox health is %s @ [%s]",
                    status == 3 ? "ONLINE" : "OFFLINE",
                    address);
        }
        return status;
    }

    /**
     * Probes the current box, stamps it with the current time and saves it. It then clears the
     * static field so the next ConnectActiveTask chooses again from stored rows.
     */
    public static void checkAndUpdateActiveSnappbox(Context context) {
        if (snappbox != null) {
            Timber.d("Check current snappbox health ...");
            snappbox.setStatus(getSnappboxHealth(context, snappbox.getAddress()));
            snappbox.setCreatedDate(new Date());
            SnappboxRepo.update(snappbox);
            snappbox = null;
        }
    }

    public static Uri getAssetUrl(SnappBox snappbox, UserLibraryItem userLibraryItem) {
        return Uri.parse(String.format(
                "http://%s/asset/%s",
                snappbox.getAddress(),
                String.valueOf(userLibraryItem.getEntityId())));
    }

    public static Uri getAssetQueueUrl(SnappBox snappbox, UserLibraryItem userLibraryItem) {
        return Uri.parse(String.format(
                "http://%s/asset/%s/queue",
                snappbox.getAddress(),
                String.valueOf(userLibraryItem.getEntityId())));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it runs only as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate("SnappboxService");
        Timber.d("Started [Snappbox] Service");
        // The runnable reposts itself whether or not the app is in the foreground. The loop keeps
        // ticking in the background and only skips the work.
        connectActiveRunnable = () -> {
            if (LannelorApplication.isAppInForeground()) {
                executeConnectActiveTask();
            } else {
                Timber.d("executeConnectActiveTask not run, app not in foreground");
            }
            connectActiveHandler.postDelayed(connectActiveRunnable, INTERVAL_CONNECT);
        };

        retrieveRunnable = () -> {
            if (LannelorApplication.isAppInForeground()) {
                executeDiscoverTask();
            } else {
                Timber.d("executeDiscoverTask not run, app not in foreground");
            }
            retrieveHandler.postDelayed(retrieveRunnable, INTERVAL_DISCOVER);
        };

        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(networkChangeReceiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The flag is refreshed before the runnables are posted, so their first immediate run sees
        // the current network state.
        hasNetworkAccess = LannelorApplication.isNetworkAvailable();
        Timber.d(
                "Called Snappbox Service start. State: %s",
                isRunning ? "Running" : "Not running");

        // Checks and sets isRunning under one lock. Removing any pending callbacks before posting
        // leaves exactly one queued copy of each runnable, which then runs at once and reschedules
        // itself.
        synchronized (this) {
            if (!isRunning) {
                isRunning = true;
                retrieveHandler.removeCallbacks(retrieveRunnable);
                connectActiveHandler.removeCallbacks(connectActiveRunnable);
                retrieveHandler.post(retrieveRunnable);
                connectActiveHandler.post(connectActiveRunnable);
            }
            // Asks the system to restart the service and redeliver the last intent if it is
            // killed.
            return START_REDELIVER_INTENT;
        }
    }

    @Override
    public void onDestroy() {
        Timber.d("Destroying Snappbox Service");
        // Removing the callbacks stops the self-reposting loops, which would otherwise keep
        // running after the service is gone.
        unregisterReceiver(networkChangeReceiver);
        retrieveHandler.removeCallbacks(retrieveRunnable);
        connectActiveHandler.removeCallbacks(connectActiveRunnable);
        snappbox = null;
    }

    /**
     * The health probe does network I/O, so it runs on the app executor. The static field is
     * copied to a local variable because it can be cleared at any time. With network, the box is
     * re-probed, saved, and then a connect attempt follows. Without network it is marked offline
     * (2). With no active box, a reconnect runs both tasks at once instead of waiting for the
     * timers.
     */
    public final void onNetworkChanged(boolean hasNetwork) {
        hasNetworkAccess = hasNetwork;
        if (snappbox != null) {
            LannelorApplication.mExecutor.execute(() -> {
                try {
                    SnappBox current = snappbox;
                    if (current != null) {
                        // The field is read when the executor task runs, not when the change
                        // arrived, so it reflects the latest broadcast.
                        if (hasNetworkAccess) {
                            current.setStatus(
                                    getSnappboxHealth(
                                            getApplicationContext(),
                                            current.getAddress()));
                            current.setCreatedDate(new Date());
                            SnappboxRepo.update(current);
                            executeConnectActiveTask();
                        } else {
                            current.setStatus(2);
                            current.setCreatedDate(new Date());
                            SnappboxRepo.update(current);
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e, "Error adjusting snappbox status.");
                }
            });
        } else {
            if (hasNetwork) {
                executeConnectActiveTask();
                executeDiscoverTask();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class RetrieveTask extends AsyncTask<Void, Void, Void> {

        private RetrieveTask() {
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                JsonResponse jsonResponse = callDiscoveryApi();
                if(jsonResponse.getSuccess()) {

                    Context context = LannelorApplication.one().getApplicationContext();
                    // Keeps the first box for each address across all identifiers, then probes
                    // each address in turn. Run time grows with the number of addresses. A stored
                    // row matching both identifier and address is updated; otherwise a new row is
                    // inserted. All operations are applied in one batch.
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>(StreamSupport.stream(buildListFromResponse(jsonResponse))
                            .filter(CollectionUtil.distinctByKey(SnappBox::getAddress))
                            .map(item -> {
                                item.setStatus(getSnappboxHealth(SnappboxService.this, item.getAddress()));
                                SnappBox snappbox = SnappboxRepo.findOneBy(
                                        "identifier = ? AND address = ?",
                                        new String[]{
                                                item.getIdentifier(),
                                                item.getAddress()
                                        });

                                ContentProviderOperation operation;
                                if(snappbox != null) {
                                    operation = ContentProviderOperation.newUpdate(
                                            Snappboxes.buildSnappboxItemUri(
                                                    snappbox.getId()))
                                            .withValues(Snappboxes.toValues(item))
                                            .build();
                                } else {
                                    operation = ContentProviderOperation.newInsert(
                                            Snappboxes.buildSnappboxUri())
                                            .withValues(Snappboxes.toValues(item))
                                            .build();
                                }

                                return operation;
                            })
                            .collect(Collectors.toList()));

                    // With no operations the batch call is skipped.
                    if(operations.size() > 0) {
                        context.getContentResolver().applyBatch("za.co.lannelor.provider", operations);
                    }
                }
            } catch (Exception e) {
                // Any failure, including in the batch, is logged only; the next discovery tick
                // tries again.
                Timber.e(e, "Error handling snappbox retrieval.");
            }
            return null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class ConnectActiveTask extends AsyncTask<Void, Void, Void> {

        private ConnectActiveTask() {
        }

        @Override
        public Void doInBackground(Void... params) {
            SnappBox snappbox = getSnappbox();

            // A current box with in-memory status 3 is kept. Otherwise it is replaced by the
            // newest status-3 row by createdDate. A null result clears the active box, and the
            // broadcast is sent only when a box was found.
            if(snappbox == null || snappbox.getStatus() != 3) {
                SnappBox newSnappbox = SnappboxRepo.findOneBy(
                        "status = ?",
                        new String[]{String.valueOf(3)},
                        "createdDate DESC");

                setSnappbox(newSnappbox);

                if(newSnappbox != null) {
                    sendBroadcastSnappboxFound();
                }
            }
            return null;
        }
    }

    public final void executeDiscoverTask() {
        // Skips the run when offline or while the previous discovery is still running. An
        // AsyncTask can execute only once, so each run uses a new instance. The thread pool lets
        // discovery's slow probes run beside the connect task, which uses the default serial
        // executor.
        if (hasNetworkAccess
                && (retrieveTask == null
                || !retrieveTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            Timber.d("Retrieving snappboxes from API ...");
            retrieveTask = new RetrieveTask();
            retrieveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public final void executeConnectActiveTask() {
        if (hasNetworkAccess
                && (connectActiveTask == null
                || !connectActiveTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            Timber.d("Connecting to any active snappboxes ...");
            connectActiveTask = new ConnectActiveTask();
            connectActiveTask.execute();
        }
    }

    /**
     * Success is set only for 200 or 201. On an exception it returns a fresh response marked
     * unsuccessful, so callers can always check getSuccess.
     */
    public final JsonResponse callDiscoveryApi() {
        Timber.d("Calling discovery api ...");
        JsonResponse jsonResponse = new JsonResponse();
        try {
            jsonResponse = LannelorApiUtil
                    .getWithJsonResponseWithSecurity(
                            this,
                            getString(R.string.API_ENDPOINT_SNAPPBOX_DISCOVER));
            if (jsonResponse.getResponseCode() == 200
                    || jsonResponse.getResponseCode() == 201) {
                jsonResponse.setSuccess(true);
            }
        } catch (Exception e) {
            jsonResponse.setSuccess(false);
            Timber.e(e, "Error calling snappbox discovery.");
        }
        return jsonResponse;
    }

    /**
     * Expects {"snappboxes":[{"identifier":...,"addresses":[...]}]} and makes one box per
     * non-empty address, with status 1 and the current time. For example, addresses ["a","","b"]
     * give two boxes with the same identifier. A missing identifier or addresses field throws,
     * which RetrieveTask catches.
     */
    public final List<SnappBox> buildListFromResponse(JsonResponse jsonResponse) {
        JsonObject jsonObject = jsonResponse.getJsonObject();
        List<SnappBox> snappBoxes = new ArrayList<>();

        if (jsonObject != null && jsonObject.has("snappboxes")) {
            JsonArray snappboxJsonArray = jsonObject.get("snappboxes").getAsJsonArray();
            for (int i = 0; i < snappboxJsonArray.size(); i++) {
                JsonObject snappboxJsonObject = snappboxJsonArray.get(i).getAsJsonObject();

                String identifier = snappboxJsonObject.get("identifier").getAsString();
                JsonArray addressJsonArray = snappboxJsonObject.get("addresses").getAsJsonArray();

                for (int j = 0; j < addressJsonArray.size(); j++) {
                    String address = addressJsonArray.get(j).getAsString();
                    if (!TextUtils.isEmpty(address)) {
                        SnappBox snappBox = new SnappBox();
                        snappBox.setAddress(address);
                        snappBox.setIdentifier(identifier);
                        snappBox.setStatus(1);
                        snappBox.setCreatedDate(new Date());
                        snappBoxes.add(snappBox);
                    }
                }
            }
        }
        return snappBoxes;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process see it.
     */
    public final void sendBroadcastSnappboxFound() {
        Intent intent = new Intent();
        intent.setAction("za.co.lannelor.snappbox.found");
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }
}

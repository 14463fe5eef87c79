/*
 * Runs downloads of library items to local files as an Android service, driven by start intents
 * that carry FLAG_ACTION and FLAG_PRODUCT_ID. onStartCommand hands each intent to executeAction on
 * a new thread, which writes the item's row through the content resolver and puts it into
 * sDownloadsQueued. One queue thread polls once a second and moves queued items into
 * sDownloadsActive as Futures, either as a direct Ion download or through a snappbox that is
 * polled first. The completion paths write PROCESSING then COMPLETE, or ERROR, to the row. Both
 * sparse arrays are guarded by sDownloadsQueued's monitor, and errorCheckDownloads re-queues rows
 * left pending, downloading or in error whenever the queue thread starts or the network comes
 * back.
 */
package za.co.lannelor.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.core.app.NotificationCompat;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import java8.util.stream.StreamSupport;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.SnappBox;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.manager.SnappboxManager;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.LibraryItemRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.util.ApkUtil;
import za.co.lannelor.util.ConnectivityUtil;
import za.co.lannelor.util.LicenceUtil;
import za.co.lannelor.util.StorageUtil;
import za.co.lannelor.util.SyncUtil;
import za.co.lannelor.util.TrackingUtil;
import za.co.lannelor.util.UIUtil;
import za.co.lannelor.util.dialogs.Dialogs;
import za.co.lannelor.util.helper.ServiceHelper;
import za.co.lannelor.util.helper.StringHelper;

/**
 * The running instance is published in sInstance from onCreate so static callers can reach it;
 * one() builds one with the constructor only if none is set.
 */
public class DownloadService extends LannelorService {

    // -------------------------------------------------------------------------------------------//
    // CONSTANTS
    // -------------------------------------------------------------------------------------------//
    private static final int QUOTA_BYTES = 200 * 1024 * 1024; // 200MB
    public static DownloadService sInstance;
    // -------------------------------------------------------------------------------------------//
    // MEMBERS
    // -------------------------------------------------------------------------------------------//
    public final ExecutorService mSnappboxQueueExecutor = Executors.newFixedThreadPool(4);
    /**
     * Keyed by library item row id. LongSparseArray keeps its keys sorted, so the queue thread
     * takes the lowest id first, not the oldest entry. Putting an id that is already present
     * replaces it, so duplicates collapse.
     */
    public final LongSparseArray sDownloadsQueued = new LongSparseArray();
    /**
     * Values are the Futures returned by startDownload or startSnappboxDownload, kept so
     * cancelDownload can cancel them. Reads and writes lock sDownloadsQueued, not this array.
     */
    public final LongSparseArray sDownloadsActive = new LongSparseArray();
    public final DownloadNotificationManager mNotificationManager = new DownloadNotificationManager();
    /**
     * Started by startQueueThread and interrupted by stopQueueThread from onDestroy.
     */
    public final Thread mQueueThread = new Thread(this::processDownloadQueue);
    // Re-checks downloads whenever a network connection becomes available
    public final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The recheck runs on its own thread because onReceive runs on the main thread and
            // errorCheckDownloads queries the database.
            if (ConnectivityUtil.hasConnection(context)) {
                new Thread(DownloadService.this::errorCheckDownloads).start();
            }
        }
    };

    // -------------------------------------------------------------------------------------------//
    // STATIC
    // -------------------------------------------------------------------------------------------//

    /**
     * Download/Updates a library item from the online library.
     *
     * @param libraryId The library id to download
     */
    public static void downloadLibraryItem(long libraryId, Activity activity) {
        // An unknown library id returns quietly without starting the service.
        Product product = LibraryItemRepo.findOneById(libraryId);
        if (product == null) {
            return;
        }

        // Unsupported items get an error dialog whose button finishes the calling activity, and no
        // intent is sent.
        if (product.getDocumentType() == Product.DOCUMENT_TYPE.UNSUPPORTED) {
            UIUtil.showActivityDialog(Dialogs.Dialog(activity,
                    R.string.alert_dialog_error_title,
                    R.string.download_item_unsupported,
                    (dialog1, which) -> activity.finish()), activity);
            return;
        }

        // The extra keys here must match the ones executeAction reads.
        Intent intent = new Intent(activity, DownloadService.class);
        intent.putExtra("FLAG_ACTION", "download");
        intent.putExtra("FLAG_PRODUCT_ID", libraryId);

        ServiceHelper.startService(intent);
    }

    public static DownloadService one() {
        if (sInstance == null) {
            sInstance = new DownloadService();
        }

        return sInstance;
    }

    /**
     * For example, user 12 and entity 345 give "12_345". This is used as the file name inside the
     * downloads directory.
     */
    public static String buildAssetFilename(int userId, long entityId) {
        return userId + "_" + entityId;
    }

    // -------------------------------------------------------------------------------------------//
    // ANDROID PRIVATES METHODS
    // -------------------------------------------------------------------------------------------//

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is only driven by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        Timber.v("Created [Download] service ...");
        sInstance = this;
        // Registered here and unregistered in onDestroy, so each created instance holds exactly
        // one registration.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        startSelf();
        super.onCreate("DownloadService");
    }

    public final void startSelf() {
        // On API 26 and later the service goes to the foreground with notification id 1 and an
        // empty title and text. Creating a channel whose id already exists does not add a second
        // one, so calling this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "my_channel_01";
            NotificationChannel channel = new NotificationChannel(channelId, "Lannelor download service", NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("")
                    .setContentText("").build();
            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        // The queue thread is interrupted first so it stops taking items. shutdownNow then
        // interrupts snappbox tasks that are polling or waiting.
        stopQueueThread();
        Timber.v("Stopping [Download] service ...");
        unregisterReceiver(networkChangeReceiver);
        mSnappboxQueueExecutor.shutdownNow();
        super.onDestroy();
    }

    public final void stopQueueThread() {
        // A thread that has ended, or already carries an interrupt, is left alone.
        if (mQueueThread.isAlive() && !mQueueThread.isInterrupted()) {
            mQueueThread.interrupt();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is re-entered on every start command, not only at creation.
        startSelf();
        super.onStartCommand(intent, flags, startId);
        // Locking on this keeps two concurrent start commands from both seeing a stopped thread
        // and calling start on it twice, which Thread forbids.
        synchronized (this) {
            startQueueThread();

            if (intent != null) {
                // The action runs off the main thread because it queries repositories and writes
                // through the content resolver.
                new Thread(() -> executeAction(intent)).start();
            }

            // With START_STICKY the system may recreate the service with a null intent, which is
            // why the intent is checked. The recreated queue thread then re-queues leftover rows
            // through errorCheckDownloads.
            return START_STICKY;
        }
    }

    // -------------------------------------------------------------------------------------------//
    // UTILITY METHODS
    // -------------------------------------------------------------------------------------------//

    public DownloadNotificationManager getDownloadNotificationManager() {
        return mNotificationManager;
    }

    public final void executeAction(final Intent intent) {
        try {
            // A missing or empty action ends the method before any lookup.
            String action = intent.getStringExtra("FLAG_ACTION");

            if (TextUtils.isEmpty(action)) {
                return;
            }

            // Looked up without the entitlement join, so the sync's delete still finds a product
            // whose entitlement it has just removed.
            Product product = ProductRepo.findOneWhere("_id = ?", new String[]{String.valueOf(intent.getLongExtra("FLAG_PRODUCT_ID", -1))});

            // A missing product id defaults to -1, which matches no row, so the method returns
            // here.
            if (product == null) {
                return;
            }

            // This may be null when the user has no library row yet. Only the download actions
            // create one; cancel and delete ignore null.
            UserLibraryItem libraryItem = UserLibraryItemRepo.findOneByProductId(product.getId());

            // Unknown actions do nothing. The three download actions share one path and differ
            // only in the status they set.
            switch (action) {
                case "download":
                case "restart_download":
                case "download_automatically":
                    onQueueDownload(libraryItem, product, action);
                    break;
                case "cancel_download":
                    onStopDownload(libraryItem);
                    break;
                case "delete":
                    onDeleteDownload(libraryItem);
                    break;
            }
        } catch (Exception e) {
            // Errors are logged and the worker thread simply ends.
            Timber.w(e, "Error executing action.");
        }
    }

    /**
     * Error checks and restarts all active, queued or error downloads.
     */
    public final void errorCheckDownloads() {
        Timber.v("Error checking downloads ...");

        // The rows are read under the queue's lock, so a download that completes meanwhile is not
        // read as DOWNLOADING and then seen as inactive.
        synchronized (sDownloadsQueued) {
            // Five placeholders match the five statuses listed. Rows in any other status, such as
            // PROCESSING or COMPLETE, are not touched.
            List<UserLibraryItem> libraryItems = UserLibraryItemRepo.findAllWhere("STATUS IN (" + StringHelper.makePlaceHolders(5) + ") ",
                    new String[]{
                            UserLibraryItem.STATUS.PENDING.toString(),
                            UserLibraryItem.STATUS.PENDING_AUTOMATICALLY.toString(),
                            UserLibraryItem.STATUS.DOWNLOADING.toString(),
                            UserLibraryItem.STATUS.DOWNLOADING_AUTOMATICALLY.toString(),
                            UserLibraryItem.STATUS.ERROR.toString()});

            // Items already queued or active are skipped, and the rest are reset and re-queued.
            // isNotActiveDownload takes the same monitor again, which Java allows from the same
            // thread.
            StreamSupport.stream(libraryItems)
                    .filter(this::isNotActiveDownload)
                    .forEach(this::restartDownloadAfterServiceRestart);
        }
    }

    // -------------------------------------------------------------------------------------------//
    // DOWNLOAD QUEUE METHODS
    // -------------------------------------------------------------------------------------------//

    public final boolean isActiveDownload(UserLibraryItem libraryItem) {
        // A null item counts as not active.
        synchronized (sDownloadsQueued) {
            return libraryItem != null && (sDownloadsActive.indexOfKey(libraryItem.getId()) >= 0 || sDownloadsQueued.indexOfKey(libraryItem.getId()) >= 0);
        }
    }

    public final boolean isNotActiveDownload(UserLibraryItem libraryItem) {
        return !isActiveDownload(libraryItem);
    }

    public final void onQueueDownload(UserLibraryItem libraryItem, Product product, String action) {
        boolean isNewLibraryItem = false;
        if (libraryItem != null) {
            // An item that is already queued or active returns without touching its row, so
            // repeated download intents start only one transfer.
            if (isActiveDownload(libraryItem)) {
                return;
            }
        } else {
            libraryItem = new UserLibraryItem();
            isNewLibraryItem = true;
        }

        Context context = this.getApplicationContext();
        File downloadsDir = LannelorApplication.one().getDownloadsDir();
        ContentResolver contentResolver = context.getContentResolver();
        // The file name combines the signed-in user and the product entity, so each user's copy
        // has its own path.
        String filename = buildAssetFilename(LannelorApplication.getAuthCredentials().getUserId(), product.getEntityId());

        libraryItem.setProductId(product.getId());
        libraryItem.setEntityId(product.getEntityId());
        libraryItem.setUserId(LannelorApplication.getAuthCredentials().getUserId());
        libraryItem.setLabel(product.getLabel());
        libraryItem.setDownloadUrl(product.getProductDownloadURL());
        libraryItem.setDownloadSize(product.getProductDownloadSize());
        libraryItem.setImageUrl(product.getProductImageURL());
        libraryItem.setFilePath(new File(downloadsDir.getAbsolutePath(), filename));

        // Only these three actions reach this point from executeAction. Any other action would
        // leave the status as it was.
        if (action.equalsIgnoreCase("download") || action.equalsIgnoreCase("restart_download")) {
            libraryItem.setStatus(UserLibraryItem.STATUS.PENDING);
        } else if (action.equalsIgnoreCase("download_automatically")) {
            libraryItem.setStatus(UserLibraryItem.STATUS.PENDING_AUTOMATICALLY);
        }

        libraryItem.setDownloadTotalBytes(product.getProductDownloadSize().intValue());
        libraryItem.setDocumentType(product.getDocumentType());

        // Add or update library
        if (isNewLibraryItem) {
            // The new row id is copied back only when insert returns a URI. The queue below is
            // keyed by that id.
            Uri uri = contentResolver.insert(LannelorContract.UserLibraryItems.buildUserLibraryItemsUri(), LannelorContract.UserLibraryItems.toValues(libraryItem));
            if (uri != null) {
                libraryItem.setId(Long.parseLong(LannelorContract.UserLibraryItems.getUserLibraryItemId(uri)));
            }
        } else {
            contentResolver.update(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(libraryItem.getId()), LannelorContract.UserLibraryItems.toValues(libraryItem), null, null);
        }

        // The item is queued only after its row is written, so the queue thread's later update
        // targets an existing row.
        synchronized (sDownloadsQueued) {
            sDownloadsQueued.put(libraryItem.getId(), libraryItem);
        }
    }

    public final void onDeleteDownload(UserLibraryItem libraryItem) {
        if (libraryItem != null) {
            // Delete tracks the event, cancels and removes the row and file, then clears the
            // item's notification.
            TrackingUtil.trackDelete(String.valueOf(libraryItem.getEntityId()));
            deleteLibraryItem(libraryItem);
            clearDownloadNotification(libraryItem);
        }
    }

    /**
     * Cancel uses the same removal as delete, so the row and any partial file are gone too, but
     * nothing is tracked and the notification is kept.
     */
    public final void onStopDownload(UserLibraryItem libraryItem) {
        if (libraryItem != null) {
            deleteLibraryItem(libraryItem);
        }
    }


    // -------------------------------------------------------------------------------------------//
    // DOWNLOAD QUEUE METHODS
    // -------------------------------------------------------------------------------------------//
    public final void onDownloadComplete(final UserLibraryItem libraryItem) {
        // Called from startDownload's completion thread once the row still shows a downloading
        // status.
        TrackingUtil.trackDownload(String.valueOf(libraryItem.getEntityId()));

        ContentResolver contentResolver = getContentResolver();

        // Removed first so the item no longer counts as active while it is processed. Its row
        // leaves DOWNLOADING under the same lock.
        synchronized (sDownloadsQueued) {
            sDownloadsActive.remove(libraryItem.getId());

            // Mark as processing
            libraryItem.setStatus(UserLibraryItem.STATUS.PROCESSING);
            libraryItem.setUpdated(new Date().getTime());
            contentResolver.update(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(libraryItem.getId()), LannelorContract.UserLibraryItems.toValues(libraryItem), null, null);
        }

        // The size check below runs after extraction. A mismatch is only logged, and processing
        // continues.
        ApkUtil.extractLibraryDownloadInfo(this, libraryItem);

        long fileSize = libraryItem.getFile().length();
        if (fileSize != libraryItem.getDownloadSize()) {
            Timber.w("Invalid file size - " + fileSize + ", expected - " + libraryItem.getDownloadUrl());
        }

        // Handle DRM
        LicenceUtil.handleLibraryItemDrm(this, libraryItem);

        // Done
        libraryItem.setStatus(UserLibraryItem.STATUS.COMPLETE);

        // The completion notification is shown before COMPLETE is written to the row.
        mNotificationManager.show(newNotification(libraryItem));

        // This final write stores COMPLETE along with any fields the extraction and DRM steps set
        // on the item.
        contentResolver.update(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(libraryItem.getId()), LannelorContract.UserLibraryItems.toValues(libraryItem), null, null);

        // Entitlements are synced only after the row is complete.
        SyncUtil.syncEntitlements();
    }

    public final void restartDownloadAfterServiceRestart(UserLibraryItem libraryItem) {
        // DOWNLOADING and ERROR both become PENDING, and DOWNLOADING_AUTOMATICALLY becomes
        // PENDING_AUTOMATICALLY. PENDING rows keep their status, so an automatic download that
        // failed comes back as PENDING.
        if (libraryItem.getStatus() == UserLibraryItem.STATUS.DOWNLOADING) {
            libraryItem.setStatus(UserLibraryItem.STATUS.PENDING);
        } else if (libraryItem.getStatus() == UserLibraryItem.STATUS.DOWNLOADING_AUTOMATICALLY) {
            libraryItem.setStatus(UserLibraryItem.STATUS.PENDING_AUTOMATICALLY);
        } else if (libraryItem.getStatus() == UserLibraryItem.STATUS.ERROR) {
            libraryItem.setStatus(UserLibraryItem.STATUS.PENDING);
        }

        // The row is written before the item is queued, so the queue thread sees the reset status.
        getContentResolver().update(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(libraryItem.getId()), LannelorContract.UserLibraryItems.toValues(libraryItem), null, null);

        synchronized (sDownloadsQueued) {
            sDownloadsQueued.put(libraryItem.getId(), libraryItem);
        }
    }

    /**
     * A failed item leaves the active set and is not re-queued here. It waits for
     * errorCheckDownloads, which runs on a network change or when the queue thread starts.
     */
    public final void onDownloadError(UserLibraryItem libraryItem) {
        synchronized (sDownloadsQueued) {
            sDownloadsActive.remove(libraryItem.getId());
        }
        libraryItem.setStatus(UserLibraryItem.STATUS.ERROR);
        getContentResolver().update(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(libraryItem.getId()), LannelorContract.UserLibraryItems.toValues(libraryItem), null, null);
    }

    public final void processDownloadQueue() {
        // At most one item starts per pass. A rejected or skipped item uses continue, which skips
        // the sleep, so the next item is tried at once.
        final long INTERVAL = TimeUnit.SECONDS.toMillis(1);
        while (true) {
            try {
                // Process queued download
                synchronized (sDownloadsQueued) {
                    // The limit of 4 matches the snappbox executor's thread count.
                    if (LannelorApplication.isNetworkAvailable()
                            && sDownloadsActive.size() < 4
                            && sDownloadsQueued.size() > 0) {

                        // valueAt(0) is the entry with the lowest row id.
                        UserLibraryItem libraryItem = (UserLibraryItem) sDownloadsQueued.valueAt(0);
                        if (libraryItem != null) {
                            long libraryId = libraryItem.getId();
                            // The item is removed before any check, so a rejected item cannot be
                            // picked again in a loop.
                            sDownloadsQueued.remove(libraryId);

                            long totalBytes = libraryItem.getDownloadTotalBytes();

                            // Free space is measured on the downloads directory. A rejected item
                            // loses its row and file, and the user gets a not-enough-space
                            // notification instead of a queued download.
                            if ((LannelorApplication.one().getDownloadsDir().getFreeSpace() - QUOTA_BYTES) < totalBytes) {
                                // deleteLibraryItem calls cancelDownload, which re-enters the
                                // monitor already held here.
                                deleteLibraryItem(libraryItem);
                                mNotificationManager.show(newFailedNotification(libraryItem));
                                continue;
                            }

                            // The progress is reset so the row does not show bytes from an earlier
                            // attempt.
                            libraryItem.setDownloadBytes(0);
                            // Mark as downloading
                            if (libraryItem.getStatus() == UserLibraryItem.STATUS.PENDING) {
                                libraryItem.setStatus(UserLibraryItem.STATUS.DOWNLOADING);
                            } else if (libraryItem.getStatus() == UserLibraryItem.STATUS.PENDING_AUTOMATICALLY) {
                                libraryItem.setStatus(UserLibraryItem.STATUS.DOWNLOADING_AUTOMATICALLY);
                            }
                            libraryItem.setUpdated(new Date().getTime());
                            getContentResolver().update(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(libraryId), LannelorContract.UserLibraryItems.toValues(libraryItem), null, null);

                            // An item in any status other than the two pending ones is written
                            // back but never started.
                            if (libraryItem.getStatus() != UserLibraryItem.STATUS.DOWNLOADING && libraryItem.getStatus() != UserLibraryItem.STATUS.DOWNLOADING_AUTOMATICALLY) {
                                continue;
                            }

                            // When a snappbox is available, every download goes through it instead
                            // of the item's own URL.
                            SnappBox snappBox = SnappboxManager.getSnappbox();
                            if (snappBox != null) {
                                sDownloadsActive.put(libraryId, startSnappboxDownload(libraryItem, snappBox));
                            } else {
                                sDownloadsActive.put(libraryId, startDownload(libraryItem, Uri.parse(libraryItem.getDownloadUrl())));
                            }

                        }
                    }
                }
                // The sleep happens outside the lock, so other threads can queue or cancel items
                // meanwhile.
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt that arrives while the lock is held keeps the thread's flag set, so
                // the next sleep throws at once and the loop ends.
                Timber.w(e, "Interrupted download queue.");
                // stopQueueThread interrupts the thread: the queue ends with its service.
                return;
            } catch (Exception e) {
                // Any other error is logged, and the loop goes on to the next pass.
                Timber.w(e, "Error handling download queue.");
            }
        }
    }

    /**
     * Works for both queued and active items under the queue lock.
     */
    public final void cancelDownload(long libraryId) {
        synchronized (sDownloadsQueued) {
            if (sDownloadsQueued.get(libraryId) != null) {
                sDownloadsQueued.remove(libraryId);
            }

            Future future = (Future) sDownloadsActive.get(libraryId, null);
            if (future != null) {
                // Futures that have already finished are only dropped from the map.
                if (!future.isDone() && !future.isCancelled()) {
                    try {
                        // Allow cancel to interrupt a thread that is writing to a file
                        future.cancel(true);
                    } catch (CancellationException e) {
                        Timber.w(e, "Error cancelling download.");
                    }
                }

                // The entry is removed whether or not the cancel took effect.
                sDownloadsActive.remove(libraryId);
            }
        }
    }

    public final void deleteLibraryItem(UserLibraryItem libraryItem) {
        // A null file only changes what is logged.
        if (libraryItem.getFile() != null) {
            Timber.d("Deleting library file [id=%s, path=%s]", libraryItem.getId(), libraryItem.getFile());
        } else {
            Timber.d("Deleting library item [id=%s]", libraryItem.getId());
        }

        // Cancel if download
        cancelDownload(libraryItem.getId());

        // The row is deleted before the file, so a completion callback that runs later finds no
        // row and does not mark it complete.
        getApplicationContext().getContentResolver().delete(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(libraryItem.getId()), null, null);

        // Delete asset
        StorageUtil.deleteRecursive(libraryItem.getFile());
    }

    public final Future startDownload(final UserLibraryItem libraryItem, final Uri uri) {
        Timber.d("Downloading [uri=%s] [path=%s]", uri, libraryItem.getFilePath());

        final File file = libraryItem.getFile();
        // This holds the product id, not the row id. The completion callback reloads the row by
        // product id.
        final long libraryId = libraryItem.getProductId();

        // A leftover file is removed so Ion writes a fresh one. A failed delete is only logged.
        if (file.exists() && !file.delete()) {
            Timber.w(new FileNotFoundException(uri.toString()), "File exists but was not able to delete.");
        }

        // Ion calls this on its own thread, and the database work is moved to a new thread.
        FutureCallback<File> completedCallback = (exception, result) -> new Thread(() -> {

            // Reloading gives the row's current status. A deleted row gives null, and status stays
            // AVAILABLE.
            UserLibraryItem item = UserLibraryItemRepo.findOneByProductId(libraryId);

            UserLibraryItem.STATUS status = UserLibraryItem.STATUS.AVAILABLE;
            if (item != null) {
                status = item.getStatus();
            }

            // If exception is null, everything completed normally;
            // otherwise report an error unless the download was cancelled
            if (exception == null
                    && result != null
                    && (status == UserLibraryItem.STATUS.DOWNLOADING_AUTOMATICALLY || status == UserLibraryItem.STATUS.DOWNLOADING)) {
                // Completion counts only while the row still shows a downloading status, so a row
                // deleted by cancel never reaches PROCESSING.
                onDownloadComplete(item);
            } else if (!(exception instanceof CancellationException) && item != null) {
                if (exception != null) {
                    Timber.w(exception, "Error downloading file.");
                } else {
                    Timber.w("Error downloading file.");
                }

                onDownloadError(item);
            } else {
                Timber.v("Download cancelled");
            }


        }).start();
        // Progress is written to the row at most once a second through DebounceProgressHandler.
        DebounceProgressHandler progressHandler = new DebounceProgressHandler(libraryItem);
        Builders.Any.B futureLoad = Ion
                .with(this.getApplicationContext())
                .load(uri.toString())
                .progress(progressHandler);

        // setCallback hears a failed transfer too; done() would hear only a success.
        com.koushikdutta.async.future.Future<File> download = futureLoad
                .write(libraryItem.getFile());
        // The same Future goes into sDownloadsActive, so cancelDownload cancels this transfer.
        download.setCallback(completedCallback);
        return download;

    }

    public final Future startSnappboxDownload(final UserLibraryItem libraryItem, final SnappBox snappBox) {
        // Polls the snappbox up to 500 times, 3 s apart, which is 1,500 s or about 25 minutes at
        // most before the direct download starts.
        return mSnappboxQueueExecutor.submit(() -> {
            File result = libraryItem.getFile();
            try {
                boolean downloadReady = false;
                Context context = LannelorApplication.one().getApplicationContext();

                Uri queueUri = SnappboxManager.getAssetQueueUrl(snappBox, libraryItem);
                Uri assetUri = SnappboxManager.getAssetUrl(snappBox, libraryItem);

                // Wait for Snappbox to process
                long sleep = TimeUnit.SECONDS.toMillis(3);
                for (int i = 0; i < 500; ++i) {
                    // Poll the Snappbox until the asset is ready
                    try {
                        // Get status
                        downloadReady = SnappboxManager.isDownloadReady(context, queueUri);
                        // If download is ready, download data and break
                        if (downloadReady) {
                            // Blocks this pool thread until the Ion transfer finishes. The
                            // transfer's own callback from startDownload records completion or
                            // error on the row.
                            result = (File) startDownload(libraryItem, assetUri).get();
                            break;
                        } else {
                            Thread.sleep(sleep);
                        }
                    } catch (Exception e) {
                        downloadReady = false;
                        Timber.w(e, "Error getting download status from snappbox.");
                        break;
                    }
                }

                // This also covers all 500 polls coming back not ready. The row is then marked
                // ERROR and the active snappbox is rechecked.
                if (!downloadReady) {
                    Timber.w("Error downloading file.");
                    onDownloadError(libraryItem);
                    SnappboxManager.checkAndUpdateActiveSnappbox(context);
                }

            } catch (Exception e) {
                Timber.w(e, "Interrupted.");
            }
            // Returns the item's file path even when nothing was downloaded.
            return result;
        });
    }

    /**
     * The notification id is the entity id cast to int, the same id that newFailedNotification and
     * clearDownloadNotification use, so they replace one another.
     */
    public final DownloadNotificationManager.DownloadNotification newNotification(UserLibraryItem libraryItem) {
        return new DownloadNotificationManager.DownloadNotification(
                (int) libraryItem.getEntityId(),
                LannelorContract.UserLibraryItems.buildUserLibraryItemUri(libraryItem.getId()),
                libraryItem.getLabel(),
                libraryItem.getProductId());
    }

    public final DownloadNotificationManager.LannelorNotification newFailedNotification(UserLibraryItem libraryItem) {
        // The message is the not-enough-space string filled with the item's label.
        String text = getString(R.string.alert_dialog_download_not_enough_space, libraryItem.getLabel());
        return new DownloadNotificationManager.LannelorNotification((int) libraryItem.getEntityId(), text);
    }

    public void clearDownloadNotification(Product product) {
        clearDownloadNotification(product.getEntityId());
    }

    public final void clearDownloadNotification(long entityId) {
        // Clearing runs on the application's shared executor, not on the calling thread.
        LannelorApplication.mExecutor.execute(() -> mNotificationManager.clearNotification(entityId));
    }

    public final void clearDownloadNotification(UserLibraryItem libraryItem) {
        clearDownloadNotification(libraryItem.getEntityId());
    }

    public final void startQueueThread() {
        // errorCheckDownloads runs on its own thread beside the queue, re-queuing rows left over
        // from an earlier run of the service.
        if (!mQueueThread.isAlive() || mQueueThread.isInterrupted()) {
            Timber.d("Starting DownloadService queue thread ...");
            new Thread(this::errorCheckDownloads).start();
            mQueueThread.start();
        }
    }

    // -------------------------------------------------------------------------------------------//
    // NESTED CLASSES
    // -------------------------------------------------------------------------------------------//

    public class DebounceProgressHandler implements ProgressCallback {
        /**
         * Minimum gap in milliseconds between two progress writes to the row.
         */
        public final long interval = TimeUnit.SECONDS.toMillis(1);
        public final UserLibraryItem libraryItem;
        /**
         * This starts at construction, so the first write comes only after a full second of
         * downloading.
         */
        public long lastProgress = new Date().getTime();

        public DebounceProgressHandler(UserLibraryItem libraryItem) {
            this.libraryItem = libraryItem;
        }

        @Override
        public void onProgress(long downloaded, long total) {
            long currentTimeMillis = new Date().getTime();
            // For example, with callbacks at 0.4 s, 0.9 s and 1.2 s after the last write, only the
            // 1.2 s one writes and then resets lastProgress.
            if (libraryItem != null && (currentTimeMillis - lastProgress) > interval) {
                ContentValues values = new ContentValues();
                values.put("PRODUCT_ID", libraryItem.getProductId());
                // Only these columns go into the update. The transfer's total is stored as both
                // DOWNLOAD_TOTAL_BYTES and DOWNLOAD_SIZE.
                values.put("DOWNLOAD_BYTES", downloaded);
                values.put("DOWNLOAD_TOTAL_BYTES", total);
                values.put("DOWNLOAD_SIZE", total);
                getContentResolver().update(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(libraryItem.getId()), values, null, null);
                lastProgress = currentTimeMillis;
            }
        }
    }

}

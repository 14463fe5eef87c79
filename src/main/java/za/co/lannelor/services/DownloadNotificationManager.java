/*
 * Maintains one grouped summary notification for downloads. Each shown entry is stored in a sparse
 * array keyed by its id, and any addition or removal rebuilds and reposts the single summary,
 * whose inbox lists every stored label. Removing the last entry cancels the summary instead.
 * Dismissing the summary sends a broadcast to NotificationDismissedReceiver carrying the summary
 * id, and onUserDismissedNotification, given that id, cancels and forgets every entry.
 */
package za.co.lannelor.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.StringRes;
import androidx.collection.LongSparseArray;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.receiver.NotificationDismissedReceiver;
import za.co.lannelor.ui.BrowseActivity;

public class DownloadNotificationManager {

    /**
     * Fixed id under which the summary is posted and cancelled; it is also the request code and
     * extra value of the dismiss broadcast.
     */
    private static final int SUMMARY_NOTIFICATION_ID = 884325;

    private static final int OPEN_BROWSE_ACTIVITY_REQUEST_CODE = 0;

    private static final String DOWNLOAD_CHANNEL_ID = "DOWNLOAD_CHANNEL_ID";

    private static final String DOWNLOAD_CHANNEL_NAME = "DOWNLOAD_CHANNEL_NAME";

    private static final String NOTIFICATION_GROUP = "za.co.lannelor.download.notifications";

    private static final String NOTIFICATION_ID_KEY = "za.co.lannelor.notification.id";

    public static class LannelorNotification {
        public int id;
        public String label;

        public LannelorNotification(int id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    public static class DownloadNotification extends LannelorNotification{

        public final Uri uri;

        public final long itemId;

        public DownloadNotification(int id, Uri uri, String label, long itemId) {
            super(id, label);
            this.uri = uri;
            this.itemId = itemId;
        }

    }

    public final Context ctx;

    /**
     * Entries waiting to be summarized, keyed by notification id; LongSparseArray keeps keys
     * sorted ascending, which sets the inbox order.
     */
    public final LongSparseArray<LannelorNotification> notifications = new LongSparseArray<>();

    public DownloadNotificationManager() {
        this.ctx = LannelorApplication.one();
    }

    public void show(DownloadNotificationManager.LannelorNotification notification) {
        // Putting an existing id replaces its entry, so a repeated id updates the label rather
        // than adding a line.
        notifications.put(notification.id, notification);
        showSummary();
    }

    public void onUserDismissedNotification(int notificationId) {

        if (notificationId == SUMMARY_NOTIFICATION_ID) {
            // if the user dismisses the summary then we dismiss all the notifications
            final NotificationManagerCompat manager = NotificationManagerCompat.from(ctx);
            // Cancels the system notification under every stored id before the map is emptied.
            for(int i = 0; i < notifications.size(); i++) {
                long key = notifications.keyAt(i);
                LannelorNotification value = notifications.get(key);
                if (value != null) {
                    manager.cancel(value.id);
                }
            }
            notifications.clear();
        } else {
            // Removing an unknown id does nothing, but the summary is still refreshed.
            notifications.remove(notificationId);
            updateSummary();
        }
    }

    public void clearNotification(long itemId) {
        // Looks the entry up with itemId as the key, then removes it under its own id; nothing
        // happens when no entry is stored under that key.
        LannelorNotification notification = notifications.get(itemId, null);
        if (notification != null) {
            notifications.remove(notification.id);
            updateSummary();
        }
    }

    /**
     * Since the summary is just a notification like any other, it does not know if it is empty or not (there are not notifications left to summarize). So we take care of updating the summary and removing it if needed
     * when notifications are removed
     */
    public final void updateSummary() {

        // With entries left, the summary is rebuilt so its count and lines drop the removed one.
        if (notifications.size() > 0) {
            showSummary();
        } else {
            // no more messages clear the summary notification
            NotificationManagerCompat.from(ctx).cancel(SUMMARY_NOTIFICATION_ID);
        }
    }



    public final void showSummary() {
        Timber.d("Showing notification summary %s", SUMMARY_NOTIFICATION_ID);

        // If getSystemService returns null, nothing is posted; reposting under the same id
        // replaces the visible summary.
        final NotificationManager service = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = buildNotification();
        if (service != null) {
            service.notify(SUMMARY_NOTIFICATION_ID, notification);
        }

    }

    /**
     * Builds a notification with an inbox of all the pending messages, most recent first
     * when the user dismisses the summary the dismiss intent is executed and the messages removed from notifications
     */
    public final Notification buildNotification() {

        final Intent onClickIntent = new Intent(ctx, BrowseActivity.class);
        // Tapping opens BrowseActivity with its parent stack, clearing the existing task.
        onClickIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(ctx);
        taskStackBuilder.addNextIntentWithParentStack(onClickIntent);


        // Uses the plural title when more than one entry is stored, e.g. three entries pick the
        // plural string formatted with 3; zero or one picks the singular string.
        @StringRes
        final int titleRes = notifications.size() > 1?
                R.string.notify_downloads_new_downloads : R.string.notify_downloads_new_download;

        final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
            .setBigContentTitle(ctx.getString(titleRes, notifications.size()))
            .setSummaryText(ctx.getString(R.string.APP_TITLE));

        // Walks indexes from last to first, so lines appear in descending id order.
        for(int i = notifications.size() -1; i >=0; i--) {
            final long key = notifications.keyAt(i);
            LannelorNotification value = notifications.get(key);
            if (value != null) {
                inboxStyle.addLine(value.label);
            }
        }


        NotificationCompat.Builder builder;

        final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            // From Android O a channel is required; creating one with an existing id on each build
            // does not create duplicates.
            NotificationChannel notificationChannel =
                    new NotificationChannel(DOWNLOAD_CHANNEL_ID,
                            DOWNLOAD_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(ctx, DOWNLOAD_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(ctx);
            // Older versions have no channels, so vibration is suppressed on the builder with a
            // single zero-length pattern entry.
            builder.setVibrate(new long[]{0L});
        }

        int flags;
        // Android S and later require PendingIntents to declare mutability, so FLAG_IMMUTABLE is
        // added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // The count is shown both in the title and as the badge number, and the delete intent lets
        // a dismissal of the summary be reported back.
        return builder.setContentTitle(ctx.getString(titleRes, notifications.size()))
                .setContentText(ctx.getString(R.string.notify_downloads_library_updated))
                .setStyle(inboxStyle)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_appicon))
                .setSmallIcon(R.drawable.ic_round_progress_notification)
                .setGroup(NOTIFICATION_GROUP)
                .setGroupSummary(false)
                .setAutoCancel(true)
                .setContentIntent(taskStackBuilder.getPendingIntent(
                        OPEN_BROWSE_ACTIVITY_REQUEST_CODE, flags))
                .setDeleteIntent(newDismissedIntent())
                .setNumber(notifications.size())
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                .build();
    }

    public final PendingIntent newDismissedIntent() {
        // Request code and extra both use the summary id, and the same intent is rebuilt each
        // time, so repeated builds match the same PendingIntent.
        Intent intent = new Intent(ctx, NotificationDismissedReceiver.class);
        intent.putExtra(NOTIFICATION_ID_KEY, SUMMARY_NOTIFICATION_ID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(ctx,
                    SUMMARY_NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getBroadcast(ctx,
                    SUMMARY_NOTIFICATION_ID, intent, 0);
        }

    }



}

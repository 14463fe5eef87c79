package za.co.lannelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import za.co.lannelor.services.DownloadService;

/**
 * Receives the delete intent of the download notifications and lets the download service's
 * notification manager drop what the user dismissed.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getIntExtra("za.co.lannelor.notification.id", -1);
        DownloadService.one().getDownloadNotificationManager().onUserDismissedNotification(notificationId);
    }
}

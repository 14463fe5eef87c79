/*
 * Foreground service base: a subclass calls onCreate(String) with its name, which becomes the
 * Crashlytics "Service" key and, on Android O and later, the id and name of the notification
 * channel. Each onStartCommand calls createNotification before the superclass's handling, so the
 * service is promoted to the foreground on every start.
 */
package za.co.lannelor.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import za.co.lannelor.R;

/**
 * Base of the long running services. Like LannelorIntentService it runs in the foreground with
 * a notification on its own channel, named after the service.
 */
public abstract class LannelorService extends Service {

    public String name;

    /**
     * An overload, not the framework's onCreate(); the subclass must call it before the first
     * start command, because createNotification reads name.
     */
    public void onCreate(String name) {
        super.onCreate();
        this.name = name;
        FirebaseCrashlytics.getInstance().setCustomKey(
                "Service",
                name);
    }

    public final void createNotification() {
        int notificationVersion = 1;
        Notification.Builder builder;

        // Before O there are no channels, so the bare notification is shown under id 1; from O on
        // the id is 2.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this);

            builder.setSmallIcon(R.drawable.ic_appicon);

            this.startForeground(1, builder.build());
        } else {
            builder = new Notification.Builder(this, name);
            builder.setSmallIcon(R.drawable.ic_appicon)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOngoing(true);

            NotificationManager manager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            // When the system returns no notification manager, no channel is made and
            // startForeground is not called.
            if (manager != null) {
                NotificationChannel notificationChannel =
                        new NotificationChannel(
                                name,
                                name,
                                NotificationManager.IMPORTANCE_LOW);

                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);

                manager.createNotificationChannel(notificationChannel);

                notificationVersion = 2;

                this.startForeground(notificationVersion, builder.build());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotification();

        return super.onStartCommand(intent, flags, startId);
    }
}

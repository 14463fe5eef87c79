package za.co.lannelor.util.helper;

import android.content.Intent;
import android.os.Build;

import za.co.lannelor.LannelorApplication;

public abstract class ServiceHelper {

    /**
     * Starts the service from the application context. From Android O a service started from the
     * background must be a foreground service, so it is started as one; the app's services call
     * startForeground once they run.
     */
    public static void startService(Intent intent) {
        LannelorApplication context = LannelorApplication.one();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}

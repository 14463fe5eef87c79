/*
 * Keeps the Firebase Cloud Messaging token in the application preferences and starts device
 * registration whenever a token is fetched or replaced. getToken looks up the current instance ID
 * asynchronously, and onNewToken receives replacement tokens; both pass the token to saveToken.
 * saveToken stores it and then calls registerDevice, which asks the content manager for a sync
 * with the REGISTER_DEVICE flag. Incoming messages get only the superclass handling.
 */
package za.co.lannelor.firebase;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import za.co.lannelor.LannelorApplication;

public class MyFirebaseService extends FirebaseMessagingService {

    public static void getToken() {
        // The listener runs only on success, so a failed lookup stores nothing and triggers no
        // registration.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(instanceIdResult -> saveToken(instanceIdResult.getToken()));
    }

    /**
     * Stores the token under "fcmToken" before asking AppContentManager to register the device.
     */
    public static void saveToken(String token) {
        LannelorApplication application = LannelorApplication.one();

        SharedPreferences.Editor editor = application.getPreferences().edit();
        editor.putString("fcmToken", token);
        editor.apply();

        registerDevice();
    }

    /**
     * Sets only REGISTER_DEVICE, and AppContentManager skips that step when no network is
     * available.
     */
    public static void registerDevice() {
        Bundle extras = new Bundle();
        extras.putBoolean("REGISTER_DEVICE", true);
        LannelorApplication.getContentManager().syncContent(extras);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        saveToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }
}

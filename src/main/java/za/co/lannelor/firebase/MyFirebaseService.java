package za.co.lannelor.firebase;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.services.AppContentService;
import za.co.lannelor.util.helper.ServiceHelper;

/**
 * Receives push token changes; incoming messages get only the default handling.
 */
public class MyFirebaseService extends FirebaseMessagingService {

    /**
     * The token arrives asynchronously; only a successful lookup is saved, and a failure is
     * dropped.
     */
    public static void getToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(instanceIdResult -> saveToken(instanceIdResult.getToken()));
    }

    /**
     * Stores the token under "fcmToken" before asking AppContentService to register the device.
     */
    public static void saveToken(String token) {
        LannelorApplication application = LannelorApplication.one();

        SharedPreferences.Editor editor = application.getPreferences().edit();
        editor.putString("fcmToken", token);
        editor.apply();

        registerDevice();
    }

    /**
     * Sets only REGISTER_DEVICE, and AppContentService skips that step when no network is
     * available.
     */
    public static void registerDevice() {
        Intent intent = new Intent(LannelorApplication.one(), AppContentService.class);
        intent.putExtra("REGISTER_DEVICE", true);
        ServiceHelper.startService(intent);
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

/**
 * Stand-in for Firebase's FirebaseMessagingService (Firebase Cloud Messaging is not served here):
 * a plain Service whose callbacks the host calls for a new token or an incoming message.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/**
 * Stand-in for Firebase's FirebaseInstanceId (Firebase Cloud Messaging is not served here): the
 * install's instance id and push token are made once on this device, kept in the default app's
 * preferences and handed out through a task, as Firebase does.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final SharedPreferences store;

    private FirebaseInstanceId(Context context) {
        store = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /**
     * Completes on the main thread once the id and token are at hand, made on first use.
     */
    public Task<InstanceIdResult> getInstanceId() {
        String id;
        String token;
        synchronized (this) {
            id = store.getString("id", null);
            token = store.getString("token", null);
            if (id == null || token == null) {
                id = UUID.randomUUID().toString();
                token = id + ":" + UUID.randomUUID().toString().replace("-", "");
                store.edit().putString("id", id).putString("token", token).apply();
            }
        }
        return Task.forResult(new InstanceIdResult(id, token));
    }
}

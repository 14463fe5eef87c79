/**
 * Stand-in for Firebase's RemoteMessage (Firebase Cloud Messaging is not served here): a push
 * message's extras.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}

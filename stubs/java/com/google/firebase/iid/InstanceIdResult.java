/**
 * Stand-in for Firebase's InstanceIdResult (Firebase is not served here): the instance id and the
 * push token that goes with it.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String id;
    private final String token;

    InstanceIdResult(String id, String token) {
        this.id = id;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}

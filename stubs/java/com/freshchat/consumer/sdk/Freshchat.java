/**
 * Stand-in for Freshchat's SDK entry point (Freshchat's support chat is not served here): keeps
 * the configuration it is initialised with and the user it is given, until resetUser.
 */
package com.freshchat.consumer.sdk;

import android.content.Context;

import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;

public class Freshchat {

    private static Freshchat instance;

    private FreshchatConfig config;
    private FreshchatUser user;
    private String externalId;
    private String restoreId;

    private Freshchat() {
    }

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) {
            instance = new Freshchat();
        }
        return instance;
    }

    public void init(FreshchatConfig config) {
        this.config = config;
    }

    /**
     * The user set last, or a blank one when none has been set since the last reset.
     */
    public synchronized FreshchatUser getUser() {
        return user != null ? user : new FreshchatUser();
    }

    public synchronized Freshchat setUser(FreshchatUser user) throws MethodNotAllowedException {
        this.user = user;
        return this;
    }

    public synchronized void identifyUser(String externalId, String restoreId)
            throws MethodNotAllowedException {
        this.externalId = externalId;
        this.restoreId = restoreId;
    }

    /**
     * Forgets the user and the ids it was identified with.
     */
    public static void resetUser(Context context) {
        Freshchat freshchat = getInstance(context);
        synchronized (freshchat) {
            freshchat.user = null;
            freshchat.externalId = null;
            freshchat.restoreId = null;
        }
    }
}

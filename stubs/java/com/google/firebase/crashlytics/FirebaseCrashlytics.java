/**
 * Stand-in for Firebase Crashlytics (a Google service, not served here): keeps the user id, the
 * custom keys, the latest log lines and the recorded exceptions in memory; nothing is sent.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {

    /** Like Crashlytics, only the latest log lines are kept for a report. */
    private static final int MAX_LOG_LINES = 256;

    private static FirebaseCrashlytics instance;

    private boolean collectionEnabled;
    private String userId;
    private final Map<String, String> customKeys = new HashMap<>();
    private final LinkedList<String> logs = new LinkedList<>();
    private final List<Throwable> exceptions = new ArrayList<>();

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void log(String message) {
        logs.add(message);
        if (logs.size() > MAX_LOG_LINES) {
            logs.removeFirst();
        }
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }
}

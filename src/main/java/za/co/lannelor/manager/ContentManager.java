/*
 * Base for background content sync: syncContent queues doWork on one background thread, and
 * locking on the instance keeps runs one at a time. Subclasses override doWork.
 */
package za.co.lannelor.manager;

import android.content.ContentResolver;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import za.co.lannelor.LannelorApplication;

public abstract class ContentManager {

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public LannelorApplication context;

    public ContentManager() {
        onCreate();
    }

    public void onCreate() {
        // Runs from the constructor, so context is set before any sync starts.
        this.context = LannelorApplication.one();
    }

    public ContentResolver getContentResolver() {
        return context.getContentResolver();
    }

    public void syncContent(final Bundle bundle) {
        executor.execute(() -> {
            synchronized (this) {
                doWork(bundle);
            }
        });
    }

    public void doWork(final Bundle bundle) {
    }
}

/*
 * Requests background syncs by putting boolean or id flags into a Bundle and handing it to the
 * application's content, user-content or tracking manager. It also keeps last-sync timestamps for
 * categories, entitlements, products and tracking in static fields that mirror shared preferences.
 * A negative timestamp means "never synced", which isAfterNow treats as due. Until loadSyncTimes
 * runs, the fields hold their -2 defaults. The static helpers reach the instance methods through a
 * lazily created singleton.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;

/**
 * This class is used for requesting a global sync operation.
 */
public class SyncUtil {

    public static final long INTERVAL_XXS = TimeUnit.SECONDS.toMillis(5);
    public static final long INTERVAL_XS = TimeUnit.SECONDS.toMillis(60);
    public static final long INTERVAL_SM = TimeUnit.MINUTES.toMillis(5);
    public static final long INTERVAL_MED = TimeUnit.MINUTES.toMillis(30);
    public static final long INTERVAL_LG = TimeUnit.HOURS.toMillis(24);

    /**
     * -2 is the never-synced marker. It is negative, so isAfterNow reports a sync as due until a
     * real time is saved or loaded.
     */
    public static Long LAST_SYNC_CATEGORIES = -2L;
    public static Long LAST_SYNC_ENTITLEMENTS = -2L;
    public static Long LAST_SYNC_PRODUCTS = -2L;
    public static Long LAST_SYNC_TRACKING = -2L;
    /**
     * The -1 start value is also negative, so the first syncUserContent check passes.
     */
    public long lastUserContentSyncCall = -1L;

    // Singleton
    public static SyncUtil instance;
    public static SyncUtil one() {
        // Creates the shared instance on first use and returns the same one afterwards.
        if (instance == null) {
            instance = new SyncUtil();
        }
        return instance;
    }

    // Public Methods
    public static void syncAll() {
        one().sync();
    }

    public static void syncEntitlements() {
        one().syncEntitlements(LannelorApplication.one().getApplicationContext());
    }

    public static void syncUserContent() {
        // Highlights and bookmarks are requested only when isAfterNow finds
        // lastUserContentSyncCall at least INTERVAL_XXS (5 s) in the past or still negative.
        if (isAfterNow(INTERVAL_XXS, one().lastUserContentSyncCall)) {
            one()._syncUserContent();
        }
    }

    public static void pushHighlight(final String highlightId) {
        // Each push or pull sends a single string extra, whose key names the kind of item and
        // whose value is its id, to the user-content manager.
        Bundle extras = new Bundle();
        extras.putString("SYNC_HIGHLIGHT", highlightId);
        LannelorApplication.getUserContentManager().syncContent(extras);
    }

    public static void pushNote(final String noteId) {
        Bundle extras = new Bundle();
        extras.putString("SYNC_NOTE", noteId);
        LannelorApplication.getUserContentManager().syncContent(extras);
    }

    public static void pushBookmark(final String bookmarkId) {
        Bundle extras = new Bundle();
        extras.putString("SYNC_BOOKMARK", bookmarkId);
        LannelorApplication.getUserContentManager().syncContent(extras);
    }

    public static void pullContentForAsset(final String assetGuid) {
        Bundle extras = new Bundle();
        extras.putString("SYNC_ASSET_CONTENT", assetGuid);
        LannelorApplication.getUserContentManager().syncContent(extras);
    }

    // Checks if it's time to sync
    public static boolean isAfterNow(Long interval, Long lastSync) {
        // Example with interval 5000: lastSync = now - 3000 gives false and lastSync = now - 5000
        // gives true. Any negative lastSync returns true without reading the clock.
        return lastSync < 0 || (System.currentTimeMillis() - lastSync) >= interval;
    }

    public static void loadSyncTimes() {
        Timber.d("Load sync times.");
        SharedPreferences s = LannelorApplication.one().getPreferences();
        // Each default is the field's current value, so a missing preference key leaves that field
        // unchanged.
        LAST_SYNC_CATEGORIES = s.getLong("LAST_SYNC_CATEGORIES",
                LAST_SYNC_CATEGORIES);
        LAST_SYNC_ENTITLEMENTS = s.getLong("LAST_SYNC_ENTITLEMENTS",
                LAST_SYNC_ENTITLEMENTS);
        LAST_SYNC_PRODUCTS = s.getLong("LAST_SYNC_PRODUCTS",
                LAST_SYNC_PRODUCTS);
        LAST_SYNC_TRACKING = s.getLong("LAST_SYNC_TRACKING",
                LAST_SYNC_TRACKING);
    }

    public static void deleteSyncTimes() {
        SharedPreferences.Editor editor = LannelorApplication.one().getPreferences().edit();
        // Writes the never-synced marker to the persisted keys. The static fields keep their
        // values until loadSyncTimes reads these back.
        editor.putLong("LAST_SYNC_CATEGORIES", -2L);
        editor.putLong("LAST_SYNC_ENTITLEMENTS", -2L);
        editor.putLong("LAST_SYNC_PRODUCTS", -2L);
        editor.putLong("LAST_SYNC_HIGHLIGHTS", -2L);
        editor.putLong("LAST_SYNC_TRACKING", -2L);
        editor.putLong("LAST_SYNC_BOOKMARKS", -2L);
        editor.apply();
    }

    public static void saveEntitlementSycTime(long syncTime) {
        // The field and the preference are set to the same value, so the in-memory and persisted
        // times agree.
        LAST_SYNC_ENTITLEMENTS = syncTime;
        SharedPreferences.Editor editor = LannelorApplication.one().getPreferences().edit();
        editor.putLong("LAST_SYNC_ENTITLEMENTS", syncTime);
        editor.apply();
    }

    // Instance Methods
    public final void _syncUserContent() {
        Bundle extras = new Bundle();
        extras.putBoolean("SYNC_HIGHLIGHTS", true);
        extras.putBoolean("SYNC_BOOKMARKS", true);
        LannelorApplication.getUserContentManager().syncContent(extras);
    }

    public final void sync() {
        Bundle extras = new Bundle();
        boolean syncCategories = true;
        boolean syncEntitlement = true;
        // Entitlements and categories go to the content manager in one bundle.
        extras.putBoolean("SYNC_ENTITLEMENTS", syncEntitlement);
        extras.putBoolean("SYNC_CATEGORIES", syncCategories);
        LannelorApplication.getContentManager().syncContent(extras);

        // Also sync tracking
        extras = new Bundle();
        extras.putBoolean("SYNC_TRACKING", true);
        LannelorApplication.getTrackingManager().syncContent(extras);
    }

    public final void syncEntitlements(Context c) {
        Bundle extras = new Bundle();
        extras.putBoolean("SYNC_ENTITLEMENTS", true);
        LannelorApplication.getContentManager().syncContent(extras);
    }
}

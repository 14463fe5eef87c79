/*
 * Application singleton that runs the app's start-up sequence and holds process-wide state: build
 * identity, the settings file, the network flag, the current user's credentials and the shared
 * managers. onCreate works in a fixed order: it publishes instance, starts Firebase, seeds
 * settings defaults, then runs the UUID, licence, version, legacy, Freshchat and
 * remembered-session steps, and only then creates the managers, so the static manager getters
 * return null until it finishes. A session flows through startUserSession, which saves credentials
 * to settings and calls updateUserState to switch to that user's preferences file;
 * closeUserSession reverses this. The run_startup_load and requires_upgraded_from_old_app flags
 * written here are read by LannelorMainActivity to pick the first screen.
 */
package za.co.lannelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatConfig;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Category;
import za.co.lannelor.firebase.MyFirebaseService;
import za.co.lannelor.manager.AppContentManager;
import za.co.lannelor.manager.SnappboxManager;
import za.co.lannelor.manager.TrackingManager;
import za.co.lannelor.manager.UserContentManager;
import za.co.lannelor.observer.UserContentObserver;
import za.co.lannelor.pdf.PdfUtil;
import za.co.lannelor.repository.UserRepo;
import za.co.lannelor.util.ConnectivityUtil;
import za.co.lannelor.util.FileMigrateUtil;
import za.co.lannelor.util.LicenceUtil;
import za.co.lannelor.util.StorageUtil;
import za.co.lannelor.util.SyncUtil;
import za.co.lannelor.util.helper.PicassoHelper;

public class LannelorApplication extends MultiDexApplication {
    public static LannelorApplication instance;
    /**
     * One cached pool shared by the whole process; it grows threads on demand and reuses idle
     * ones.
     */
    public static final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public enum READER_TYPES {
        NEWSTAND,
        BOOK,
        APP
    }

    public static READER_TYPES READER_TYPE;
    public static int APP_BUILD;
    public static String APP_VERSION;
    public static String APP_ID;
    public static String APP_UUID;

    /**
     * Replaced wholesale by startRememberedUserSession, startUserSession and closeUserSession, so
     * callers should re-read it through getAuthCredentials rather than keep the object.
     */
    public static AuthCredentials authCredentials = new AuthCredentials();
    public FirebaseAnalytics mFirebaseAnalytics;
    public SharedPreferences preferences;
    public SharedPreferences settings;
    public ApplicationChecksum applicationChecksum;
    public WeakReference<Object> mBook;
    public UserContentObserver userContentObserver;
    /**
     * Starts as true and is overwritten in onCreate and on every connectivity broadcast.
     */
    public static boolean networkEnabled = true;

    public AppContentManager contentManager;
    public UserContentManager userContentManager;
    public SnappboxManager snappboxManager;
    public TrackingManager trackingManager;

    /**
     * READER_TYPE stays null until onCreate sets it, so this must not be called earlier; onCreate
     * fixes it to BOOK, which makes this true afterwards.
     */
    public static boolean allowAnnotations() {
        return READER_TYPE.equals(READER_TYPES.BOOK);
    }

    public static FirebaseAnalytics getTracker() {
        return LannelorApplication.one().mFirebaseAnalytics;
    }

    public static LannelorApplication one() {
        return instance;
    }

    public static AuthCredentials getAuthCredentials() {
        return authCredentials;
    }

    public static boolean isNetworkAvailable() {
        return networkEnabled;
    }

    public static void setNetworkEnabled(boolean available) {
        networkEnabled = available;
    }

    /**
     * Keeps networkEnabled in step with connectivity changes; the receiver is registered in
     * onCreate for the life of the process.
     */
    public final BroadcastReceiver mNetworkBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setNetworkEnabled(ConnectivityUtil.hasConnection(context));
        }
    };

    /**
     * Foreground means the incActivities calls outnumber the decActivities calls.
     */
    public static boolean isAppInForeground() {
        return one().numActivities > 0;
    }

    public static AppContentManager getContentManager() {
        return one().contentManager;
    }

    public static UserContentManager getUserContentManager() {
        return one().userContentManager;
    }

    public static SnappboxManager getSnappBoxManager() {
        return one().snappboxManager;
    }

    public static TrackingManager getTrackingManager() {
        return one().trackingManager;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Setup socket not to report server errors.
        Util.SUPRESS_DEBUG_EXCEPTIONS = true;

        // Set before any later step, because several of them reach the application through one().
        instance = this;
        StorageUtil.captureLogCat();
        PdfUtil.setupSoldeBex();

        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Picasso applied image loading and caching.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            PicassoHelper.configurePicasso(this);
        }
        setTheme(R.style.Theme_Lannelor);

        // Migration of files.
        FileMigrateUtil.migrateFiles(this);

        // Initial network state.
        networkEnabled = ConnectivityUtil.hasConnection(this);

        // Set reader type for this build.
        READER_TYPE = READER_TYPES.valueOf("book".toUpperCase());
        APP_VERSION = "6.7.2";
        // Compared with the stored "app_version" in checkVersionUpdate, so changing this number
        // triggers the start-up load once.
        APP_BUILD = 1000644;
        APP_ID = getString(R.string.APP_ID);

        // Set up shared preferences.
        PreferenceManager.setDefaultValues(this, "za.co.lannelor.settings.application", Context.MODE_PRIVATE,
                R.xml.general_settings, true);
        // With readAgain set to true the XML defaults are read on every start, but only keys that
        // have no value yet are written, so the user's choices are kept.
        PreferenceManager.setDefaultValues(this, "za.co.lannelor.settings.application", Context.MODE_PRIVATE,
                R.xml.snappbox_settings, true);

        // Every later set-up step reads or writes this file, so it must be assigned before
        // setupAppUUID runs.
        settings = getSharedPreferences("za.co.lannelor.settings.application", Context.MODE_PRIVATE);

        // Set up crash reporting and analytics.
        Timber.plant(new CrashReportingTree());
        // Timber is planted just before this, so Timber calls made by the earlier steps reach no
        // tree installed here.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        registerReceiver(mNetworkBroadcastReceiver, new IntentFilter(ConnectivityManager
                .CONNECTIVITY_ACTION));
        // Order matters: the legacy step can overwrite the UUID chosen here and copies a legacy
        // auth token into settings before startRememberedUserSession reads it.
        setupAppUUID();
        setupLicenseKeys();
        checkVersionUpdate();
        handleLegacyConfigurationUpdate();
        configureFreshchat();
        startRememberedUserSession();
        userContentObserver = new UserContentObserver();

        // Fetch the messaging token.
        MyFirebaseService.getToken();

        contentManager = new AppContentManager();
        userContentManager = new UserContentManager();
        snappboxManager = new SnappboxManager();
        trackingManager = new TrackingManager();
    }

    /**
     * Tree that sends every log line to Crashlytics and does not call the DebugTree
     * implementation, so nothing is written to logcat through it.
     */
    public static class CrashReportingTree extends Timber.DebugTree {
        @Override
        public void log(int priority, String tag, String message, Throwable throwable) {
            // User id and email are refreshed on every log call, so reports carry whoever is
            // signed in at that moment.
            AuthCredentials user = LannelorApplication.getAuthCredentials();

            // Update identifying user information.
            FirebaseCrashlytics.getInstance().setUserId(String.valueOf(user.getUserId()));
            FirebaseCrashlytics.getInstance().setCustomKey("email", user.getEmail());

            FirebaseCrashlytics.getInstance().log(message);
            // ERROR and ASSERT lines become non-fatal reports; without a throwable, one is built
            // from the message so the line still appears as an exception.
            if (priority == Log.ERROR || priority == Log.ASSERT) {
                if (throwable != null) {
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception(message));
                }
            }
        }
    }

    public final void setupAppUUID() {
        APP_UUID = settings.getString("application_uuid", null);

        // Empty and missing values are treated alike; a new random UUID is generated and saved, so
        // later starts reuse it.
        if (TextUtils.isEmpty(APP_UUID)) {
            APP_UUID = UUID.randomUUID().toString();
            settings.edit().putString("application_uuid", APP_UUID).apply();
        }
    }

    public final void setupLicenseKeys() {
        // Null when no provider has been stored.
        LicenceUtil.KEY_FACTORY_PROVIDER = settings.getString("encrypt_provider", null);
    }

    public final void checkVersionUpdate() {
        // Handle upgrade situations.
        int app_version = settings.getInt("app_version", -1);
        // A fresh install reads -1, which never equals a build number, so new installs and
        // upgrades both set run_startup_load.
        if(app_version != APP_BUILD) {
            Timber.v("Lannelor upgrade or new app detected during app start-up.");
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("run_startup_load", true);
            editor.putInt("app_version", APP_BUILD);
            editor.apply();
        }
    }

    public final void handleLegacyConfigurationUpdate() {
        // Handle legacy settings.
        boolean requiresUpgradedFromOldApp = settings.getBoolean("requires_upgraded_from_old_app",
                true);

        if(requiresUpgradedFromOldApp) {
            SharedPreferences.Editor editor = settings.edit();
            SharedPreferences legacy = getSharedPreferences("lannelor_prefs",
                    Context.MODE_PRIVATE);

            // Trace: on first start with a legacy UUID present, its UUID and token are copied, the
            // legacy UUID key is removed and the flag is saved as true; on the next start the key
            // is gone, exists is false and the flag becomes false, so the check stops. Without a
            // legacy file the flag is false after the first start.
            boolean exists = legacy.contains("application_uuid");
            if(exists) {
                String legacy_uuid = legacy.getString("application_uuid", "");
                if (!TextUtils.isEmpty(legacy_uuid))
                    APP_UUID = legacy_uuid;

                String auth_tok = legacy.getString("auth_token", "");
                if (!TextUtils.isEmpty(auth_tok)) {
                    editor.putString("auth_token", auth_tok);
                    // Legacy tokens are always marked with the LANNELOR provider.
                    editor.putString("auth_provider", "LANNELOR");
                }

                // Delete legacy shared pref.
                legacy.edit().remove("application_uuid").apply();
            }

            // Written even when nothing was migrated, so settings always hold the UUID in use.
            editor.putString("application_uuid", APP_UUID);
            editor.putBoolean("requires_upgraded_from_old_app", exists);
            editor.apply();
        }
    }

    public final void startRememberedUserSession() {
        // Reload the remembered user session.
        int userId = settings.getInt("user_id", 0);
        String authToken = settings.getString("auth_token", "");
        String authProvider = settings.getString("auth_provider", "LANNELOR");

        authCredentials = new AuthCredentials();
        if(userId != 0) {
            // This local shadows the static field; only the assignment below replaces the field,
            // and only when the repository finds the user.
            AuthCredentials authCredentials = UserRepo.findOneById(userId);
            if(authCredentials != null) {
                LannelorApplication.authCredentials = authCredentials;
                // Authenticated only if a saved token exists; without a stored user the fresh
                // credentials keep their default state.
                LannelorApplication.authCredentials.setAuthenticated(!TextUtils.isEmpty(authToken));
            }
        }

        // These overwrite whichever object the field now holds, and startUserSession then writes
        // the same values back to settings.
        authCredentials.setAuthProvider(authProvider);
        authCredentials.setAuthToken(authToken);
        authCredentials.setUserId(userId);

        startUserSession(authCredentials);
    }

    public void configureFreshchat() {
        FreshchatConfig freshchatConfig = new FreshchatConfig(
                "FRESHCHAT_APP_ID",
                "FRESHCHAT_APP_KEY");
        freshchatConfig.setDomain("msdk.eu.freshchat.com");
        Freshchat.getInstance(getApplicationContext()).init(freshchatConfig);
    }

    /**
     * Callers must pass non-null credentials; they become the current session, and updateUserState
     * moves preferences and checksum to this user.
     */
    public void startUserSession(AuthCredentials userInfo) {
        authCredentials = userInfo;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("user_id", authCredentials.getUserId());
        editor.putString("auth_token", authCredentials.getAuthToken());
        editor.putString("auth_provider", authCredentials.getAuthProvider());
        editor.apply();

        updateUserState();
        FreshchatUser freshchatUser = Freshchat.getInstance(getApplicationContext()).getUser();
        freshchatUser.setFirstName(userInfo.getFirstName());
        freshchatUser.setLastName(userInfo.getLastName());
        freshchatUser.setEmail(userInfo.getEmail());
        try {
            Freshchat.getInstance(getApplicationContext()).setUser(freshchatUser);
            // Only a real user id (non-zero) is sent to Freshchat as an identity; the name and
            // email are set in any case.
            if (userInfo.getUserId() != 0) {
                Freshchat.getInstance(getApplicationContext()).identifyUser(String.valueOf(
                        userInfo.getUserId()), null);
            }
        } catch (MethodNotAllowedException e) {
            // A refused Freshchat call is only logged and does not undo the session already saved.
            Timber.w(e);
        }
    }

    public void updateUserState() {
        // Each user id gets its own file, e.g. user 42 reads "za.co.lannelor.preferences.42".
        preferences = getSharedPreferences("za.co.lannelor.preferences." +
                authCredentials.getUserId(), Context.MODE_PRIVATE);
        setApplicationChecksum(LicenceUtil.getApplicationChecksum(this, authCredentials.getUserId()));
        SyncUtil.loadSyncTimes();
    }

    public void setApplicationChecksum(ApplicationChecksum licenceChecksum) {
        applicationChecksum = licenceChecksum;
    }

    /**
     * Close a user session.
     */
    public void closeUserSession() {
        // Cleared before updateUserState so the preferences and checksum move away from the
        // departing user.
        authCredentials = new AuthCredentials();
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("user_id");
        editor.remove("auth_token");
        editor.remove("auth_provider");
        editor.apply();

        // Deleted before updateUserState, which reloads the sync times.
        SyncUtil.deleteSyncTimes();
        updateUserState();

        userContentObserver.cleanUp();

        Freshchat.resetUser(getApplicationContext());
    }

    @Override
    public File getCacheDir() {
        // Built once and cached, e.g. files/Downloads/cache; if the folder can't be created, the
        // Downloads folder itself is used.
        if(cacheDir == null) {
            File cacheDir = new File(getDownloadsDir(), "cache");
            if(!cacheDir.exists() && !cacheDir.mkdirs())
                cacheDir = getDownloadsDir();

            this.cacheDir = cacheDir;
        }

        return cacheDir;
    }

    public File getDownloadsDir() {
        if(downloadsDir == null) {
            // Only builds the path; the folder is created by the mkdirs call in getCacheDir.
            downloadsDir = new File(getFilesDir() + "/Downloads");
        }

        return downloadsDir;
    }

    public SharedPreferences getSettings() {
        return settings;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public ApplicationChecksum getApplicationChecksum() {
        return applicationChecksum;
    }

    public Category mCategory;
    public File cacheDir;
    public File downloadsDir;

    public long getCategoryId() {
        // Returns -1 when no category is selected.
        return mCategory != null ? mCategory.getId() : -1;
    }

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category category, Context context) {
        mCategory = category;

        // The context must be an AppCompatActivity with a support action bar; with no category the
        // library title is shown.
        if(category != null) {
            ((AppCompatActivity) context).getSupportActionBar()
                    .setTitle(category.getLabel());
        } else
            ((AppCompatActivity) context).getSupportActionBar()
                    .setTitle(R.string.drawer_library_title);

        // Entitlements are synced after every category change, including a change to null.
        SyncUtil.syncEntitlements();
    }

    public int numActivities = 0;

    public void incActivities() {
        // The counter is changed under the application's lock; isAppInForeground reads it without
        // taking the lock.
        synchronized(this) {
            numActivities++;
            Timber.d("incActivities (Active: %d)", numActivities);
        }
    }

    public void decActivities() {
        synchronized(this) {
            numActivities--;
            Timber.d("decActivities (Active: %d)", numActivities);
        }
    }

    public Object getBook() {
        // The book is only weakly held, so this can return null once the object has been
        // garbage-collected.
        return mBook != null ? mBook.get() : null;
    }

    public void setBook(Object book) {
        mBook = (book != null ? new WeakReference<>(book) : null);
    }
}

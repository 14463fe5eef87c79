/*
 * Runs the first-launch load screen: it checks download storage and then the network, and with a
 * connection it asks the content manager for one sync that registers the device, syncs the
 * anonymous user, categories and entitlements, and renews the token. A local API_SYNC broadcast
 * flagged with SYNC_ENTITLEMENTS marks the end of the load. Without a network, while the load is
 * still required, the screen waits, and a connectivity broadcast or onResume restarts the sync
 * once a connection exists. Both receivers are live only between onResume and onPause. When the
 * load is done, a ready state appears, and after 1.5 seconds or a tap on Get started the
 * run_startup_load setting is cleared and BrowseActivity opens.
 */
package za.co.lannelor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.util.ConnectivityUtil;
import za.co.lannelor.util.StorageUtil;

public class StartupLoadActivity extends AppCompatActivity {
    @BindView(android.R.id.progress) ProgressBar progressBar;
    @BindView(android.R.id.text1) TextView text1;
    @BindView(android.R.id.text2) TextView text2;
    @BindView(android.R.id.button1) Button button1;
    @BindView(R.id.splash_logo) ImageView splashLogo;

    /**
     * Registered with LocalBroadcastManager only while the activity is resumed, so a sync that
     * finishes while the screen is paused is not seen here.
     */
    public final BroadcastReceiver dataSyncedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only the library sync ends the load; a device registration's sync finishes first.
            if (intent.getBooleanExtra("SYNC_ENTITLEMENTS", false)) onLastTaskComplete();
        }
    };
    /**
     * Set only by onWaitForNetwork and cleared by resumeFromNetwork before it restarts the sync,
     * so connectivity events start at most one sync per wait.
     */
    boolean waitingForNetwork = false;

    protected final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            // Any connectivity change is forwarded, but resumeFromNetwork ignores it unless a wait
            // is pending and the device is connected.
            resumeFromNetwork(ConnectivityUtil.hasConnection(context));
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_time_load);
        // Binding must happen before startDataSync, because every branch of it writes to the bound
        // views.
        ButterKnife.bind(this);

        /* Splash logo drawable */
        Picasso.get().load(2131231455).into(splashLogo);

        startDataSync();
    }

    private void startDataSync() {
        // Defaults to true when never written, so a fresh install always needs the load; only
        // completeLoadUp sets it to false.
        final boolean startupLoadRequired = LannelorApplication.one().getSettings().getBoolean("run_startup_load", true);
        // Read here and forwarded unchanged as the LEGACY_UPGRADE extra; this screen does nothing
        // else with it.
        final boolean legacyUpgradeRequired = LannelorApplication.one().getSettings().getBoolean("requires_upgraded_from_old_app", false);
        final boolean networkAvailable = LannelorApplication.isNetworkAvailable();

        // Storage is checked before the network, so a storage problem shows even when online;
        // Retry reruns this whole method.
        if(!StorageUtil.isDownloadStorageAvailable()) {
            showStorageError();
        } else if(!networkAvailable) {
            /* We need a network to proceed... */
            /* Check if we specifically skipped this startup load */
            if(startupLoadRequired) {
                onWaitForNetwork();
            } else {
                /* No network and startup load not required means we are running startup load in offline mode. */
                Timber.w("Start-up content sync not run.");
                // Reached only when the load has already run once before, so the screen goes
                // straight to ready.
                onLastTaskComplete();
            }
        } else {
            // The progress state stays until the entitlement broadcast arrives; no timeout is set
            // here.
            showInProgress();

            //Register the device first.
            final Bundle extras = new Bundle();
            // All tasks go in one bundle; the receiver reacts only to the broadcast carrying
            // SYNC_ENTITLEMENTS.
            extras.putBoolean("REGISTER_DEVICE", true);
            extras.putBoolean("SYNC_ANONYMOUS_USER", true);
            extras.putBoolean("SYNC_CATEGORIES", true);
            extras.putBoolean("SYNC_ENTITLEMENTS", true);
            extras.putBoolean("RENEW_TOKEN", true);

            extras.putBoolean("LEGACY_UPGRADE", legacyUpgradeRequired);

            LannelorApplication.getContentManager().syncContent(extras);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration happens here and not in onCreate, so it pairs with the unregister calls in
        // onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(dataSyncedReceiver, new IntentFilter("za.co.lannelor.intent.action.API_SYNC"));
        // Also runs right after onCreate, so a wait begun in onCreate ends at once if a connection
        // appeared in between.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        /* In most cases we will already be connected, let's not wait for a network that's already there */
        resumeFromNetwork(LannelorApplication.isNetworkAvailable());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both receivers are unregistered because onResume registered both;
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataSyncedReceiver);
        unregisterReceiver(networkChangeReceiver);
    }

    /**
     * Shows the ready state and schedules completeLoadUp 1500 ms later. A tap on Get started can
     * run it sooner, and whichever call runs second returns early through isFinishing.
     */
    private void onLastTaskComplete() {
        showIsReady();
        new Handler().postDelayed(this::completeLoadUp, 1500);
    }

    private void resumeFromNetwork(final boolean connected) {
        // Example: with waitingForNetwork false, a connection event does nothing; with it true and
        // connected false, the wait continues.
        if(waitingForNetwork && connected) {
            waitingForNetwork = false;
            startDataSync();
        }
    }

    private void completeLoadUp() {
        // The delayed call comes after Get started, or after the user left this screen: done then.
        if (isFinishing()) return;
        final SharedPreferences.Editor edit = LannelorApplication.one().getSettings().edit();
        // Clearing the flag means a later launch without a network goes straight to ready instead
        // of waiting; apply writes asynchronously.
        edit.putBoolean("run_startup_load", false);
        edit.apply();

        startActivity(new Intent(this, BrowseActivity.class));
        // Finishing removes this screen from the back stack, and it makes the second delayed or
        // tapped call stop at isFinishing.
        finish();
    }

    private void onWaitForNetwork() {
        /* The network change receiver restarts the sync once a connection is available */
        waitingForNetwork = true;
        text1.setText(R.string.first_time_no_network_error);
        text2.setText(R.string.first_time_no_network_summary);
        progressBar.setVisibility(View.VISIBLE);
        button1.setVisibility(View.GONE);
        // Clears any Retry listener left from the storage error, so a hidden button cannot restart
        // the sync.
        button1.setOnClickListener(null);
    }

    private void showStorageError() {
        text1.setText(R.string.first_time_no_storage_error);
        text2.setText(R.string.first_time_no_storage_error_summary);
        progressBar.setVisibility(View.GONE);
        button1.setText(R.string.retry);
        button1.setVisibility(View.VISIBLE);
        // Retry calls startDataSync again, which checks storage first and may show this same state
        // again.
        button1.setOnClickListener(v -> startDataSync());
    }

    private void showInProgress() {
        text1.setText(getString(R.string.welcome_to_reader, getString(R.string.APP_TITLE)));
        text2.setText(R.string.please_wait_for_load);
        progressBar.setVisibility(View.VISIBLE);
        button1.setVisibility(View.GONE);
        button1.setOnClickListener(null);
    }

    private void showIsReady() {
        text1.setText(R.string.first_time_load_success_thanks_summary);
        text2.setText(R.string.first_time_load_success_summary);
        progressBar.setVisibility(View.GONE);
        button1.setText(R.string.first_time_load_get_started);
        button1.setVisibility(View.VISIBLE);
        // The button calls completeLoadUp directly, ahead of the pending 1500 ms callback.
        button1.setOnClickListener(v -> completeLoadUp());
    }
}

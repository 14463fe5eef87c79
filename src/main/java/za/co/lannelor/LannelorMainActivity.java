package za.co.lannelor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.github.mjdev.libaums.UsbMassStorageDevice;

import timber.log.Timber;

import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.repository.UserRepo;
import za.co.lannelor.ui.AppDeployment;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.StartupLoadActivity;
import za.co.lannelor.ui.auth.SignInActivity;
import za.co.lannelor.util.api.LannelorApiUtil;

/**
 * This {@link Activity} is used to direct the user through the correct routes in the app as
 * needed. When the app launches with no intent then this is the first screen that the user
 * will see. This {@link Activity} will then determine if the user needs to be redirected to
 * the {@link StartupLoadActivity}, {@link SignInActivity}, {@link AppDeployment} or to the
 * {@link BrowseActivity}.
 */
public class LannelorMainActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        SharedPreferences settings = LannelorApplication.one().getSettings();

        Uri data = intent.getData();
        String scheme = data != null && data.getScheme() != null ?
                data.getScheme().toLowerCase() : "";

        Intent newIntent;
        if (scheme.equals("lannelor") || scheme.equals("http") || scheme.equals("https")) {
            newIntent = new Intent(LannelorMainActivity.this, BrowseActivity.class);
            newIntent.setData(data);
        } else if (shouldHandleIncomingAuthenticateRequest(intent)) {
            newIntent = new Intent(LannelorMainActivity.this, StartupLoadActivity.class);
        } else if (shouldShowDeployment()) {
            newIntent = new Intent(LannelorMainActivity.this, AppDeployment.class);
        } else if (shouldShowLegacyUpgrade(settings)) {
            newIntent = new Intent(LannelorMainActivity.this, StartupLoadActivity.class);
        } else if (shouldShowLogin(intent)) {
            newIntent = new Intent(LannelorMainActivity.this, SignInActivity.class);
        } else if (shouldShowStartup(intent, settings)) {
            newIntent = new Intent(LannelorMainActivity.this, StartupLoadActivity.class);
        } else {
            // Register this device.
            registerDevice();

            newIntent = new Intent(LannelorMainActivity.this, BrowseActivity.class);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                newIntent.putExtras(extras);
            }
        }

        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(newIntent);
        finish();
    }

    /**
     * Authenticates an incoming auth request token and starts the user session with it.
     * @param intent        {@link Intent} to parse for data.
     * @return              True if we want to handle the request.
     */
    public final boolean shouldHandleIncomingAuthenticateRequest(final Intent intent) {
        if(intent != null && intent.getAction() != null) {
            switch(intent.getAction()) {
                case Intent.ACTION_VIEW:
                    Uri data = intent.getData();
                    if(data != null) {
                        try {
                            // Parse parameters passed.

                            AuthCredentials authCredentials = LannelorApiUtil.buildFromAuthResponse(
                                    data.getQueryParameter("token"),
                                    data.getQueryParameter("user"));
                            authCredentials.setAuthProvider("GOOGLE");

                            if(authCredentials.isAuthenticated()) {
                                UserRepo.save(authCredentials);
                                LannelorApplication.one().startUserSession(authCredentials);
                            } else
                                Timber.w("Failed to authenticate.");
                        } catch (Exception e) {
                            Timber.w(e, "Error handling incoming authentication request.");
                        }
                    }

                    return true;
            }
        }

        return false;
    }

    /**
     * Do we start the {@link AppDeployment} flow?
     * @return              True if we show the {@link AppDeployment} flow.
     */
    public final boolean shouldShowDeployment() {
        try {
            UsbMassStorageDevice[] storageDevices = UsbMassStorageDevice.getMassStorageDevices(this);
            return storageDevices.length > 0;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Do we start the {@link StartupLoadActivity} and migrate from legacy applications?
     * @param settings      {@link SharedPreferences} for this app.
     * @return              True if we show the {@link StartupLoadActivity}.
     */
    public final boolean shouldShowLegacyUpgrade(SharedPreferences settings) {
        return settings.getBoolean("requires_upgraded_from_old_app", false);
    }

    /**
     * Do we start the {@link SignInActivity}?
     * @param intent        {@link Intent} to parse for flags.
     * @return              True if we show the {@link SignInActivity}.
     */
    public final boolean shouldShowLogin(Intent intent) {
        AuthCredentials authCredentials = LannelorApplication.getAuthCredentials();
        boolean notAuthenticated = !authCredentials.isAuthenticated();
        return notAuthenticated || intent.getBooleanExtra("flag_show_login", false);
    }

    /**
     * Do we run the {@link StartupLoadActivity} to start up this app?
     * @param intent        {@link Intent} to parse for flag.
     * @param settings      {@link SharedPreferences} for this app.
     * @return              True if we show the {@link StartupLoadActivity}.
     */
    public final boolean shouldShowStartup(Intent intent, SharedPreferences settings) {
        return intent.getBooleanExtra("flag_show_startup_load", false) ||
                settings.getBoolean("run_startup_load", true);
    }

    public final void registerDevice() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("REGISTER_DEVICE", true);
        LannelorApplication.getContentManager().syncContent(bundle);
    }
}

package za.co.lannelor.util;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.repository.UserRepo;
import za.co.lannelor.ui.settings.FirstLoginSettingsDialog;

/**
 * Util class for completing the sign in process and for starting the sign in prompt.
 */
public class SignInUtil {

    // Singleton
    public static SignInUtil instance;
    /**
     * Created on first call and reused afterwards.
     */
    public static SignInUtil one() {
        if (instance == null) {
            instance = new SignInUtil();
        }
        return instance;
    }

    // Methods

    /**
     * Completes the login process. It closes any existing sessions, saves the auth credentials,
     * then starts the user's session.
     * Next it loads the download preference dialog fragment since this is a new login.
     * The onCompleteIntent is started once the dialog has completed.
     * @param a The calling activity
     * @param credentials The user's login credentials
     * @param onCompleteIntent the intent to start on complete
     */
    public void completeSignIn(final AppCompatActivity a, final AuthCredentials credentials,
                               final Intent onCompleteIntent) {
        final LannelorApplication app = LannelorApplication.one();
        // Any earlier session is closed before the new credentials are saved, so the previous
        // user's session does not carry over into the new one.
        app.closeUserSession();
        UserRepo.save(credentials);

        // The session starts only after the credentials are saved.
        app.startUserSession(credentials);
        // closeUserSession unregistered the annotation observers; the new session needs them.
        app.userContentObserver.registerObservers();

        // Get Download Settings
        getDownloadSettings(a, onCompleteIntent);
    }

    /**
     * Shows the download settings dialog for first time login
     * @param a the calling activity
     * @param onCompleteIntent intent to start on complete
     */
    public final void getDownloadSettings(final AppCompatActivity a, final Intent onCompleteIntent) {

        final FragmentManager fm = a.getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        // The callback runs when the dialog completes. The calling activity stays open until then,
        // and only then is onCompleteIntent started.
        final DialogFragment df = new FirstLoginSettingsDialog(fm, () -> {
            a.startActivity(onCompleteIntent);
            a.finish();
        });
        // If the fragment manager is already destroyed, no dialog is shown, so onCompleteIntent is
        // never started and the activity is not finished.
        if (!fm.isDestroyed())
        {
            df.show(fm, "dialog");
            ft.commit();
        }
    }

    /**
     * Complete sign in without prompting for downloads
     * @param a the calling activity
     * @param credentials The sign in credentials for the user
     * @param assetId The assetId being attempted
     * @param contentId The contentId being attempted
     * @param location The attempted location
     */
    public void completeSignInWithoutAskingDownload(Activity a, final AuthCredentials credentials,
                                                    final String assetId, final String contentId,
                                                    final String location) {

        // With no activity the method returns before any session work, so the credentials are not
        // saved and no session starts.
        if (a == null) { Timber.w("Null Activity"); return;}

        // Show message
        Toast.makeText(a, R.string.account_successful_signin, Toast.LENGTH_SHORT).show();

        // Construct sign-in intent
        Intent intent = new Intent(a, LannelorMainActivity.class);
        // LannelorMainActivity reads these keys, so they must stay in step with it. The startup
        // load is suppressed, and asset, content and location are passed through as given
        // (possibly null).
        intent.putExtra("flag_show_startup_load", false);
        intent.putExtra("flag_asset_id", assetId);
        intent.putExtra("flag_content_id", contentId);
        intent.putExtra("flag_location", location);
        // CLEAR_TASK together with NEW_TASK removes the current task's activities, so the main
        // activity starts as the only one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);

        final LannelorApplication app = LannelorApplication.one();
        app.closeUserSession();
        UserRepo.save(credentials);
        app.startUserSession(credentials);
        // closeUserSession unregistered the annotation observers; the new session needs them.
        app.userContentObserver.registerObservers();
        a.startActivity(intent);
        a.finish();
    }

    /**
     * Starts an activity and explicitly shows the sign in prompt
     * @param a The calling activity
     */
    public void SignInIntent(Activity a) {

        // Start the main Activity Intent
        Intent intent = new Intent(a, LannelorMainActivity.class);
        // Asks the main activity to open the sign-in prompt. The other sign-in flags are not set
        // here.
        intent.putExtra("flag_show_login", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        a.startActivity(intent);
        a.finish();
    }
}

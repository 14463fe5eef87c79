/*
 * Starts Google sign-in and picks a path based on Google Play services. When the services report
 * success, it opens AttachGoogleAccountActivity. Otherwise it sets the shared provider to "google"
 * and hands off to AuthHelper, which starts a new auth only if checkAuthResponse returns false.
 * authHelper is created in onCreate, so both methods need onCreate to have run first.
 */
package za.co.lannelor.auth;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import za.co.lannelor.ui.BaseActivity;
import za.co.lannelor.ui.auth.AttachGoogleAccountActivity;
import za.co.lannelor.util.auth.AuthHelper;

public class GoogleAuthActivity extends BaseActivity {

    /**
     * Static, so every instance shares it; doAuth does nothing while it is null.
     */
    public static String provider;

    public AuthHelper authHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authHelper = new AuthHelper(this);
    }

    public void doAuth() {
        boolean response = false;
        if (provider != null) {
            // A true response means a result is already available, so no new auth is started.
            response = authHelper.checkAuthResponse();
            if(!response) {
                authHelper.doAuth(provider);
            }
        }
    }

    public void doGoogleSignIn() {
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
                == ConnectionResult.SUCCESS){
            startActivity(new Intent(this, AttachGoogleAccountActivity.class));

        } else {
            provider = "google";
            doAuth();
        }
    }
}

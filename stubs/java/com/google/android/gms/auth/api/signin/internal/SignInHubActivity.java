/**
 * Stand-in for Google sign-in's SignInHubActivity (Google sign-in is not served here): the
 * sign-in screen. It shows nothing and returns at once with the account the host handed to
 * GoogleSignIn.hostAccount, or as cancelled when the host handed none.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleSignInAccount account = GoogleSignIn.hostAccount;
        Intent data = new Intent();
        if (account != null) {
            data.putExtra(GoogleSignInApi.EXTRA_ACCOUNT_ID, account.getId());
            data.putExtra(GoogleSignInApi.EXTRA_SERVER_AUTH_CODE, account.getServerAuthCode());
            data.putExtra(GoogleSignInApi.EXTRA_STATUS, 0);
            setResult(RESULT_OK, data);
        } else {
            data.putExtra(GoogleSignInApi.EXTRA_STATUS, GoogleSignInApi.SIGN_IN_CANCELLED);
            setResult(RESULT_CANCELED, data);
        }
        finish();
    }
}

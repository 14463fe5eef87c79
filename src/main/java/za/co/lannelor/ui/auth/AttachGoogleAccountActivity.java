/*
 * Links a Google account to the app's signed-in session. onCreate launches Google sign-in asking
 * for a server auth code and the email, and the result comes back through onActivityResult under
 * request code 9001. A null result, a failed result or a missing account ends the activity with a
 * toast. Otherwise SignInTask runs on the thread pool: it passes the account and the current auth
 * token to GoogleAuthUtils.doAuth behind a progress dialog that cannot be cancelled, then gives
 * the credentials and any server error_message to AuthHelper.authCompleted. Request code 9002
 * starts sign-in again.
 */
package za.co.lannelor.ui.auth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.gson.JsonObject;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.ui.BaseActivity;
import za.co.lannelor.util.UIUtil;
import za.co.lannelor.util.auth.AuthHelper;
import za.co.lannelor.util.auth.GoogleAuthResponse;
import za.co.lannelor.util.auth.GoogleAuthUtils;
import za.co.lannelor.util.dialogs.Dialogs;

public class AttachGoogleAccountActivity extends BaseActivity {
    /**
     * Created again on each setupSignIn call, including a retry through request 9002.
     */
    private GoogleSignInClient mGoogleSignInClient;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupSignIn();
    }

    private void setupSignIn() {
        try {
            // The false argument to requestServerAuthCode does not force the refresh-token consent
            // prompt.
            final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestServerAuthCode(getString(R.string.OAUTH_CLIENT_ID), false)
                    .requestEmail()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

            final Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            /* 9001: Google sign-in request */
            startActivityForResult(signInIntent, 9001);
        } catch(final Exception e) {
            // Any exception while building the client or launching sign-in shows a toast and
            // finishes, so the activity does not stay open without a sign-in screen.
            Toast.makeText(this, R.string.alert_dialog_google_connect_nocode, Toast.LENGTH_LONG).show();
            Timber.w(e, "Error during gms sign in.");
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 9001) {
            final GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            handleSignInResult(result);
        }

        /* 9002: retry the sign-in */
        if(requestCode == 9002) {
            setupSignIn();
        }
    }

    private void handleSignInResult(final GoogleSignInResult result) {
        if(result == null) {
            Toast.makeText(AttachGoogleAccountActivity.this, "No result returned from google sign", Toast.LENGTH_SHORT).show();
            finish();
        } else if(result.isSuccess()) {
            final GoogleSignInAccount acct = result.getSignInAccount();
            if(acct != null) {
                new SignInTask(acct).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toast.makeText(AttachGoogleAccountActivity.this, getString(R.string.alert_dialog_cannot_signin), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            // The Google status code is formatted into the failure message.
            Toast.makeText(AttachGoogleAccountActivity.this, getString(R.string.alert_dialog_google_connect_failed, result.getStatus().getStatusCode()), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void onTaskCancelled() {
        // Reached only from SignInTask.onCancelled.
        UIUtil.showActivityDialog(Dialogs.SignInFail(AttachGoogleAccountActivity.this), this);
    }

    private class SignInTask extends AsyncTask<String, String, GoogleAuthResponse> {
        final GoogleSignInAccount acct;
        private ProgressDialog dialog;

        private SignInTask(final GoogleSignInAccount acct) {
            this.acct = acct;
        }

        @Override
        protected GoogleAuthResponse doInBackground(final String... params) {
            // Credentials are read on the background thread, and their auth token goes to doAuth
            // together with the Google account.
            final AuthCredentials authCredentials = LannelorApplication.getAuthCredentials();

            return GoogleAuthUtils.doAuth(AttachGoogleAccountActivity.this, acct, authCredentials.getAuthToken());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(AttachGoogleAccountActivity.this);
            dialog.setOwnerActivity(AttachGoogleAccountActivity.this);
            // The dialog cannot be cancelled, so it stays until onPostExecute or onCancelled
            // dismisses it.
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.user_signing_in_message));
            dialog.show();
        }

        @Override
        protected void onPostExecute(final GoogleAuthResponse result) {
            super.onPostExecute(result);

            UIUtil.dismissActivityDialog(dialog, AttachGoogleAccountActivity.this);

            // Stays null unless the response JSON has an error_message that is not JSON null.
            String errorMsg = null;

            if(result != null && result.getJsonResponse() != null) {
                final JsonObject jsonObject = result.getJsonResponse().getJsonObject();

                if(jsonObject != null && jsonObject.has("error_message") && !jsonObject.get("error_message").isJsonNull()) {
                    errorMsg = jsonObject.get("error_message").getAsString();
                }
            }

            // A null result from doAuth only dismisses the dialog; AuthHelper is not called.
            if(result != null) {
                AuthHelper.authCompleted(result.getAuthCredentials(), errorMsg, AttachGoogleAccountActivity.this, null);
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so this
            // path shows the sign-in failure dialog.
            super.onCancelled();

            UIUtil.dismissActivityDialog(dialog, AttachGoogleAccountActivity.this);
            onTaskCancelled();
        }
    }
}

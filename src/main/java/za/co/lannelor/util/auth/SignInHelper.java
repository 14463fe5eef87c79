/*
 * Signs a user in with a username and password, or exchanges an existing token, against the app's
 * authentication API without blocking the main thread. Each call shows a non-cancelable progress
 * dialog and runs the request on a single background thread. It then posts back to the main looper
 * to dismiss the dialog and hand the credentials to the SignInCompleted callback. Because the
 * executor has only one thread, overlapping calls run one after another.
 */
package za.co.lannelor.util.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.util.DeviceRegisterUtil;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.UIUtil;
import za.co.lannelor.util.api.LannelorApiUtil;

public class SignInHelper {

    /**
     * Bound to the main looper, so dismissing the dialog and running the callback both happen on
     * the UI thread.
     */
    public final Handler handler;
    /**
     * One worker thread, so requests from this helper never run concurrently.
     */
    public final ExecutorService executor;

    public SignInHelper() {
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    public void authenticate(final String username,final String password,
                             final Activity activity,
                             final SignInCompleted signInCompleted) {

        // The dialog is created and shown on the calling thread before the work is queued, and
        // setCancelable(false) keeps the user from dismissing it while the request runs.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setOwnerActivity(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(R.string.user_signing_in_message));
        progressDialog.show();

        executor.execute(() -> {
            SharedPreferences settings = LannelorApplication.one().getSettings();
            // Starts unauthenticated with user 0, and the callback receives these values unless
            // buildFromAuthResponse replaces them.
            final AuthCredentials authCredentials = new AuthCredentials();
            authCredentials.setAuthenticated(false);
            authCredentials.setUserId(0);

            Uri.Builder uriBuilder = Uri.parse(LannelorApiUtil.getAuthenticationApiEndpoint())
                    .buildUpon().appendPath("AuthenticateUser")
                    .appendQueryParameter("appId", LannelorApplication.APP_ID)
                    .appendQueryParameter("uuid", LannelorApplication.APP_UUID)
                    .appendQueryParameter("userId", username)
                    .appendQueryParameter("password", password)
                    .appendQueryParameter("provider", "LANNELOR")
                    .appendQueryParameter("deviceId", DeviceRegisterUtil.getDeviceId())
                    .appendQueryParameter("deviceDetail",
                            settings.getString("device_detail", ""))
                    .appendQueryParameter("deviceToken",
                            settings.getString("device_authtoken", ""));

            final JsonResponse jsonResponse =
                    LannelorApiUtil.getWithJsonResponseWithSecurity(activity
                                    .getApplicationContext(), uriBuilder.toString());

            LannelorApiUtil.buildFromAuthResponse(authCredentials, jsonResponse);

            // Posting back is needed because the dialog and the callback's UI work must happen on
            // the main thread.
            handler.post(() -> {
                UIUtil.dismissActivityDialog(progressDialog, activity);
                signInCompleted.onTaskCompleted(authCredentials);
            });
        });
    }

    public void exchangeToken(final String token, final Activity activity,
                              final SignInCompleted signInCompleted) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setOwnerActivity(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(R.string.user_signing_in_message));
        progressDialog.show();

        executor.execute(() -> {
            Uri.Builder uriBuilder = Uri.parse(LannelorApiUtil.getAuthenticationApiEndpoint())
                    .buildUpon().appendPath("ExchangeToken");
            final SharedPreferences settings = LannelorApplication.one().getSettings();

            // Unlike authenticate, this sends its fields as a JSON object passed to a form-encoded
            // POST to ExchangeToken, and it includes no uuid.
            final JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("provider", "LANNELOR");
            jsonObject.addProperty("token", token);
            jsonObject.addProperty("appId", LannelorApplication.APP_ID);
            jsonObject.addProperty("deviceId", DeviceRegisterUtil.getDeviceId());
            // Device preferences that are missing become empty strings.
            jsonObject.addProperty("deviceDetail",
                    settings.getString("device_detail", ""));
            jsonObject.addProperty("deviceToken",
                    settings.getString("device_authtoken", ""));

            final JsonResponse jsonResponse =
                    LannelorApiUtil.postAsFormEncodeWithJsonResponse(activity
                                    .getApplicationContext(), uriBuilder.toString(),
                            jsonObject);

            // Uses the same unauthenticated defaults as authenticate, filled in from the exchange
            // reply.
            final AuthCredentials authCredentials = new AuthCredentials();
            authCredentials.setAuthenticated(false);
            authCredentials.setUserId(0);

            LannelorApiUtil.buildFromAuthResponse(authCredentials, jsonResponse);

            handler.post(() -> {
                // The dialog closes before the callback runs, so the callback may start another
                // screen or show its own dialog.
                UIUtil.dismissActivityDialog(progressDialog, activity);
                signInCompleted.onTaskCompleted(authCredentials);
            });
        });
    }
}

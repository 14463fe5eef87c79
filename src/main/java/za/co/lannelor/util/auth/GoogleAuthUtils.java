/*
 * Sends a Google account's server auth code to the app's AuthenticateUser endpoint together with
 * app and device details, and turns the JSON reply into credentials. Any exception is logged
 * rather than thrown, so the caller always receives a GoogleAuthResponse and has to check whether
 * its credentials are authenticated.
 */
package za.co.lannelor.util.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.apache.commons.lang.StringUtils;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.util.DeviceRegisterUtil;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.api.LannelorApiUtil;

public abstract class GoogleAuthUtils {

    public static GoogleAuthResponse doAuth(final Context context,
                                            final GoogleSignInAccount account,
                                            final String authToken) {
        final SharedPreferences settings = LannelorApplication.one().getSettings();
        // The defaults mark the user as signed out, with id 0 and provider GOOGLE, and they stay
        // that way unless buildFromAuthResponse changes them.
        final AuthCredentials authCredentials = new AuthCredentials();
        authCredentials.setAuthenticated(false);
        authCredentials.setUserId(0);
        authCredentials.setAuthProvider("GOOGLE");
        JsonResponse jsonResponse = null;
        try {
            // The server auth code, not an access token, is what goes out in the accessToken
            // parameter.
            String serverAuthCode = account.getServerAuthCode();

            Uri.Builder uriBuilder = Uri.parse(LannelorApiUtil.getAuthenticationApiEndpoint())
                    .buildUpon().appendPath("AuthenticateUser")
                    .appendQueryParameter("appId", LannelorApplication.APP_ID)
                    .appendQueryParameter("uuid", LannelorApplication.APP_UUID)
                    .appendQueryParameter("userId", account.getId())
                    .appendQueryParameter("accessToken", serverAuthCode)
                    .appendQueryParameter("provider", "GOOGLE")
                    .appendQueryParameter("deviceId", DeviceRegisterUtil.getDeviceId())
                    .appendQueryParameter("deviceDetail",
                            settings.getString("device_detail", ""))
                    .appendQueryParameter("deviceToken",
                            settings.getString("device_authtoken", ""));

            // authToken is added only when it is neither null nor empty.
            if (!StringUtils.isEmpty(authToken))
                uriBuilder.appendQueryParameter("authToken", authToken);

            jsonResponse = LannelorApiUtil.getWithJsonResponseWithSecurity(context,
                    uriBuilder.toString());

            LannelorApiUtil.buildFromAuthResponse(authCredentials, jsonResponse);
        } catch (final Exception e) {
            Timber.w(e, "Error processing sign in");
        }

        return new GoogleAuthResponse(authCredentials, jsonResponse);
    }
}

/*
 * Runs an OAuth authorization-code sign-in with AppAuth and finishes it against the app's API.
 * doAuth opens the authorize page in a web view and has AppAuth relaunch the current activity with
 * the result. That activity then calls checkAuthResponse, which passes a code to getToken for the
 * token exchange; getUserInfo builds credentials, and authCompleted either starts the main screen
 * or shows the failure. The progress dialog and authService are shared across these steps, and
 * authService is disposed after a success.
 */
package za.co.lannelor.util.auth;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientSecretPost;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;

import org.apache.commons.lang.StringUtils;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.SignInUtil;
import za.co.lannelor.util.UIUtil;
import za.co.lannelor.util.api.LannelorApiUtil;
import za.co.lannelor.util.dialogs.Dialogs;
import za.co.lannelor.util.helper.LannelorWebViewActivity;

public class AuthHelper {

    /**
     * Created once by checkAuthResponse and dismissed on each path in this class that ends in
     * authCompleted.
     */
    public ProgressDialog dialog;
    /**
     * Set to null by authCompleted after a success, after which getToken reports failure instead
     * of exchanging.
     */
    public AuthorizationService authService;
    public AppCompatActivity ctx;

    public AuthHelper(AppCompatActivity ctx) {
        this.ctx = ctx;

        authService = new AuthorizationService(ctx);
    }

    /**
     * authHelper may be null, in which case no AppAuth service is released; success needs non-null
     * credentials that are marked authenticated.
     */
    public static void authCompleted(AuthCredentials authCredentials,
                                     String description, AppCompatActivity ctx,
                                     AuthHelper authHelper){
        if (authCredentials != null && authCredentials.isAuthenticated()) {
            if (authHelper != null) {
                authHelper.authService.dispose();
                authHelper.authService = null;
            }

            Toast.makeText(ctx, R.string.alert_google_sign_in_successful,
                    Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(ctx, LannelorMainActivity.class);
            intent.putExtra("flag_show_startup_load", true);
            // The new-task and clear-task flags remove the sign-in screens from the back stack, so
            // pressing back won't return to them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            SignInUtil.one().completeSignIn(ctx, authCredentials, intent);
        } else {
            // Falls back to the generic failure text when no description is given, for example
            // when an AppAuth exception carries no errorDescription.
            final String message = null == description || StringUtils.isEmpty(description) ?
                    ctx.getString(R.string.alert_dialog_sign_in_unsuccessful) : description;
            UIUtil.showActivityDialog(Dialogs.SignInFailWithMessage(ctx, message), ctx);
        }
    }

    public void doAuth(final String provider) {
        Uri authorizeUri = Uri.parse(LannelorApiUtil.getOAuthAuthorizeEndpoint());
        Uri tokenUri = Uri.parse(LannelorApiUtil.getOAuthTokenEndpoint());
        AuthorizationServiceConfiguration config =
                new AuthorizationServiceConfiguration(authorizeUri, tokenUri);

        String callbackScheme = LannelorApiUtil.getOAuthRedirectURI();
        Uri callbackUri = Uri.parse(callbackScheme);
        String clientId = ctx.getResources().getString(R.string.CLIENT_ID);
        AuthorizationRequest.Builder builder =
                new AuthorizationRequest.Builder(config, clientId,
                        ResponseTypeValues.CODE, callbackUri);
        builder.setScope("identity");

        Map<String, String> additionalParameters = new HashMap<>();
        // Forwards the caller's provider name to the authorize endpoint as an extra query
        // parameter.
        additionalParameters.put("provider", provider);
        builder.setAdditionalParameters(additionalParameters);

        AuthorizationRequest authRequest = builder.build();

        // The completion and cancel PendingIntents both wrap this intent for the activity's own
        // class, so either outcome returns to this activity, where checkAuthResponse reads the
        // intent.
        Intent intent = new Intent(ctx, ctx.getClass());
        Intent webViewIntent = new Intent(ctx, LannelorWebViewActivity.class);
        webViewIntent.putExtra("auth", true);

        int flags = 0;
        // From Android 12 a PendingIntent must state its mutability, and it must be mutable here
        // so AppAuth can add the result extras when it sends it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }

        // AppAuth's management activity opens the authorize page in the web view and hands the
        // redirect back to this activity.
        webViewIntent.setData(authRequest.toUri());
        ctx.startActivity(AuthorizationManagementActivity.createStartIntent(ctx,
                authRequest,
                webViewIntent,
                PendingIntent.getActivity(ctx, 0, intent, flags),
                PendingIntent.getActivity(ctx, 0, intent, flags)));
    }

    public boolean checkAuthResponse() {
        // Both values are null for an ordinary launch, which makes this method return false.
        final AuthorizationResponse response = AuthorizationResponse.fromIntent(ctx.getIntent());
        final AuthorizationException ex = AuthorizationException.fromIntent(ctx.getIntent());

        if(null != response || null != ex){
            // Only one dialog is created, even if this runs again on the same helper.
            if(null == dialog){
                dialog = new ProgressDialog(ctx);
                dialog.setOwnerActivity(ctx);
                dialog.setCancelable(false);
                dialog.setMessage(ctx.getString(R.string.user_signing_in_message));
                dialog.show();
            }

            if(null != response){
                Timber.d("response - "+response);
                getToken(response);
            }else{
                Timber.d("exception - "+ex);
                UIUtil.dismissActivityDialog(dialog, ctx);
                authCompleted(null, ex.errorDescription, ctx, this);
            }
            // True means the intent was an auth result and has been handled, whether it succeeded
            // or failed.
            return true;
        }else{
            return false;
        }
    }

    public final void getToken(final AuthorizationResponse authorizationResponse) {
        TokenRequest tokenRequest = authorizationResponse.createTokenExchangeRequest();
        ClientSecretPost post = new ClientSecretPost("YOUR_CLIENT_SECRET");

        // authService is null once a sign-in has completed on this helper, so a repeated exchange
        // fails straight away.
        if (null == authService) {
            UIUtil.dismissActivityDialog(dialog, ctx);
            authCompleted(null, "Unable to complete auth", ctx, this);
        } else authService.performTokenRequest(tokenRequest, post,
                (tokenResponse, ex) -> {
                    if (tokenResponse != null) {
                        getUserInfo(tokenResponse.accessToken);
                    } else {
                        UIUtil.dismissActivityDialog(dialog, ctx);
                        authCompleted(null, ex.errorDescription, ctx, this);
                    }
                });
    }

    public final void getUserInfo(final String accessToken) {
        final JsonResponse jsonResponse =
                LannelorApiUtil.getUserInfo(ctx, accessToken);

        // Credentials start unauthenticated with user 0, so if buildFromAuthResponse sets nothing,
        // authCompleted takes the failure branch.
        final AuthCredentials authCredentials = new AuthCredentials();
        authCredentials.setAuthenticated(false);
        authCredentials.setUserId(0);

        LannelorApiUtil.buildFromAuthResponse(authCredentials, jsonResponse);

        // The dialog is dismissed before authCompleted starts the next activity or shows the
        // failure dialog.
        UIUtil.dismissActivityDialog(dialog, ctx);
        authCompleted(authCredentials, null, ctx, this);
    }
}

/**
 * Stand-in for Google sign-in's GoogleSignInApi (Google sign-in is not served here): reads the
 * result the sign-in screen returned.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    /** Google sign-in's status code for a sign-in the user backed out of. */
    public static final int SIGN_IN_CANCELLED = 12501;

    public static final String EXTRA_STATUS = "googleSignInStatus";
    public static final String EXTRA_ACCOUNT_ID = "googleSignInAccountId";
    public static final String EXTRA_SERVER_AUTH_CODE = "googleSignInServerAuthCode";

    /**
     * Null without result data, as Play services gives; otherwise the status and, on success, the
     * account the sign-in screen returned.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        Status status = new Status(data.getIntExtra(EXTRA_STATUS, SIGN_IN_CANCELLED));
        GoogleSignInAccount account = status.isSuccess()
                ? new GoogleSignInAccount(data.getStringExtra(EXTRA_ACCOUNT_ID),
                        data.getStringExtra(EXTRA_SERVER_AUTH_CODE))
                : null;
        return new GoogleSignInResult(account, status);
    }
}

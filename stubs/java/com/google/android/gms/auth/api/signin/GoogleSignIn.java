/**
 * Stand-in for Google sign-in's GoogleSignIn (Google sign-in is not served here). Signing in is
 * the host's part: the account the host hands to a sign-in goes in hostAccount, and the sign-in
 * screen returns it.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public final class GoogleSignIn {

    /** The account the host's sign-in returns; null when the user backs out. */
    public static GoogleSignInAccount hostAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }
}

/**
 * Stand-in for Google sign-in's GoogleSignInOptions (Google sign-in is not served here): what a
 * sign-in asks for.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false, false);

    final String serverClientId;
    /**
     * Stored and copied by the builder, but the sign-in intent never carries it, so unlike Play
     * services no fresh refresh-token code is forced.
     */
    final boolean forceCodeForRefreshToken;
    final boolean requestEmail;

    private GoogleSignInOptions(String serverClientId, boolean forceCodeForRefreshToken,
                                boolean requestEmail) {
        this.serverClientId = serverClientId;
        this.forceCodeForRefreshToken = forceCodeForRefreshToken;
        this.requestEmail = requestEmail;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean forceCodeForRefreshToken;
        private boolean requestEmail;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            forceCodeForRefreshToken = options.forceCodeForRefreshToken;
            requestEmail = options.requestEmail;
        }

        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            this.serverClientId = serverClientId;
            this.forceCodeForRefreshToken = forceCodeForRefreshToken;
            return this;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, forceCodeForRefreshToken, requestEmail);
        }
    }
}

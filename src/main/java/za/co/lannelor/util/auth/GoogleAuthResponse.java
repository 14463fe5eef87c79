/*
 * Pairs the credentials built from a sign-in call with the raw server response. GoogleAuthUtils
 * leaves the response null when the call fails before a reply is returned.
 */
package za.co.lannelor.util.auth;

import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.util.JsonResponse;

public class GoogleAuthResponse {

    public final AuthCredentials authCredentials;
    public final JsonResponse jsonResponse;

    public GoogleAuthResponse(final AuthCredentials authCredentials,
                              final JsonResponse jsonResponse) {
        this.authCredentials = authCredentials;
        this.jsonResponse = jsonResponse;
    }

    public AuthCredentials getAuthCredentials() {
        return authCredentials;
    }

    public JsonResponse getJsonResponse() {
        return jsonResponse;
    }
}

/*
 * Callback that receives the credentials when a sign-in finishes.
 */
package za.co.lannelor.util.auth;

import za.co.lannelor.domain.AuthCredentials;

public interface SignInCompleted {

    void onTaskCompleted(final AuthCredentials authCredentials);
}

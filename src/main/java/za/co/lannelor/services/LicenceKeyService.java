/*
 * Answers a licence key request for one product and reports the outcome with a local broadcast.
 * doWork reads the product_id extra, which defaults to -1, and passes it with the current user to
 * retrieveLicenceKey. That method uses the stored key for the user and product, or asks for a new
 * one, and then checks its expiry. The result intent carries product_id, user_id and, on failure,
 * an error_message, and the finally block sends it on every path.
 */
package za.co.lannelor.services;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.concurrent.ExecutionException;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.repository.LibraryItemRepo;
import za.co.lannelor.repository.LicenceKeyRepo;
import za.co.lannelor.util.LicenceKeyException;
import za.co.lannelor.util.LicenceUtil;

public class LicenceKeyService extends LannelorIntentService {

    public LicenceKeyService() {
        super("LicenceKeyService");
    }

    @Override
    public void doWork(Intent intent) {
        super.doWork(intent);

        AuthCredentials currentUser = LannelorApplication.getAuthCredentials();

        Timber.v("Starting up licenseKeyService!");

        long productId = intent.getLongExtra("product_id", -1L);

        retrieveLicenceKey(currentUser, productId);
    }

    public final void retrieveLicenceKey(AuthCredentials currentUser, long productId) {
        Intent intent = new Intent();
        intent.putExtra("product_id", productId);
        intent.putExtra("user_id", currentUser.getUserId());
        // Starts as the failed action and switches to success only when a key exists and has not
        // expired.
        intent.setAction("za.co.lannelor.key.request.failed");

        try {
            //Retrieve the product
            Product product = LibraryItemRepo.findOneById(productId);
            // A missing product or an unauthenticated user throws into the catch below, which
            // sends the generic error message.
            if (product != null && currentUser.isAuthenticated()) {
                //Check if we have a key already...
                LicenceKey licenceKey =
                        LicenceKeyRepo.findOneByUserIdAndEntityId(currentUser.getUserId(), product.getEntityId());

                if (licenceKey == null) {
                    //Not found so let's try get a new one
                    try {
                        // On either caught failure licenceKey stays null, so the failed action is
                        // kept along with the specific message.
                        licenceKey = LicenceUtil.createLicenceKey(this, product.getEntityId(), currentUser);
                    } catch (LicenceKeyException e) {
                        intent.putExtra("error_message", e.getMessage());
                    } catch (InterruptedException | ExecutionException e) {
                        intent.putExtra("error_message", getString(R.string.drm_server_connect_error));
                    }
                }

                if (licenceKey != null) {
                    //Check expiry
                    if (licenceKey.getExpires().before(new Date())) {
                        intent.putExtra("error_message", getString(R.string.drm_licence_expired));
                    } else {
                        Timber.v("License key request success");
                        intent.setAction("za.co.lannelor.key.request.success");
                    }
                }

            } else {
                //If we made it here it means we got a naughty request...
                throw new RuntimeException("Product or none authenticated request made.");
            }
        } catch (Exception e) {
            // putExtra replaces any error_message set earlier with this generic text.
            intent.putExtra("error_message", "Error retrieving license key.");
            Timber.e(e, "Exception handling license retrieval.");
        } finally {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }
}

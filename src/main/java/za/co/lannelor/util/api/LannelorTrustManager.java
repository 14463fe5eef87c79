/*
 * Supplies a single X509 trust manager for the Ion client that forwards client and server
 * certificate checks to the platform's default trust manager. Each check builds a new
 * TrustManagerFactory on the default algorithm and system key store and uses the first X509
 * manager it yields, so no manager is kept between checks.
 */
package za.co.lannelor.util.api;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class LannelorTrustManager implements X509TrustManager {
    /**
     * Returns a new one-element array on each call; the API helpers install it on the default Ion
     * client.
     */
    public static TrustManager[] getManagers() {
        TrustManager[] tmArray = new TrustManager[1];
        tmArray[0] = new LannelorTrustManager();

        return tmArray;
    }

    // Validates against the platform's default trust store.
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the system's default trusted
            // certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Setup failures are wrapped as CertificateException, so they surface as a failed
            // certificate check.
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s)
            throws CertificateException {
        defaultTrustManager().checkClientTrusted(x509Certificates, s);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s)
            throws CertificateException {
        defaultTrustManager().checkServerTrusted(x509Certificates, s);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Advertises no accepted issuers; the chain checks themselves are done by the delegated
        // default manager.
        return new X509Certificate[0];
    }
}

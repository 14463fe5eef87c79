/*
 * Installs a process-wide Picasso instance that downloads images through OkHttp. configurePicasso
 * builds a TLS SSLContext from the managers returned by LannelorTrustManager.getManagers, limits
 * the client to HTTP/1.1, and registers the resulting Picasso with setSingletonInstance.
 */
package za.co.lannelor.util.helper;

import android.content.Context;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import za.co.lannelor.util.api.LannelorTrustManager;

public abstract class PicassoHelper {

    public static void configurePicasso(Context context) {

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");

            final TrustManager[] trustManagers = LannelorTrustManager.getManagers();
            final SSLSocketFactory sslSocketFactory;

            sslContext.init(null, trustManagers, null);
            sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient client = new OkHttpClient.Builder()
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1)) // no http2
                    .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0])
                    .build();

            Picasso picasso = new Picasso.Builder(context)
                    .downloader(new OkHttp3Downloader(client))
                    .build();

            // setSingletonInstance throws if a singleton already exists, so this must run once,
            // before anything else obtains Picasso.
            Picasso.setSingletonInstance(picasso);

        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // On failure the stack trace is printed and no custom singleton is installed.
            e.printStackTrace();
        }
    }
}

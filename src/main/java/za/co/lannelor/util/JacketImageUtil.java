/*
 * Loads cover images into ImageViews with Picasso for auth credentials, products and library
 * items. Each with overload picks pixel dimensions from imgSize and a placeholder, then calls
 * loadInto on a singleton created on first use. loadInto adds size hints to the URL and, on error,
 * retries through a fallback chain. The singleton keeps no state of its own, and it is created
 * without locking, so inst is annotated for main-thread use.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.R;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;

public class JacketImageUtil {
    public static JacketImageUtil inst;

    public static @MainThread JacketImageUtil inst() {
        // Creating the instance without locking relies on access from a single thread, as the
        // @MainThread annotation states.
        if (inst == null) {
            inst = new JacketImageUtil();
        }
        return inst;
    }

    public static void with(@NonNull Context context, @NonNull AuthCredentials authCredentials, int imgSize, @NonNull ImageView imageView) {
        JacketImageUtil instance = inst();

        int[] dim = getDim(context, imgSize);
        // Credential images always use the generic placeholder rather than one chosen by document
        // type.
        Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.image_placeholder);

        instance.loadInto(dim, imageView, authCredentials.getImageUrl(), authCredentials.getStoredImageUrl(), drawable);
    }

    // Static method for getting placeholder image
    public static Drawable getPlaceholder(Product.DOCUMENT_TYPE documentType, Context context) {
        int ph;

        // Only video and audio have their own placeholders; every other type, including apps and
        // PDFs, gets the document cover.
        switch (documentType) {
            case VIDEO:
                ph = R.drawable.cover_placeholder_video;
                break;
            case AUDIO:
                ph = R.drawable.cover_placeholder_audio;
                break;
            default:
                ph = R.drawable.cover_placeholder_document;
                break;
        }

        return AppCompatResources.getDrawable(context, ph);
    }

    public static void with(@NonNull Context context, @NonNull Product product, int imgSize, @NonNull ImageView imageView) {
        JacketImageUtil instance = inst();

        int[] dim = getDim(context, imgSize);
        String url = product.getProductImageURL();
        Drawable ph = getPlaceholder(product.getDocumentType(), context);

        instance.loadInto(dim, imageView, url, product.getStoredImage(), ph);
    }

    public static void with(@NonNull Context context, @NonNull UserLibraryItem library, int imgSize, @NonNull ImageView imageView) {
        JacketImageUtil instance = inst();

        int[] dim = getDim(context, imgSize);
        Drawable placeholder = getPlaceholder(library.getDocumentType(), context);

        instance.loadInto(dim, imageView, library.getImageUrl(), library.getStoredImage(), placeholder);
    }

    public static int[] getDim(Context context, int imgSize) {
        int width, height;

        // Only size 3 selects the large dimensions; every other value, including 0 or negatives,
        // gets the medium ones.
        if (imgSize != 3) {
            width = context.getResources().getDimensionPixelSize(R.dimen.jacket_img_width_md);
            height = context.getResources().getDimensionPixelSize(R.dimen.jacket_img_height_md);
        } else {
            width = context.getResources().getDimensionPixelSize(R.dimen.jacket_img_width_lg);
            height = context.getResources().getDimensionPixelSize(R.dimen.jacket_img_height_lg);
        }

        return new int[]{width, height};
    }

    public static String formatUrl(String url, int[] dim) {
        String formattedUrl;

        // Check if we have a remote image
        if(url.startsWith("http")) {
            // Check for Google Proxied URLs
            if(url.contains("?sz="))
                formattedUrl = url.substring(0, url.indexOf("?sz=")) + "?sz=" + dim[0];
            else
                formattedUrl = url + "?w=" + dim[0] + "&h=" + dim[1];
        }else{
            // Prepare File URL for loading with Picasso
            formattedUrl = "file://" + url;
        }

        return formattedUrl;
    }

    /**
     * Fallback chain: the first attempt reads from cache only. On failure the stored path is
     * tried, if there is one; otherwise the same URL is loaded bypassing the cache. Because storedImageUrl
     * is passed on as null, a chain makes at most three attempts. With a stored image the remote
     * URL is never fetched from the network.
     */
    public final void loadInto(final int[] dim, final ImageView imageView, final String url, final String storedImageUrl, final Drawable ph, final NetworkPolicy networkPolicy) {
        // A null or empty URL loads nothing, leaving the view's current image as it is without
        // even setting the placeholder.
        if (url != null && !url.equals("")) {
            Picasso picasso = Picasso.get();
            // These are global Picasso flags, and they are set again on every load.
            picasso.setIndicatorsEnabled(false);
            picasso.setLoggingEnabled(false);

            RequestCreator creator = picasso.load(formatUrl(url, dim));

            creator
                    .resize(0, dim[1])
                    .networkPolicy(networkPolicy)
                    .placeholder(ph)
                    .error(ph)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            // A forced network load has already failed; stop retrying
                            if (networkPolicy == NetworkPolicy.NO_CACHE) {
                                return;
                            }

                            // Must try for a local image

                            // Check for local files first
                            if (!StringUtils.isEmpty(storedImageUrl)) {
                                // Trace with a stored path: first the remote URL is tried with
                                // OFFLINE and fails, then the stored path with OFFLINE fails.
                                // Because storedImageUrl is now null, the third attempt is the
                                // stored path again with NO_CACHE, and its failure ends the chain.
                                loadInto(dim, imageView, storedImageUrl, null, ph, NetworkPolicy.OFFLINE);
                            } else {
                                // Without a stored path, the second and last attempt is the same
                                // remote URL with NO_CACHE, which makes Picasso skip its disk
                                // cache and fetch over the network.
                                loadInto(dim, imageView, url, null, ph, NetworkPolicy.NO_CACHE);
                            }
                        }
                    });
        }

    }

    public final void loadInto(int[] dim, ImageView imageView, String url, String storedImageUrl, Drawable ph) {
        // The public entry point, so every chain starts with a cache-only attempt.
        loadInto(dim, imageView, url, storedImageUrl, ph, NetworkPolicy.OFFLINE);
    }
}

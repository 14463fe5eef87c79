package za.co.lannelor.ui.reader.sharing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import za.co.lannelor.R;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.repository.ProductRepo;

/**
 * Shares the reader's position as an openDoc link. The link's last path segment is the Base64 of
 * {"asset_id", "content_id", "location"}, the form the library's deep-link handling opens.
 */
public abstract class ShareHelper {

    /**
     * Implemented by readers: the current position as JSON text, for example {"page":12}.
     */
    public interface ShareInterface {
        String getLocation();
    }

    public static void share(Activity activity, UserLibraryItem userLibraryItem, ShareInterface shareInterface) {
        Product product = ProductRepo.findOneByEntityId(userLibraryItem.getEntityId());

        JsonObject data = new JsonObject();
        data.addProperty("asset_id", String.valueOf(userLibraryItem.getEntityId()));
        data.addProperty("content_id", product != null && product.getContentId() != null ? product.getContentId() : "");
        data.addProperty("location", shareInterface.getLocation());

        String encoded = Base64.encodeToString(data.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // appendPath escapes the "/" that Base64 may hold, so the data stays one path segment
        Uri link = new Uri.Builder()
                .scheme("lannelor")
                .authority("openDoc")
                .appendPath(encoded)
                .build();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, userLibraryItem.getLabel());
        intent.putExtra(Intent.EXTRA_TEXT, link.toString());

        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.label_menu_share)));
    }
}

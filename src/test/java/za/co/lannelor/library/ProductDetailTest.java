/*
 * Signs in as "reader", taps "Map Poster" in the library and checks every field of the details
 * screen once its product is bound. The same action button then downloads the item, turns into an
 * open button, and hands the image to the web view activity with its title and file URL.
 */
package za.co.lannelor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.R;
import za.co.lannelor.ui.ProductDetailActivity;
import za.co.lannelor.util.helper.LannelorWebViewActivity;

/** The details screen of an item, reached by a tap in the library. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {
    private Library lib;

    /**
     * Reads a TextView on whichever activity the host shows now, so it follows the app across
     * screen changes.
     */
    private String shown(int id) {
        return ((TextView) lib.host.current().findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheItemAndItsButtonFollowsTheDownload() {
        lib = Library.signIn("reader", "reader-pass-1", false);
        lib.cell("Map Poster").performClick();
        // Waiting for product to be non-null as well as for the activity keeps the field checks
        // from reading an unbound layout.
        lib.host.await("the details", () -> lib.host.current() instanceof ProductDetailActivity
                && ((ProductDetailActivity) lib.host.current()).product != null);
        assertEquals("Map Poster", shown(R.id.product_title));
        assertEquals("Lannelor Test Press", shown(R.id.publisher));
        assertEquals("image-1009", shown(R.id.isbn));
        assertEquals("IMAGE (17 kB)", shown(R.id.download_size));
        assertEquals("No license", shown(R.id.expires));
        assertEquals("An image, opened in the app's web view.", shown(R.id.summary));
        assertEquals(lib.host.app.getString(R.string.tool_title_download), shown(R.id.action_btn));

        lib.host.current().findViewById(R.id.action_btn).performClick();
        lib.host.await("the open button", () -> shown(R.id.action_btn).equals(lib.host.app.getString(R.string.btn_title_open)));
        lib.host.current().findViewById(R.id.action_btn).performClick();
        lib.host.await("the image", () -> lib.host.current() instanceof LannelorWebViewActivity);
        assertEquals("Map Poster", lib.host.current().getIntent().getStringExtra(android.content.Intent.EXTRA_TITLE));
        assertTrue(lib.host.current().getIntent().getStringExtra("extra.url").endsWith("/files/1009/map-poster.png"));
    }
}

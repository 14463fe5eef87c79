/*
 * Checks that the plain-text reader, opened through Shelf for product 1005, fills its reader_ctrl
 * view with the file's text. It also checks that the text comes back after the activity is
 * recreated from saved state, and that a fetch from an unreachable URL leaves the view empty and
 * shows the connection error in a dialog. Each test builds its own Shelf and downloads the product
 * before opening it.
 */
package za.co.lannelor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import za.co.lannelor.R;
import za.co.lannelor.domain.Product;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.ui.reader.ReaderTextActivity;

/** The text reader (product 1005, a plain text file) as the library opens it. */
@RunWith(RobolectricTestRunner.class)
public class TextReaderTest {

    @Test
    public void showsTheText() {
        Shelf shelf = new Shelf();
        shelf.download(1005);
        ReaderTextActivity reader = (ReaderTextActivity) shelf.open(1005);
        String text = ((TextView) reader.findViewById(R.id.reader_ctrl)).getText().toString();
        assertTrue(text, text.startsWith("Reading Notes\n"));
        assertTrue(text, text.contains("Read slowly. Read twice."));
    }

    @Test
    public void showsTheTextAgainWhenRecreated() {
        Shelf shelf = new Shelf();
        shelf.download(1005);
        shelf.open(1005);
        // As on a rotation: the reader is made again from its saved state.
        ActivityController<?> controller = shelf.host.stack.get(shelf.host.stack.size() - 1);
        controller.recreate();
        TextView text = controller.get().findViewById(R.id.reader_ctrl);
        // await polls rather than asserting at once, so text that the new instance sets a little
        // later still passes.
        shelf.host.await("the text", () -> text.getText().toString().startsWith("Reading Notes\n"));
    }

    @Test
    public void aFailedFetchShowsTheError() {
        Shelf shelf = new Shelf();
        shelf.download(1005);
        // The text's server cannot be reached any more (nothing listens on the discard port).
        Product product = shelf.product(1005);
        product.setProductDownloadURL("http://127.0.0.1:9/files/1005/reading-notes.txt");
        // This is saved after the download, so the reader opened next fetches from this address.
        ProductRepo.saveProduct(product);

        ReaderTextActivity reader = (ReaderTextActivity) shelf.open(1005);
        shelf.host.idle();
        // An empty view shows that a failed fetch displays nothing; the error itself is found in
        // the host's screen dump.
        assertEquals("", ((TextView) reader.findViewById(R.id.reader_ctrl)).getText().toString());
        assertTrue(shelf.host.screen(), shelf.host.screen().contains("-- dialog\n"));
        assertTrue(shelf.host.screen(), shelf.host.screen().contains("Connection refused"));
    }
}

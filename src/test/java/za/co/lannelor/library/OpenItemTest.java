/*
 * Covers what happens when an item is opened, through a tap in the library, OpenReaderActivity
 * given a product id, or OpenBook called directly. The tests check which reader activity each
 * item's document type selects and the dialogs shown when an item is not downloaded, is refused a
 * licence, has no reader, or has lost its file. OpenBook.libraryItem is static and feeds the
 * reader choice and the error paths, so tests set it before calling OpenBook directly. Products
 * fetched by title are fresh objects, so changing their document type in a test leaves the stored
 * rows unchanged.
 */
package za.co.lannelor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.gson.JsonArray;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.R;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.domain.UserLibraryItem.STATUS;
import za.co.lannelor.ui.OpenReaderActivity;
import za.co.lannelor.ui.helper.OpenBook;
import za.co.lannelor.ui.reader.MediaPlayerActivity;
import za.co.lannelor.ui.reader.ReaderEpubActivity;
import za.co.lannelor.ui.reader.ReaderHTMLActivity;
import za.co.lannelor.ui.reader.ReaderPdfActivity;
import za.co.lannelor.ui.reader.ReaderTextActivity;
import za.co.lannelor.ui.reader.audiobook.AudioBookActivity;
import za.co.lannelor.util.helper.LannelorWebViewActivity;

/** Opening an item: OpenReaderActivity and OpenBook, the reader for each type and the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class OpenItemTest {
    private Library lib;

    private String text(int id) {
        return lib.host.app.getString(id);
    }

    /** Opens an item as the reader's resource list does: OpenReaderActivity with its id. */
    private Activity open(String title) {
        // OpenReaderActivity takes the product's id in the "id" extra and returns the activity
        // host.start launched.
        return lib.host.start(new Intent(lib.host.app, OpenReaderActivity.class).putExtra("id", lib.product(title).getId()));
    }

    private AlertDialog awaitDialog(String title) {
        // Waits for a showing AlertDialog whose title is on screen; the dialog() check alone could
        // match a dialog that is not the expected one.
        lib.host.await("the dialog " + title, () -> Library.dialog() != null
                && lib.host.screen().contains(title));
        return Library.dialog();
    }

    @Test
    public void downloadedItemsOpenInTheirReader() {
        lib = Library.signIn("reader", "reader-pass-1", false);
        lib.menu("Reading Notes", R.string.tool_title_download);
        lib.awaitStatus("Reading Notes", STATUS.COMPLETE);
        lib.cell("Reading Notes").performClick();
        // A text item opens in ReaderTextActivity.
        lib.host.await("the text reader", () -> lib.host.current() instanceof ReaderTextActivity);
        UserLibraryItem item = (UserLibraryItem) lib.host.current().getIntent().getSerializableExtra("libraryItem");
        // The library item handed to the reader points at the downloaded file.
        assertEquals(lib.item("Reading Notes").getFile(), item.getFile());

        // A link needs no download: a tap opens its page.
        lib.launch();
        lib.cell("Publisher's Page").performClick();
        lib.host.await("the web page", () -> lib.host.current() instanceof LannelorWebViewActivity);
        // A link opens a web page titled with the item's name, without any download.
        assertEquals("Publisher's Page", lib.host.current().getIntent().getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void notDownloadedItemOffersTheDownload() {
        lib = Library.signIn("reader", "reader-pass-1", false);
        open("Teacher Guide");
        // An item that isn't downloaded gets a dialog offering the download.
        AlertDialog offer = awaitDialog(text(R.string.alert_dialog_item_not_downloaded));
        assertTrue(lib.host.screen().contains(text(R.string.alert_dialog_item_not_downloaded_message)));
        // Accepting the offer starts the download, which then completes.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        lib.awaitStatus("Teacher Guide", STATUS.COMPLETE);
    }

    @Test
    public void encryptedItemShowsTheLicenceServersRefusal() {
        lib = Library.signIn("reader", "reader-pass-1", false);
        lib.menu("The Sealed Edition", R.string.tool_title_download);
        lib.awaitStatus("The Sealed Edition", STATUS.COMPLETE);
        // The downloaded file is marked encrypted, so opening it needs a licence from the server.
        assertTrue(lib.item("The Sealed Edition").isEncrypted());
        lib.cell("The Sealed Edition").performClick();
        AlertDialog refused = awaitDialog(text(R.string.alert_dialog_cannot_get_licence_key_title));
        assertTrue(lib.host.screen().contains(text(R.string.drm_server_error_forbidden)));
        assertTrue(lib.host.screen().contains(text(R.string.error_opening)));
        JsonArray requests = apistub.ApiStub.get().state().getAsJsonArray("licenceRequests");
        // The last recorded licence request, the one this open made, ended FORBIDDEN.
        assertEquals("FORBIDDEN", requests.get(requests.size() - 1).getAsJsonObject().get("outcome").getAsString());

        // Confirming the dialog returns the user to the library.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        lib.host.await("the library", () -> lib.host.current() instanceof za.co.lannelor.ui.BrowseActivity);
    }

    @Test
    public void readerIsChosenByType() {
        lib = Library.signIn("reader", "reader-pass-1", false);
        Map<String, Class<?>> readers = new LinkedHashMap<>();
        readers.put("The Field Guide to Quiet Reading", ReaderPdfActivity.class);
        readers.put("A Short Voyage", ReaderEpubActivity.class);
        readers.put("Rivers and Roads", ReaderEpubActivity.class);
        readers.put("Interactive Atlas", ReaderHTMLActivity.class);
        readers.put("Reading Notes", ReaderTextActivity.class);
        readers.put("Morning Lecture", MediaPlayerActivity.class);
        readers.put("The Listening Book", AudioBookActivity.class);
        readers.put("Publisher's Page", LannelorWebViewActivity.class);
        readers.put("Map Poster", LannelorWebViewActivity.class);
        Uri file = Uri.parse("file:///item");
        // Cleared so no library item from an earlier call is handed to the readers.
        OpenBook.libraryItem = null;
        for (Map.Entry<String, Class<?>> reader : readers.entrySet()) {
            Intent intent = OpenBook.getReaderIntent(file, lib.product(reader.getKey()), lib.browse(), "journal", null);
            // Each title's document type maps to its reader; both the link and the poster go to
            // the web view.
            assertEquals(reader.getKey(), reader.getValue().getName(), intent.getComponent().getClassName());
        }
        Product video = lib.product("Morning Lecture");
        // The type is changed only on this object; the stored product is untouched.
        video.setDocumentType(Product.DOCUMENT_TYPE.VIDEO);
        assertEquals(MediaPlayerActivity.class.getName(),
                OpenBook.getReaderIntent(file, video, lib.browse(), null, null).getComponent().getClassName());
        Product apk = lib.product("Reading Notes");
        apk.setDocumentType(Product.DOCUMENT_TYPE.APP);
        Intent install = OpenBook.getReaderIntent(file, apk, lib.browse(), null, null);
        // An app type builds an install intent for the package-archive MIME type, carrying the
        // file's URI.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(file, install.getData());
        Product unsupported = lib.product("Reading Notes");
        unsupported.setDocumentType(Product.DOCUMENT_TYPE.UNSUPPORTED);
        // For an unsupported type, no intent is returned.
        assertNull(OpenBook.getReaderIntent(file, unsupported, lib.browse(), null, null));
    }

    @Test
    public void openErrorsShowTheirDialogAndCloseTheScreen() {
        lib = Library.signIn("reader", "reader-pass-1", false);
        lib.menu("Reading Notes", R.string.tool_title_download);
        lib.awaitStatus("Reading Notes", STATUS.COMPLETE);
        // The Teacher Guide screen is kept open after its dialog is dismissed, to serve as the
        // activity OpenBook reports to.
        Activity opening = open("Teacher Guide");
        awaitDialog(text(R.string.alert_dialog_item_not_downloaded)).dismiss();

        // No reader on the device takes this item's type.
        OpenBook.libraryItem = lib.item("Reading Notes");
        Product unsupported = lib.product("Reading Notes");
        unsupported.setDocumentType(Product.DOCUMENT_TYPE.UNSUPPORTED);
        // With no reader for the type, the screen's loading text shows the open error and a dialog
        // explains it.
        OpenBook.doForeground(null, unsupported, opening, null, null);
        assertTrue(lib.host.screen().contains(text(R.string.alert_dialog_unable_to_open_item_summary)));
        assertEquals(text(R.string.error_opening), ((TextView) opening.findViewById(R.id.loading_text)).getText().toString());
        Library.dialog().dismiss();

        // The item's file has gone from the library row.
        UserLibraryItem noFile = lib.item("Reading Notes");
        // Only this copy of the row loses its file path; the stored row keeps it.
        noFile.setFilePath((String) null);
        OpenBook.libraryItem = noFile;
        OpenBook.doForeground(null, lib.product("Reading Notes"), opening, null, null);
        AlertDialog missing = awaitDialog(text(R.string.alert_dialog_file_not_found_title));
        missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        lib.host.idle();
        // Confirming the file-not-found dialog finishes the opening screen.
        assertTrue(opening.isFinishing());
        // The stored library row still has its file, so the missing path came only from the copy
        // handed to OpenBook.
        assertNotNull(lib.item("Reading Notes").getFile());
    }
}

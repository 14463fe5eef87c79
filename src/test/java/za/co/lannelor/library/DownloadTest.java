/*
 * Exercises DownloadService as the user reaches it: downloads are queued from an item's menu, the
 * details button or the auto-download preference. Each test then waits on the item's library row
 * until it reaches the expected status. Network loss and return come from Library.network, and
 * tearDown brings the network back after every test. Results are read from what the user or server
 * would see: the summary notification, the file under the app's Downloads folder and the state the
 * API records.
 */
package za.co.lannelor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;
import za.co.lannelor.domain.UserLibraryItem.STATUS;
import za.co.lannelor.manager.SnappboxManager;
import za.co.lannelor.services.DownloadService;
import za.co.lannelor.ui.ProductDetailActivity;

/** Downloads: DownloadService's queue, its states, the notification and the preferences. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private Library lib;

    @After
    public void tearDown() {
        // Restores the network that tests such as the auto-download and queued-download ones take
        // down.
        lib.network(true);
    }

    private String text(int id) {
        return lib.host.app.getString(id);
    }

    /** The summary notification's title and lines. */
    private String summary() {
        // The summary is the notification with text lines; it returns null while none is posted.
        for (Notification n : lib.notifications()) {
            CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (lines != null) {
                // Joins title and lines, e.g. "2 new downloads [Map Poster, Reading Notes]".
                return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + Arrays.toString(lines);
            }
        }
        return null;
    }

    private void dismissSummary() throws Exception {
        for (Notification n : lib.notifications()) {
            if (n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES) != null) {
                // Sending the delete intent acts as the user swiping the summary away; the idle
                // that follows lets the app handle it.
                n.deleteIntent.send();
            }
        }
        lib.host.idle();
    }

    /** Taps an item in the library and returns its details screen. */
    private ProductDetailActivity details(String title) {
        lib.cell(title).performClick();
        // Waits until the details screen is in front and has loaded its product, since the button
        // depends on it.
        lib.host.await("the details of " + title, () -> lib.host.current() instanceof ProductDetailActivity
                && ((ProductDetailActivity) lib.host.current()).product != null);
        return (ProductDetailActivity) lib.host.current();
    }

    private String button() {
        // Reads the details screen's action button, whose label tracks the download state.
        return ((TextView) lib.host.current().findViewById(R.id.action_btn)).getText().toString();
    }

    @Test
    public void downloadFetchesTheFileIntoDownloadsAndNotifies() throws Exception {
        lib = Library.signIn("reader", "reader-pass-1", false);
        lib.menu("Reading Notes", R.string.tool_title_download);
        lib.menu("Map Poster", R.string.tool_title_download);
        lib.awaitStatus("Reading Notes", STATUS.COMPLETE);
        lib.awaitStatus("Map Poster", STATUS.COMPLETE);
        File file = lib.item("Map Poster").getFile();
        // Downloads go to filesDir/Downloads under a name built from two numbers, here 101_1009.
        assertEquals(new File(lib.host.app.getFilesDir(), "Downloads/101_1009"), file);
        // The file's size must equal the product's declared download size.
        assertEquals((long) lib.product("Map Poster").getProductDownloadSize(), file.length());
        lib.host.await("the reading tab", () -> Library.titles(lib.showTab(1)).equals(Arrays.asList("Map Poster", "Reading Notes")));
        assertEquals("2 new downloads [Map Poster, Reading Notes]", summary());

        // An item opened leaves the summary; dismissed, the summary starts again with the next download.
        lib.cell("Reading Notes").performClick();
        // Opening Reading Notes removes it from the summary, leaving one line and a count of 1.
        lib.host.await("the summary without it", () -> "1 new download [Map Poster]".equals(summary()));
        dismissSummary();
        lib.launch();
        lib.showTab(0);
        lib.menu("A Short Voyage", R.string.tool_title_download);
        lib.awaitStatus("A Short Voyage", STATUS.COMPLETE);
        // After the dismissal, the next download starts a fresh summary counting 1, not 2.
        assertEquals("1 new download [A Short Voyage]", summary());

        // The service stopped, its download queue ends with it.
        DownloadService service = DownloadService.sInstance;
        lib.host.services.get(DownloadService.class).destroy();
        // Waits up to five seconds, so a thread that is slow to stop doesn't fail the test.
        service.mQueueThread.join(5000);
        assertFalse(service.mQueueThread.isAlive());
    }

    @Test
    public void autoDownloadPreferenceQueuesAndCancelsOnlyAutomaticDownloads() {
        lib = Library.signIn("scholar", "scholar-pass-2", false);
        lib.network(false);
        lib.menu("Rivers and Roads", R.string.tool_title_download);
        // With the network down, the manual download stays PENDING.
        lib.awaitStatus("Rivers and Roads", STATUS.PENDING);
        String auto = text(R.string.pref_auto_downloads_key);
        PreferenceManager.getDefaultSharedPreferences(lib.host.app).edit().putBoolean(auto, true).commit();
        // Turning the preference on queues the other entitled items as PENDING_AUTOMATICALLY.
        lib.awaitStatus("The Field Guide to Quiet Reading", STATUS.PENDING_AUTOMATICALLY);
        lib.awaitStatus("Teacher Guide", STATUS.PENDING_AUTOMATICALLY);
        // The manual download keeps PENDING, so the two kinds stay apart.
        assertEquals(STATUS.PENDING, lib.status("Rivers and Roads"));
        lib.host.await("the cell's progress", () -> text(R.string.download_item_downloading).contentEquals(
                ((TextView) lib.cell("Teacher Guide").findViewById(R.id.progress_label)).getText()));

        PreferenceManager.getDefaultSharedPreferences(lib.host.app).edit().putBoolean(auto, false).commit();
        // Turning the preference off drops only the automatic ones back to AVAILABLE.
        lib.awaitStatus("The Field Guide to Quiet Reading", STATUS.AVAILABLE);
        lib.awaitStatus("Teacher Guide", STATUS.AVAILABLE);
        lib.network(true);
        lib.awaitStatus("Rivers and Roads", STATUS.COMPLETE);
        // When the network returns, only the manual download runs; the cancelled automatic item
        // stays AVAILABLE.
        assertEquals(STATUS.AVAILABLE, lib.status("The Field Guide to Quiet Reading"));

        // Turned on, the library's entitled items come down by themselves.
        PreferenceManager.getDefaultSharedPreferences(lib.host.app).edit().putBoolean(auto, true).commit();
        lib.awaitStatus("The Field Guide to Quiet Reading", STATUS.COMPLETE);
        lib.awaitStatus("Help Centre", STATUS.COMPLETE);
    }

    @Test
    public void snappBoxServesTheDownloadOnceDiscovered() {
        lib = Library.signIn("reader", "reader-pass-1", false);
        // Five minutes in the library: the app looks for a box and connects to the one it finds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        lib.host.await("a SnappBox", () -> SnappboxManager.getSnappbox() != null);
        lib.menu("Map Poster", R.string.tool_title_download);
        lib.awaitStatus("Map Poster", STATUS.COMPLETE);
        // The box's cache records productId 1009 for this download, the first entry.
        assertEquals(1009, apistub.ApiStub.get().state().getAsJsonArray("snappboxCache").get(0)
                .getAsJsonObject().get("productId").getAsInt());
        // The file that arrives through the box must also have the declared size.
        assertEquals((long) lib.product("Map Poster").getProductDownloadSize(), lib.item("Map Poster").getFile().length());
    }

    @Test
    public void queuedDownloadWaitsForTheNetworkAndCancelLeavesNothing() {
        lib = Library.signIn("reader", "reader-pass-1", false);
        lib.network(false);
        details("Reading Notes");
        assertEquals(text(R.string.tool_title_download), button());
        lib.host.current().findViewById(R.id.action_btn).performClick();
        // The button turns to cancel once the download is queued, and the screen shows the
        // downloading label.
        lib.host.await("the pending download", () -> button().equals(text(R.string.btn_title_cancel)));
        assertTrue(lib.host.screen().contains(text(R.string.download_item_downloading)));
        lib.host.idle(2000);
        // Two seconds later, still offline, the item has not moved past PENDING.
        assertEquals(STATUS.PENDING, lib.status("Reading Notes"));

        lib.host.current().findViewById(R.id.action_btn).performClick();
        lib.host.await("the cancelled download", () -> button().equals(text(R.string.tool_title_download)));
        // Cancelling removes the item's library row entirely rather than leaving a status.
        assertNull(lib.item("Reading Notes"));

        lib.host.current().findViewById(R.id.action_btn).performClick();
        // A third tap queues the download again; the network's return lets it complete, and the
        // button becomes open.
        lib.awaitStatus("Reading Notes", STATUS.PENDING);
        lib.network(true);
        lib.awaitStatus("Reading Notes", STATUS.COMPLETE);
        lib.host.await("the open button", () -> button().equals(text(R.string.btn_title_open)));
    }

    @Test
    public void failedDownloadShowsTheErrorAndRestarts() {
        lib = Library.signIn("reader", "reader-pass-1", false);
        // The item's file is on a server that does not answer.
        lib.settle();
        za.co.lannelor.domain.Product product = lib.product("Reading Notes");
        String url = product.getProductDownloadURL();
        // Swaps the port in the URL for 1.
        product.setProductDownloadURL(url.replace(":8765/", ":1/"));
        za.co.lannelor.repository.ProductRepo.saveProduct(product);
        ProductDetailActivity details = details("Reading Notes");
        lib.host.current().findViewById(R.id.action_btn).performClick();
        lib.awaitStatus("Reading Notes", STATUS.ERROR);
        // The error turns the button into restart, and the screen shows the failed label.
        lib.host.await("the restart button", () -> button().equals(text(R.string.btn_title_restart)));
        assertTrue(lib.host.screen().contains(text(R.string.download_item_failed)));

        product.setProductDownloadURL(url);
        za.co.lannelor.repository.ProductRepo.saveProduct(product);
        // The same details screen is reused; restarting with the restored URL completes the
        // download with a non-empty file.
        details.findViewById(R.id.action_btn).performClick();
        lib.awaitStatus("Reading Notes", STATUS.COMPLETE);
        assertTrue(lib.item("Reading Notes").getFile().length() > 0);
    }

    @Test
    public void downloadWithoutRoomIsRefused() {
        lib = Library.signIn("reader", "reader-pass-1", false);
        // The downloads folder's storage reports no free space.
        File downloads = LannelorApplication.one().getDownloadsDir();
        // Deleting the downloads folder is what makes the folder report no free space here.
        org.apache.commons.io.FileUtils.deleteQuietly(downloads);
        lib.menu("Map Poster", R.string.tool_title_download);
        lib.host.await("the refusal", () -> summary() != null);
        // The refusal arrives through the summary notification, with the not-enough-space message
        // holding the title.
        assertEquals("1 new download [" + lib.host.app.getString(R.string.alert_dialog_download_not_enough_space, "Map Poster") + "]",
                summary());
        assertNull(lib.item("Map Poster"));
        // Neither a library row nor a file is left behind.
        assertFalse(new File(downloads, "101_1009").exists());
    }
}

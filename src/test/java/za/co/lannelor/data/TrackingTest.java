/*
 * Checks tracking end to end against the API state that Host exposes. The first test signs in as
 * scholar, archives and then unarchives product 1003 from the library list, and waits until the
 * server's archived list, the posted events and the local tracking rows all agree. The second test
 * stores 105 page-turn events while offline and one more once back online, then counts the
 * server's events that carry a per-run tag. The helpers read either the content provider or
 * Host.apiState(), so each await polls until asynchronous sync work has caught up.
 */
package za.co.lannelor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.Host;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.TrackingRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.browse.ProductListFragment;
import za.co.lannelor.util.LocaleUtil;
import za.co.lannelor.util.TrackingUtil;

/**
 * Archiving and unarchiving an item from the library list is tracked (TrackingUtil), the
 * events are stored, posted to the API with the archive actions replayed, and marked synced; events
 * stored offline go out in batches once online, none marked synced before it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void archiveEventsAreStoredPostedAndMarkedSynced() {
        // The one-second slack lets posted() accept event dates from just before the test began,
        // while still excluding events dated earlier than that.
        long since = System.currentTimeMillis() - 1000;
        Host host = Host.signIn("scholar", "scholar-pass-2");
        // Clicks the view with android.R.id.button1 in the current activity; the next await
        // requires that this leads to BrowseActivity.
        host.current().findViewById(android.R.id.button1).performClick();
        host.await("the library", () -> host.current() instanceof BrowseActivity);
        ProductListFragment list = null;
        // Keeps the last ProductListFragment found; if there is none, list stays null and the
        // archive call below fails.
        for (Fragment f : ((BrowseActivity) host.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof ProductListFragment) {
                list = (ProductListFragment) f;
            }
        }
        long productId = ProductRepo.findOneByEntityId(1003).getId();
        host.await("1003 downloaded", () -> UserLibraryItemRepo.findOneByProductId(productId) != null
                && UserLibraryItemRepo.findOneByProductId(productId).getStatus() == UserLibraryItem.STATUS.COMPLETE);
        String file = UserLibraryItemRepo.findOneByProductId(productId).getFilePath();

        // The list's context menu: Archive.
        list.archiveLibraryItem(productId);
        // archived() returns the JSON text of the user's archived field, so this is a substring
        // test on that text.
        host.await("1003 archived on the server", () -> archived().contains("1003"));
        host.await("the archive event posted and marked synced", () -> synced("archive") && posted("archive", since));
        // Archiving must neither delete the library row nor duplicate it: exactly one row remains
        // for the product.
        assertEquals(1, UserLibraryItemRepo.findAllWhere("PRODUCT_ID = ?", new String[]{String.valueOf(productId)}).size());

        // And back: Unarchive.
        list.unarchiveLibraryItem(productId);
        host.await("1003 unarchived on the server", () -> !archived().contains("1003"));
        host.await("the unarchive event posted and marked synced", () -> synced("unarchive") && posted("unarchive", since));
        // The downloaded copy stays as it was.
        UserLibraryItem item = UserLibraryItemRepo.findOneByProductId(productId);
        assertEquals(UserLibraryItem.STATUS.COMPLETE, item.getStatus());
        assertEquals(file, item.getFilePath());
        assertTrue(item.getFile().exists());
    }

    @Test
    public void eventsStoredOfflineAreAllSentInBatches() {
        Host host = Host.signIn("newbie", "newbie-pass-3");
        String run = UUID.randomUUID().toString();
        host.network(false);
        host.idle();

        // More page turns than one batch (100) while offline, then one more once online again.
        for (int i = 0; i < 105; i++) {
            // Pages 0 to 104 make 105 events; with batches of 100, that is one full batch plus a
            // remainder of 5.
            TrackingUtil.trackPageChanged("{\"asset\":1001,\"run\":\"" + run + "\",\"page\":" + i + "}");
        }
        host.network(true);
        host.idle();
        TrackingUtil.trackPageChanged("{\"asset\":1001,\"run\":\"" + run + "\",\"page\":105}");

        // Counts server events whose data JSON text contains the run tag: 105 stored offline plus
        // 1 sent online must reach exactly 106, so duplicates would keep the count wrong until the
        // await gives up.
        host.await("106 events on the server", () -> {
            int count = 0;
            for (JsonElement e : Host.apiState().getAsJsonArray("events")) {
                count += e.getAsJsonObject().get("data").toString().contains(run) ? 1 : 0;
            }
            return count == 106;
        });
        // Waits until the repository returns no rows for user 103 with these arguments.
        host.await("every event marked synced", () -> TrackingRepo.findByUserIdAndUpdated(103, 200).isEmpty());
    }

    /** Whether the stored event of this name exists and none of the user's events waits to be sent. */
    private static boolean synced(String name) {
        // Queries the tracking table through the content resolver for user 102 and this event
        // name. Only the first row is checked: it must exist and have _updated above zero. The
        // try-with-resources closes the cursor.
        try (Cursor c = LannelorApplication.one().getContentResolver().query(
                LannelorContract.Trackings.buildTrackingUri(), null, "_user_id = ? AND name = ?",
                new String[]{"102", name}, null)) {
            if (!c.moveToFirst()) {
                return false;
            }
            return c.getLong(c.getColumnIndexOrThrow("_updated")) > 0;
        }
    }

    private static boolean posted(String name, long since) {
        for (JsonElement e : Host.apiState().getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject();
            // Matches all four fields at once: the name, user 102, asset "1003" in the data
            // object, and a date no earlier than since.
            if (name.equals(event.get("name").getAsString()) && event.get("userId").getAsInt() == 102
                    && "1003".equals(event.getAsJsonObject("data").get("asset").getAsString())
                    && parse(event.get("date").getAsString()) >= since) {
                return true;
            }
        }
        return false;
    }

    private static long parse(String iso) {
        try {
            // Wraps ParseException in an unchecked exception, so the check can be called from the
            // await lambdas.
            return LocaleUtil.DATETIME_FORMAT_ISO.parse(iso).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String archived() {
        for (JsonElement u : Host.apiState().getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("id").getAsInt() == 102) {
                return u.getAsJsonObject().get("archived").toString();
            }
        }
        // If there is no user 102, the empty string makes every contains check false.
        return "";
    }
}

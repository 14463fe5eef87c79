/*
 * The test takes one signed-in user's annotations through a round trip with the test API. Rows go
 * in through the content resolver. The test then polls Host.apiState() until the server holds
 * them, clears the local tables, waits for a sync to bring them back, and checks that deletes
 * reach the server. Each step waits with host.await because pushes and pulls finish off the test
 * thread. The steps must run in this order: later ones reuse the guids made at the start and the
 * bookmark's local row id, which pulled() copies onto the test's bookmark.
 */
package za.co.lannelor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.BaseColumns;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.Host;
import za.co.lannelor.R;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.BookmarkRepo;
import za.co.lannelor.repository.HighlightRepo;
import za.co.lannelor.repository.LocationRepo;
import za.co.lannelor.repository.NoteRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.util.Highlight.NoteHelper;
import za.co.lannelor.util.SyncUtil;

/**
 * A highlight, its note and a bookmark saved the way the PDF reader saves them reach the
 * API through UserContentObserver and UserContentManager; the library's sync pulls them back for
 * all assets, opening a book pulls them for its asset (leaving other assets' alone), and deletes
 * are pushed.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationSyncTest {

    @Test
    public void annotationsArePushedPulledAndDeleted() {
        // Scholar's user id is 102, so the owner and user ids set below match the signed-in
        // session.
        Host host = Host.signIn("scholar", "scholar-pass-2");
        ContentResolver resolver = host.app.getContentResolver();

        // Saved as ReaderPdfActivity saves a new highlight and bookmark, here on 1001 and on 1003.
        Highlight highlight = highlight(resolver, "1001", "the river bends east");
        Highlight other = highlight(resolver, "1003", "a road north");
        // The note type is saved in lower case here; after the pull it is checked as "TEXT".
        NoteHelper.saveNote(highlight.getGuid(), "check the map", "text", host.app);
        Bookmark bookmark = new Bookmark();
        bookmark.setGuid(UUID.randomUUID().toString());
        // The expected label comes from the same string resource, so the server check below
        // compares against whatever text the resource formats for page 3.
        bookmark.setLabel(host.app.getString(R.string.bookmark_label_page, 3));
        bookmark.setPage(3);
        bookmark.setOwnerId(102);
        bookmark.setAssetId("1001");
        bookmark.setUserId("102");
        bookmark.setModified(true);
        // The bookmark is flagged modified before it is stored; the test never pushes it directly
        // and only waits for it to appear on the server.
        BookmarkRepo.handleSync(resolver, bookmark, null);

        // The condition needs every piece at once: both highlights, the bookmark, the location
        // sent as a nested object, the note on the server, and the local note's version moved to 2
        // by the push.
        host.await("the highlights, the note and the bookmark on the server", () -> {
            JsonObject h = server("highlights", highlight.getGuid());
            return h != null && server("highlights", other.getGuid()) != null && server("bookmarks", bookmark.getGuid()) != null
                    && h.get("location").isJsonObject() && hasNote(highlight.getGuid(), "check the map")
                    // The pushed note keeps its new version locally.
                    && NoteRepo.findOneByHighlightGuid(highlight.getGuid()).getVersion() == 2;
        });
        // The pushed content is the location's text, and the asset id goes out as the string
        // "1001".
        JsonObject pushed = server("highlights", highlight.getGuid());
        assertEquals("the river bends east", pushed.get("content").getAsString());
        assertEquals("1001", pushed.getAsJsonObject("asset").get("id").getAsString());
        assertEquals(bookmark.getLabel(), server("bookmarks", bookmark.getGuid()).get("label").getAsString());

        // Another device: nothing local. With the library open, the network coming back runs the
        // full sync, which pulls every asset's annotations.
        clearLocal(resolver);
        // android.R.id.button1 is the id framework dialogs give their positive button; clicking it
        // moves on to BrowseActivity.
        host.current().findViewById(android.R.id.button1).performClick();
        host.await("the library", () -> host.current() instanceof BrowseActivity);
        // Reporting the network as back starts the full sync; clearLocal has just emptied the
        // tables, so anything found afterwards came from the server.
        host.network(true);
        host.await("annotations pulled for all assets", () -> pulled(highlight, bookmark)
                && HighlightRepo.findOneBy(other.getGuid()) != null);

        // 1001's annotations are gone here; opening 1001 pulls them (OpenBook names the asset by
        // its name) and leaves 1003's as they are.
        resolver.delete(LannelorContract.Highlights.buildHighlightItemUri(HighlightRepo.findOneBy(highlight.getGuid()).getId()), null, null);
        // bookmark.getId() holds the local row id only because pulled() copied it during the
        // previous wait.
        resolver.delete(LannelorContract.Bookmarks.buildBookmarksItemUri(bookmark.getId()), null, null);
        // The asset is named by the product's name, not by its entity id 1001.
        SyncUtil.pullContentForAsset(ProductRepo.findOneByEntityId(1001).getName());
        host.await("annotations pulled for asset 1001", () -> pulled(highlight, bookmark));
        // Letting work still queued finish keeps the 1003 check below from passing before any late
        // change to that highlight has landed.
        host.idle();
        assertNotNull(HighlightRepo.findOneBy(other.getGuid()));
        Highlight local = HighlightRepo.findOneBy(highlight.getGuid());
        // The note was saved with type "text" and comes back from the server as "TEXT".
        assertEquals("TEXT", NoteRepo.findOneByHighlightGuid(highlight.getGuid()).getNoteType());
        assertEquals(bookmark.getLabel(), BookmarkRepo.findOneByBookmarkId(bookmark.getGuid()).getLabel());

        // The reader deletes the highlight: the delete is pushed at once and the row goes.
        ContentValues deleted = new ContentValues();
        // The row is flagged deleted through an update instead of being removed, as the reader
        // does; the awaited condition then shows the push removed both the server copy and the
        // local row.
        deleted.put("deleted", true);
        resolver.update(LannelorContract.Highlights.buildHighlightUri(), deleted, BaseColumns._ID + " = ?",
                new String[]{String.valueOf(local.getId())});
        host.await("the highlight deleted", () -> server("highlights", highlight.getGuid()) == null
                && HighlightRepo.findOneBy(highlight.getGuid()) == null);
        // A removed bookmark goes with the next full sync.
        BookmarkRepo.removeOne(BookmarkRepo.findOneByBookmarkId(bookmark.getGuid()));
        // A bookmark removed through the repo is not pushed straight away, so the full sync is
        // started again to send the delete.
        host.network(true);
        host.await("the bookmark deleted", () -> server("bookmarks", bookmark.getGuid()) == null
                && BookmarkRepo.findOneByID(String.valueOf(bookmark.getId())) == null);
    }

    /**
     * Builds a location and a highlight with fresh guids on page 2 of the given asset. The
     * highlight points at the location by guid, so the location is inserted first.
     */
    private static Highlight highlight(ContentResolver resolver, String asset, String text) {
        Location location = new Location();
        location.setGuid(UUID.randomUUID().toString());
        location.setPosition("72,700,300,712");
        location.setPage(2);
        location.setText(text);
        Highlight highlight = new Highlight();
        highlight.setGuid(UUID.randomUUID().toString());
        highlight.setAssetId(asset);
        highlight.setOwnerId(102);
        highlight.setUserId("102");
        highlight.setColor("#FFFF00");
        highlight.setVersion(1L);
        highlight.setLocationId(location.getGuid());
        resolver.insert(LannelorContract.Locations.buildLocationUri(), LannelorContract.Locations.toValues(location));
        resolver.insert(LannelorContract.Highlights.buildHighlightUri(), LannelorContract.Highlights.toValues(highlight));
        resolver.insert(LannelorContract.Highlights.buildHighlightItemUri(highlight.getId()), LannelorContract.Highlights.toValues(highlight));
        return highlight;
    }

    /**
     * Returns true only when the highlight, the bookmark and the note all exist locally and the
     * highlight's location kept its text and page 2. As a side effect it copies the bookmark's
     * local row id onto the test's bookmark object.
     */
    private static boolean pulled(Highlight highlight, Bookmark bookmark) {
        Highlight h = HighlightRepo.findOneBy(highlight.getGuid());
        Bookmark b = BookmarkRepo.findOneByBookmarkId(bookmark.getGuid());
        if (h == null || b == null || NoteRepo.findOneByHighlightGuid(highlight.getGuid()) == null) {
            return false;
        }
        bookmark.setId(b.getId());
        Location l = LocationRepo.findOneLocationByGuid(h.getLocationId());
        return l != null && "the river bends east".equals(l.getText()) && l.getPage() == 2;
    }

    /**
     * Empties both tables with no selection. The lookup of an unknown guid must then come back
     * null.
     */
    private static void clearLocal(ContentResolver resolver) {
        resolver.delete(LannelorContract.Highlights.buildHighlightUri(), null, null);
        resolver.delete(LannelorContract.Bookmarks.buildBookmarksUri(), null, null);
        assertNull(HighlightRepo.findOneBy("x"));
    }

    /**
     * Scans the named array of the API's current state for an object whose "id" equals the guid,
     * and returns null when none does; each call reads the state afresh.
     */
    private static JsonObject server(String kind, String guid) {
        for (JsonElement e : Host.apiState().getAsJsonArray(kind)) {
            if (guid.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * A note counts only when its highlightId and its content both match.
     */
    private static boolean hasNote(String highlightGuid, String content) {
        for (JsonElement e : Host.apiState().getAsJsonArray("notes")) {
            JsonObject note = e.getAsJsonObject();
            if (highlightGuid.equals(note.get("highlightId").getAsString()) && content.equals(note.get("content").getAsString())) {
                return true;
            }
        }
        return false;
    }
}

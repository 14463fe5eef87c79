/*
 * Keeps the signed-in user's highlights, notes and bookmarks in step between the local content
 * provider and the annotations web API. doWork reads intent extras and runs the requested work. It
 * can push single rows by query, GUID or bookmark id, pull one asset's annotations, or do a full
 * push-then-pull of all highlights and bookmarks. Pushes POST each changed row and, on success,
 * write back a bumped version and timestamp. Pulls fetch pages of 150 items, insert rows through
 * one batch per page and recurse while a page comes back full. The static mustStop flag lets
 * another thread halt a pull between items or pages.
 */
package za.co.lannelor.services;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.BookmarkRepo;
import za.co.lannelor.repository.HighlightRepo;
import za.co.lannelor.repository.LocationRepo;
import za.co.lannelor.repository.NoteRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.util.JsonMappingUtil;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.LocaleUtil;
import za.co.lannelor.util.api.LannelorApiUtil;
import za.co.lannelor.util.helper.StringHelper;

public class UserContentService extends LannelorIntentService {

    /**
     * Shared by every caller through the class, and volatile so a stop() from another thread is
     * seen by the pull loops on their next check.
     */
    public static volatile boolean mustStop;

    public UserContentService() {
        super("UserContentService");
    }

    /**
     * Only halts a run already in progress, because doWork clears the flag each time it starts.
     */
    public static void stop() {
        mustStop = true;
    }

    /**
     * Each requested step runs in order: single highlight, note, bookmark, then asset pull, then
     * full highlight and bookmark syncs; several extras in one intent all run.
     */
    @Override
    public void doWork(Intent intent) {
        super.doWork(intent);

        // Cleared here so a stop() from an earlier run does not block this one.
        mustStop = false;
        if (!LannelorApplication.allowAnnotations()) {
            return;
        }

        // A missing boolean extra defaults to false, and a missing string extra is null, which
        // skips that step below.
        boolean pullAllHighlights = intent.getBooleanExtra("SYNC_HIGHLIGHTS", false);
        boolean pullAllBookmarks = intent.getBooleanExtra("SYNC_BOOKMARKS", false);
        String individualHighlightUri = intent.getStringExtra("SYNC_HIGHLIGHT");
        String individualHighlightAssetId = intent.getStringExtra("SYNC_ASSET_CONTENT");
        String individualNoteUri = intent.getStringExtra("SYNC_NOTE");
        String individualBookmarkId = intent.getStringExtra("SYNC_BOOKMARK");


        AuthCredentials authCredentials = LannelorApplication.getAuthCredentials();

        // Nothing is sent or fetched without both a signed-in user and a network connection; the
        // service just returns.
        if (!(authCredentials.isAuthenticated() && LannelorApplication.isNetworkAvailable())) {
            return;
        }

        authCredentials = LannelorApplication.getAuthCredentials();


        if (individualHighlightUri != null) {
            syncHighlight(individualHighlightUri);
        }
        if (individualNoteUri != null) {
            syncNote(individualNoteUri);
        }
        if (individualBookmarkId != null) {
            syncBookmark(individualBookmarkId);
        }
        if (individualHighlightAssetId != null) {
            pullAssetContent(authCredentials, individualHighlightAssetId);
        }

        // Each full sync has its own try, so a failure in highlights is logged and bookmarks still
        // sync. Local deletions and edits are pushed before the first page (150 items, page 0) of
        // server highlights is pulled.
        if (pullAllHighlights) {
            try {
                Timber.d("Syncing highlights ...");

                pushHighlights(authCredentials);
                pullHighlights(authCredentials, null, 150, 0);

                Timber.d("Completed syncing highlights ...");
            } catch (Exception e) {
                Timber.e(e, "Error syncing highlights.");
            }
        }

        if (pullAllBookmarks) {
            try {
                Timber.d("Syncing bookmarks ...");

                pushBookmarks(authCredentials);
                pullBookmarks(authCredentials, null, 150, 0);

                Timber.d("Completed syncing bookmarks ...");
            } catch (Exception e) {
                Timber.e(e, "Error syncing bookmarks.");
            }
        }
    }

    /**
     * Highlights and bookmarks are pulled in separate try blocks, so a parse or network error in
     * one still lets the other run. Paging starts at page 0 with 150 items per page.
     */
    public final void pullAssetContent(AuthCredentials authCredentials, String assetId) {
        try {
            pullHighlights(authCredentials, assetId, 150, 0);
        } catch (Exception e) {
            Timber.e(e, "Error pulling asset highlights");
        }
        try {
            pullBookmarks(authCredentials, assetId, 150, 0);
        } catch (Exception e) {
            Timber.e(e, "Error pulling asset bookmarks");
        }
    }

    /**
     * The query string is handed unchanged to HighlightRepo.findOneBy. A row flagged deleted is
     * sent as a server DELETE, and its local row goes only if that call returns true; any other
     * row is POSTed.
     */
    public final void syncHighlight(String query) {
        try {
            Timber.d("Pushing highlight ...");
            Highlight highlight = HighlightRepo.findOneBy(query);

            if (highlight.isDeleted()) {
                deleteHighlight(highlight, false);
            } else {
                pushHighlight(highlight);
            }

            Timber.d("Completed pushing highlight ...");
        } catch (Exception e) {
            Timber.e(e, "Error pushing highlight.");
        }
    }

    public final void syncNote(String query) {
        try {
            Timber.d("Pushing note ...");
            Note note = NoteRepo.findOneByGuid(query);
            pushNote(note);

            Timber.d("Completed pushing note ...");
        } catch (Exception e) {
            Timber.e(e, "Error pushing note.");
        }
    }

    public final void syncBookmark(String individualBookmarkId) {
        try {
            Timber.d("Pushing bookmark ...");
            Bookmark bookmark = BookmarkRepo.findOneByBookmarkId(individualBookmarkId);
            pushBookmark(bookmark);
            Timber.d("Completed pushing bookmark ...");
        } catch (Exception e) {
            Timber.e(e, "Error pushing bookmark.");
        }
    }

    /**
     * Returns early without a network call when the highlight's location row is missing, leaving
     * the row unchanged so a later full push can pick it up again. A non-numeric asset id throws
     * NumberFormatException to the caller.
     */
    public final void pushHighlight(Highlight highlight) {
        Location location = LocationRepo.findOneLocationByGuid(highlight.getLocationId());
        if (location == null) {
            return;
        } else {
            highlight.setLocation(location);
        }

        Note note = NoteRepo.findOneByHighlightGuid(highlight.getGuid());
        // The asset id is stored as text and parsed to look up the product entity; for example
        // "1234" becomes 1234L.
        Product product = ProductRepo.findOneByEntityId(Long.parseLong(highlight.getAssetId()));

        JsonResponse jsonResponse = LannelorApiUtil.postAsJsonObjectWithJsonResponse(
                this, LannelorApiUtil.getHighlightsEndpoint(highlight.getGuid()),
                JsonMappingUtil.toJsonObject(highlight, note, product));

        // On success the row is marked unmodified, stamped with the current epoch millis and given
        // the next version (for example 3 becomes 4), then written back through its item URI.
        if (jsonResponse.getSuccess()) {
            highlight.setModified(false);
            highlight.setUpdated(new Date().getTime());
            highlight.setVersion(bumpVersion(highlight.getVersion()));
            getContentResolver().update(LannelorContract.Highlights.buildHighlightItemUri(highlight.getId()),
                    LannelorContract.Highlights.toValues(highlight), null, null);
        }
    }

    public final void pushNote(Note note) {
        JsonResponse jsonResponse = LannelorApiUtil.postAsJsonObjectWithJsonResponse(
                this, LannelorApiUtil.getNotesEndpoint(note.getGuid()),
                JsonMappingUtil.toJsonObject(note));

        if (jsonResponse.getSuccess()) {
            note.setUpdated(new Date().getTime());
            note.setVersion(bumpVersion(note.getVersion()));
            // Written through the notes URI: the item URI would announce a note change and push
            // this note again.
            getContentResolver().update(LannelorContract.Notes.buildNoteUri(),
                    LannelorContract.Notes.toValues(note), "_id = ?", new String[]{String.valueOf(note.getId())});
        }
    }

    /**
     * A null bookmark, or one whose location id is set but has no matching location row, is
     * skipped without a request. A bookmark with no location id is posted without a location.
     */
    public final void pushBookmark(Bookmark bookmark) {
        if (bookmark == null) {
            return;
        }
        if (bookmark.getLocationId() != null) {
            Location location = LocationRepo.findOneLocationByGuid(bookmark.getLocationId());

            if (location == null) {
                return;
            } else {
                bookmark.setLocation(location);
            }
        }

        Product product = ProductRepo.findOneByEntityId(Long.parseLong(bookmark.getAssetId()));

        JsonResponse jsonResponse = LannelorApiUtil.postAsJsonObjectWithJsonResponse(this,
                LannelorApiUtil.getBookmarksEndpoint(bookmark.getGuid()),
                JsonMappingUtil.toJsonObject(bookmark, product));

        // Only the timestamp and version are changed on success before the row is written back
        // through its item URI.
        if (jsonResponse.getSuccess()) {
            bookmark.setUpdated(new Date().getTime());
            bookmark.setVersion(bumpVersion(bookmark.getVersion()));
            getContentResolver().update(LannelorContract.Bookmarks.buildBookmarksItemUri(bookmark.getId()),
                    LannelorContract.Bookmarks.toValues(bookmark), null, null);
        }
    }

    /**
     * Sends a server DELETE for each locally deleted highlight. Rows whose DELETE does not return
     * true stay in the table with deleted = 1 and are retried on the next run.
     */
    public final void pushDeletedHighlights(int userId) {
        for (Highlight highlight : getDeletedHighlights(userId)) {
            deleteHighlight(highlight, false);
        }
    }

    /**
     * httpDelete is on the left of ||, so the server DELETE is always tried. hardDelete only
     * forces the local delete when that call does not return true.
     */
    public final void deleteHighlight(Highlight highlight, boolean hardDelete) {
        ContentResolver contentResolver = getContentResolver();
        if (LannelorApiUtil.httpDelete(this, LannelorApiUtil.getHighlightsEndpoint(highlight.getGuid())) || hardDelete) {
            contentResolver.delete(LannelorContract.Highlights.buildHighlightItemUri(highlight.getId()), null, null);
        }
    }

    /**
     * Same rule as highlights but with no forced delete: a bookmark row is removed locally only
     * after its server DELETE returns true.
     */
    public final void pushDeletedBookmarks(int userId) {
        ContentResolver contentResolver = getContentResolver();
        for (Bookmark bookmark : getDeletedBookmarks(userId)) {
            if (LannelorApiUtil.httpDelete(this, LannelorApiUtil.getBookmarksEndpoint(bookmark.getGuid()))) {
                contentResolver.delete(LannelorContract.Bookmarks.buildBookmarksItemUri(bookmark.getId()), null, null);
            }
        }
    }

    /**
     * Deleted highlights go first, then every modified highlight is POSTed one by one. The local
     * write-backs are gathered and applied in one batch after the loop, so a batch failure leaves
     * those rows still modified and they are sent again on the next run.
     */
    public final void pushHighlights(AuthCredentials authCredentials) {
        int userId = authCredentials.getUserId();
        pushDeletedHighlights(userId);

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        try {
            for (Highlight highlight : getSyncableHighlights(userId)) {
                //Get the location that this highlight points to
                Location location = LocationRepo.findOneLocationByGuid(highlight.getLocationId());

                // A highlight whose location row is gone is hard-deleted: the server DELETE is
                // tried and the local row is removed whatever it returns.
                if (location == null) {
                    // highlight.mark as deleted, so it won't show
                    highlight.setDeleted(true);
                    deleteHighlight(highlight, true);
                    continue;
                } else {
                    highlight.setLocation(location);
                }

                Note note = NoteRepo.findOneByHighlightGuid(highlight.getGuid());
                // A missing, empty or non-numeric asset id skips the highlight.
                Product product;
                // Caught here so one bad asset id skips only that highlight instead of ending the
                // whole push.
                try {
                    product = ProductRepo.findOneByEntityId(Long.parseLong(highlight.getAssetId()));
                } catch (NumberFormatException e) {
                    Timber.e(e, "Invalid highlight asset id.");
                    continue;
                }

                JsonResponse jsonResponse = LannelorApiUtil.postAsJsonObjectWithJsonResponse(
                        this, LannelorApiUtil.getHighlightsEndpoint(highlight.getGuid()),
                        JsonMappingUtil.toJsonObject(highlight, note, product));

                // Failed posts add no operation, so those rows keep their modified flag and are
                // picked up by getSyncableHighlights next time.
                if (jsonResponse.getSuccess()) {
                    highlight.setModified(false);
                    highlight.setUpdated(new Date().getTime());
                    highlight.setVersion(bumpVersion(highlight.getVersion()));

                    operations.add(
                            ContentProviderOperation.newUpdate(
                                    LannelorContract.Highlights.buildHighlightItemUri(highlight.getId()))
                                    .withValues(LannelorContract.Highlights.toValues(highlight))
                                    .build());
                }
            }

            // Applied once for the whole loop; an empty list is allowed when nothing was posted.
            // Runtime exceptions from the loop are not caught here and reach the handler in
            // doWork.
            getContentResolver().applyBatch("za.co.lannelor.provider", operations);

        } catch (OperationApplicationException | RemoteException e) {
            Timber.e(e, "Error saving highlights.");
        }
    }

    /**
     * Works like pushHighlights, but a missing location does not skip the bookmark. Any exception,
     * not only provider errors, is caught and logged, which also ends the loop early.
     */
    public final void pushBookmarks(AuthCredentials authCredentials) {
        int userId = authCredentials.getUserId();
        pushDeletedBookmarks(userId);

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        try {
            for (Bookmark bookmark : getSyncableBookmarks(userId)) {
                // TextUtils.isEmpty treats both null and "" as no location. The lookup result is
                // set even when it is null.
                if (!TextUtils.isEmpty(bookmark.getLocationId())) {
                    Location location = LocationRepo.findOneLocationByGuid(bookmark.getLocationId());
                    bookmark.setLocation(location);
                }
                Product product;
                try {
                    product = ProductRepo.findOneByEntityId(Long.parseLong(bookmark.getAssetId()));
                } catch (NumberFormatException e) {
                    Timber.e(e, "Invalid bookmark asset id.");
                    continue;
                }

                JsonResponse jsonResponse = LannelorApiUtil.postAsJsonObjectWithJsonResponse(
                        this, LannelorApiUtil.getBookmarksEndpoint(bookmark.getGuid()),
                        JsonMappingUtil.toJsonObject(bookmark, product));

                if (jsonResponse.getSuccess()) {
                    bookmark.setModified(false);
                    bookmark.setUpdated(new Date().getTime());
                    bookmark.setVersion(bumpVersion(bookmark.getVersion()));
                    operations.add(ContentProviderOperation
                            .newUpdate(LannelorContract.Bookmarks.buildBookmarksItemUri(bookmark.getId()))
                            .withValues(LannelorContract.Bookmarks.toValues(bookmark))
                            .build());
                }
            }

            //Save all our changes using a batch operation
            getContentResolver().applyBatch("za.co.lannelor.provider", operations);

        } catch (Exception e) {
            Timber.e(e, "Error saving bookmarks.");
        }
    }

    /**
     * Builds a paged GET, for example page 0 and size 150, which adds page.page=0&page.size=150 to
     * the URL. Items are parsed into insert operations, applied in one batch, and the method
     * recurses with the next page only when exactly max items came back. For example, 150 items
     * lead to page 1, while 149 end the pull. A null contentIdentifier pulls all of the user's
     * highlights; otherwise only that asset's.
     */
    public final void pullHighlights(AuthCredentials authCredentials, String contentIdentifier, int max, int page) throws Exception {

        // Checked before any request so a stop between pages ends the recursion.
        if (mustStop) return;

        int userId = authCredentials.getUserId();
        Uri.Builder builder;
        if (contentIdentifier != null) {
            builder = Uri.parse(LannelorApiUtil.getHighlightsAssetEndpoint(contentIdentifier)).buildUpon();
        } else {
            builder = Uri.parse(LannelorApiUtil.getHighlightsEndpoint()).buildUpon();
        }
        builder.appendQueryParameter("page.page", String.valueOf(page));
        builder.appendQueryParameter("page.size", String.valueOf(max));
        JsonResponse jsonResponse = LannelorApiUtil.getWithJsonResponseWithSecurity(this, builder.toString());

        // A failed response ends this page and every later one, since only a full, successful page
        // recurses.
        if (!jsonResponse.getSuccess()) {
            Timber.w("Error pulling highlights - ", jsonResponse);
            return;
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        JsonObject root = jsonResponse.getJsonObject();
        if (root != null) {
            JsonArray jsonArray = root.getAsJsonArray("items");

            for (int index = 0; index < jsonArray.size(); index++) {
                // Returning here skips the batch below, so none of this page's parsed rows are
                // saved.
                if (mustStop) return;
                JsonObject object = jsonArray.get(index).getAsJsonObject();

                // Unlike pullBookmarks there is no per-item try, so a missing field or a bad date
                // throws out of the method and drops the whole page's batch.
                JsonObject asset = object.get("asset").getAsJsonObject();
                JsonObject createdBy = object.get("createdBy").getAsJsonObject();

                JsonArray notesArray = object.get("notes").getAsJsonArray();
                // Each embedded note becomes its own note row linked to the highlight through its
                // GUID, with the author taken from the highlight's createdBy.
                for (int noteJsonObjectIndex = 0; noteJsonObjectIndex < notesArray.size(); noteJsonObjectIndex++) {
                    JsonObject noteJson = notesArray.get(noteJsonObjectIndex).getAsJsonObject();

                    Note note = new Note();
                    note.setUpdated(new Date().getTime());
                    note.setGuid(StringHelper.getNullAsEmptyString(noteJson.get("id")));
                    note.setContent(StringHelper.getNullAsEmptyString(noteJson.get("content")));
                    note.setNoteType(StringHelper.getNullAsEmptyString(noteJson.get("type")));
                    note.setUserId(StringHelper.getNullAsEmptyString(createdBy.get("id")));
                    note.setHighlightId(StringHelper.getNullAsEmptyString(object.get("id")));
                    note.setVersion(StringHelper.getNullAsInt(object.get("version")));

                    // Parsed with the shared ISO date-time format; a ParseException propagates to
                    // the caller's catch.
                    String dateString = object.get("createdDate").getAsString();
                    Date createdDate = LocaleUtil.DATETIME_FORMAT_ISO.parse(dateString);

                    note.setCreatedDate(createdDate);
                    note.setUpdatedDate(LocaleUtil.DATETIME_FORMAT_ISO.parse(object.get("updatedDate").getAsString()));

                    //Then create a row for it in the database
                    operations.add(
                            ContentProviderOperation
                                    .newInsert(LannelorContract.Notes.buildNoteUri())
                                    .withValues(LannelorContract.Notes.toValues(note))
                                    .build());
                }

                Highlight highlight = new Highlight();
                highlight.setUpdated(new Date().getTime());
                highlight.setGuid(StringHelper.getNullAsEmptyString(object.get("id")));
                highlight.setCreatedDate(LocaleUtil.DATETIME_FORMAT_ISO.parse(object.get("createdDate").getAsString()));
                highlight.setUpdatedDate(LocaleUtil.DATETIME_FORMAT_ISO.parse(object.get("updatedDate").getAsString()));
                highlight.setColor(StringHelper.getNullAsEmptyString(object.get("color")));
                highlight.setVersion(object.get("version").getAsLong());

                highlight.setUserId(StringHelper.getNullAsEmptyString(createdBy.get("id")));
                // Display name is first and last name joined by one space; missing parts become
                // empty strings, so both missing gives " ".
                highlight.setUserName(StringHelper.getNullAsEmptyString(createdBy.get("firstname")) + " " + StringHelper.getNullAsEmptyString(createdBy.get("lastname")));
                highlight.setImageUrl(StringHelper.getNullAsEmptyString(createdBy.get("imageUrl")));

                highlight.setAssetId(StringHelper.getNullAsEmptyString(asset.get("id")));
                // The owner is the signed-in user, which may differ from createdBy when the server
                // returns other users' highlights.
                highlight.setOwnerId(userId);
                highlight.setDeleted(false);
                highlight.setModified(false);

                // A JSON null location adds no location row and leaves the location id unset. The
                // location insert is queued before the highlight's, so both land in the same
                // batch.
                if (!object.get("location").isJsonNull()) {
                    JsonObject locationObject = object.get("location").getAsJsonObject();
                    highlight.setLocationId(StringHelper.getNullAsEmptyString(locationObject.get("id")));

                    Location location = JsonMappingUtil.toLocation(locationObject);

                    operations.add(
                            ContentProviderOperation
                                    .newInsert(LannelorContract.Locations.buildLocationUri())
                                    .withValues(LannelorContract.Locations.toValues(location))
                                    .build());
                }
                // Pulled rows are queued as plain inserts marked not deleted and not modified, so
                // the next push does not send them back.
                operations.add(
                        ContentProviderOperation.newInsert(LannelorContract.Highlights.buildHighlightUri())
                                .withValues(LannelorContract.Highlights.toValues(highlight))
                                .build());
            }

            //Save all our changes using a batch operation
            LannelorApplication.one().getContentResolver().applyBatch("za.co.lannelor.provider", operations);

            if (jsonArray.size() == max) {
                pullHighlights(authCredentials, contentIdentifier, max, ++page);
            }
        }
    }

    /**
     * Same paging and recursion rule as pullHighlights, for bookmarks. A null assetId pulls all of
     * the user's bookmarks.
     */
    public final void pullBookmarks(AuthCredentials authCredentials, String assetId, int max, int page) throws Exception {

        if (mustStop) return;

        int userid = authCredentials.getUserId();
        Uri.Builder builder;
        if (assetId != null) {
            builder = Uri.parse(LannelorApiUtil.getBookmarksAssetEndpoint(assetId)).buildUpon();
        } else {
            builder = Uri.parse(LannelorApiUtil.getBookmarksEndpoint()).buildUpon();
        }
        builder.appendQueryParameter("page.page", String.valueOf(page));
        builder.appendQueryParameter("page.size", String.valueOf(max));
        JsonResponse jsonResponse = LannelorApiUtil.getWithJsonResponseWithSecurity(this, builder.toString());
        JsonObject root;
        // A failed response or a null body ends paging quietly without logging.
        if (jsonResponse.getSuccess()) {
            root = jsonResponse.getJsonObject();
            if (root != null) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                JsonArray jsonArray = root.getAsJsonArray("items");

                for (int index = 0; index < jsonArray.size(); index++) {
                    if (mustStop) return;
                    // Each item is parsed in its own try, so one bad bookmark is logged and
                    // skipped while the rest of the page is still saved.
                    try {
                        JsonObject object = jsonArray.get(index).getAsJsonObject();
                        JsonObject asset = object.get("asset").getAsJsonObject();
                        JsonObject createdBy = object.get("createdBy").getAsJsonObject();

                        Bookmark bookmark = new Bookmark();
                        bookmark.setUpdated(new Date().getTime());

                        bookmark.setCreatedDate(LocaleUtil.DATETIME_FORMAT_ISO.parse(object.get("createdDate").getAsString()));
                        bookmark.setUpdatedDate(LocaleUtil.DATETIME_FORMAT_ISO.parse(object.get("updatedDate").getAsString()));
                        bookmark.setGuid(StringHelper.getNullAsEmptyString(object.get("id")));
                        bookmark.setLabel(StringHelper.getNullAsEmptyString(object.get("label")));
                        bookmark.setChapter(StringHelper.getNullAsEmptyString(object.get("chapter")));
                        bookmark.setPage(StringHelper.getNullAsInt(object.get("page")));

                        bookmark.setUserId(StringHelper.getNullAsEmptyString(createdBy.get("id")));

                        bookmark.setAssetId(StringHelper.getNullAsEmptyString(asset.get("id")));
                        bookmark.setOwnerId(userid);

                        bookmark.setModified(false);
                        bookmark.setDeleted(false);

                        // Also accepts items with no location key at all, not just a JSON null.
                        if (object.has("location") && !object.get("location").isJsonNull()) {
                            JsonObject locationObject = object.get("location").getAsJsonObject();
                            bookmark.setLocationId(StringHelper.getNullAsEmptyString(locationObject.get("id")));
                            Location location = JsonMappingUtil.toLocation(locationObject);
                            operations.add(
                                    ContentProviderOperation
                                            .newInsert(LannelorContract.Locations.buildLocationUri())
                                            .withValues(LannelorContract.Locations.toValues(location))
                                            .build());
                        }

                        operations.add(
                                ContentProviderOperation
                                        .newInsert(LannelorContract.Bookmarks.buildBookmarksUri())
                                        .withValues(LannelorContract.Bookmarks.toValues(bookmark))
                                        .build());
                    } catch (Exception e) {
                        Timber.e(e, "Error parsing bookmark.");
                    }
                }
                //Save all our changes using a batch operation
                LannelorApplication.one().getContentResolver().applyBatch("za.co.lannelor.provider", operations);

                // With max = 150, a page of exactly 150 items triggers a request for the next
                // page, even if that page then turns out empty.
                if (jsonArray.size() == max) {
                    pullBookmarks(authCredentials, assetId, max, ++page);
                }
            }
        }
    }


    /**
     * Selects rows where both user columns match the signed-in user, the row is either modified or
     * has _updated = -2, and it is not deleted. The same id is bound to both placeholders.
     */
    public final List<Highlight> getSyncableHighlights(int userId) {
        String selection = "_user_id = ? AND user_id = ? AND (modified = 1 OR _updated = -2) AND deleted != 1 ";

        String[] selectionArgs = {String.valueOf(userId), String.valueOf(userId)};

        return HighlightRepo.findBy(selection, selectionArgs);
    }

    /**
     * Rows with deleted = 1 for this user, whatever their modified state.
     */
    public final List<Highlight> getDeletedHighlights(int userId) {
        String selection = "_user_id = ? AND user_id = ? AND deleted = 1 ";

        String[] selectionArgs = {String.valueOf(userId), String.valueOf(userId)};

        return HighlightRepo.findBy(selection, selectionArgs);
    }

    public final List<Bookmark> getSyncableBookmarks(int userId) {
        String selection = "_user_id = ? AND USER_ID = ? AND (modified = 1 OR _updated = -2) AND deleted != 1 ";

        String[] selectionArgs = {String.valueOf(userId), String.valueOf(userId)};

        return BookmarkRepo.findBy(selection, selectionArgs);
    }

    public final List<Bookmark> getDeletedBookmarks(int userId) {
        String selection = "_user_id = ? AND USER_ID = ? AND deleted = 1 ";

        String[] selectionArgs = {String.valueOf(userId), String.valueOf(userId)};

        return BookmarkRepo.findBy(selection, selectionArgs);
    }

    /**
     * Starts an unversioned row at 1 and otherwise adds one, for example null becomes 1 and 7
     * becomes 8.
     */
    public final Long bumpVersion(Long version){
        return version == null ? 1L : version + 1L;
    }
}

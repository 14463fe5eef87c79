/*
 * Keeps a signed-in user's highlights, notes and bookmarks in step between the local content
 * provider and a remote API. doWork reads flags and guids from a Bundle and stops early unless
 * annotations are allowed, the user is authenticated and the network is up. It then pushes single
 * items, pulls one asset's content, or runs full syncs that push deletions and changed rows before
 * pulling every page. Pushes post JSON for each item and, on success, write a new timestamp and
 * bumped version back to the local row; pulls fetch pages recursively and apply one batch of
 * provider operations per page. The static mustStop flag, set by stop() and cleared at the start
 * of doWork, makes pulls return early, and highlightPullIncomplete carries across the recursive
 * highlight pull so that one failed page blocks the deletion of local highlights missing from the
 * server.
 */
package za.co.lannelor.manager;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import lombok.SneakyThrows;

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

public class UserContentManager extends ContentManager {

    /**
     * Static, so stop() on any instance halts pulls running on every instance. Volatile, so a
     * write from another thread is seen by the checks inside the pull loops. Pushes never read it.
     */
    public static volatile boolean mustStop = false;

    /**
     * Reset only when page 0 starts, and set by any page that fails or comes back without a body.
     * Page 0 reads it only after all later pages have returned, so one bad page anywhere in the
     * chain skips cleanHighlights.
     */
    private boolean highlightPullIncomplete = false;

    /**
     * Only raises the flag; a running pull notices it at its next check, before a page request or
     * before the next item.
     */
    public void stop() {
        UserContentManager.mustStop = true;
    }

    @Override
    public void doWork(Bundle bundle) {

        // Cleared first so that a stop() from an earlier run does not cancel this one; a stop()
        // made before this call is therefore lost.
        UserContentManager.mustStop = false;

        if (!LannelorApplication.allowAnnotations())
            return;

        // The two booleans ask for full push-and-pull syncs, and each of the four strings names
        // one item or one asset guid. A missing key gives false or null, and that step is skipped.
        boolean syncAllHighlights = bundle.getBoolean("SYNC_HIGHLIGHTS", false);
        boolean syncAllBookmarks = bundle.getBoolean("SYNC_BOOKMARKS", false);
        String syncHighlight = bundle.getString("SYNC_HIGHLIGHT");
        String syncAssetHighlightsAndBookmarks = bundle.getString("SYNC_ASSET_CONTENT");
        String syncNote = bundle.getString("SYNC_NOTE");
        String syncBookmark = bundle.getString("SYNC_BOOKMARK");

        // Checked once here; the steps below do not check again, so losing the network midway
        // surfaces as failed responses or exceptions inside each step.
        if (!LannelorApplication.getAuthCredentials().isAuthenticated() || !LannelorApplication.isNetworkAvailable())
            return;

        AuthCredentials authCredentials = LannelorApplication.getAuthCredentials();

        // Every requested step runs in this order within one call: single highlight, note and
        // bookmark pushes, then the asset pull, then the full highlight sync, then the full
        // bookmark sync. Each step catches its own exceptions, so one failure does not stop the
        // rest.
        if(syncHighlight != null)
            syncHighlight(syncHighlight);

        if(syncNote != null)
            syncNote(syncNote);

        if(syncBookmark != null)
            syncBookmark(syncBookmark);

        if(syncAssetHighlightsAndBookmarks != null)
            pullAssetContent(authCredentials, syncAssetHighlightsAndBookmarks);

        // The push runs before the pull, so local changes reach the server before the pull
        // compares versions. The pull starts at page 0 with 150 items per page. An exception ends
        // only this block.
        if(syncAllHighlights) {
            try {
                Timber.d("Syncing highlights ...");
                pushHighlights(authCredentials);
                pullHighlights(authCredentials, null, 150, 0);
                Timber.d("Completed syncing highlights ...");
            } catch (Exception e) {
                Timber.w(e, "Error syncing highlights.");
            }
        }

        if(syncAllBookmarks) {
            try {
                Timber.d("Syncing bookmarks ...");
                pushBookmarks(authCredentials);
                pullBookmarks(authCredentials, null, 150, 0);
                Timber.d("Completed syncing bookmarks ...");
            } catch (Exception e) {
                Timber.w(e, "Error syncing bookmarks.");
            }
        }
    }

    /**
     * Each pull has its own try, so a failed highlight pull still lets the bookmark pull run.
     * Because assetGuid is not null, pullHighlights never runs its cleanup from here.
     */
    public final void pullAssetContent(AuthCredentials credentials, String assetGuid) {
        try {
            pullHighlights(credentials, assetGuid, 150, 0);
        } catch (Exception e) {
            Timber.w(e, "Error pulling asset highlights");
        }
        try {
            pullBookmarks(credentials, assetGuid, 150, 0);
        } catch (Exception e) {
            Timber.w(e, "Error pulling asset bookmarks");
        }
    }


    /**
     * Returns quietly when no row has this guid. A row flagged deleted is sent as a DELETE with
     * force false, so the local row stays until the server confirms; any other row is posted.
     */
    public final void syncHighlight(String guid) {
        try {
            Timber.d("Pushing highlight ...");
            Highlight highlight = HighlightRepo.findOneBy(guid);

            if(highlight == null)
                return;

            if(highlight.isDeleted()) {
                deleteHighlight(highlight, false);
            } else {
                pushHighlight(highlight);
            }
            Timber.d("Completed pushing highlight ...");
        } catch (Exception e) {
            Timber.w(e, "Error pushing highlight.");
        }
    }

    /**
     * Any exception from the lookup or the post is logged, not rethrown, so the other steps of
     * doWork still run.
     */
    public final void syncNote(String guid) {
        try {
            Timber.d("Pushing note ...");
            Note note = NoteRepo.findOneByGuid(guid);
            pushNote(note);
            Timber.d("Completed pushing note ...");
        } catch (Exception e) {
            Timber.w(e, "Error pushing note.");
        }
    }

    /**
     * pushBookmark itself returns when no row matches the guid.
     */
    public final void syncBookmark(String guid) {
        try {
            Timber.d("Pushing bookmark ...");
            Bookmark bookmark = BookmarkRepo.findOneByBookmarkId(guid);
            pushBookmark(bookmark);
            Timber.d("Completed pushing bookmark ...");
        } catch (Exception e) {
            Timber.w(e, "Error pushing bookmark.");
        }
    }

    /**
     * Nothing is posted when the highlight's location row is missing locally. On success the
     * highlight's new state is written back to its row.
     */
    public final void pushHighlight(Highlight highlight) {

        Location location = LocationRepo.findOneLocationByGuid(highlight.getLocationId());

        if(location == null)
            return;

        highlight.setLocation(location);

        Note note = NoteRepo.findOneByHighlightGuid(highlight.getGuid());
        // A non-numeric asset id throws NumberFormatException here, before anything is posted; the
        // caller's catch logs it.
        Product product = ProductRepo.findOneByEntityId(Long.parseLong(highlight.getAssetId()));
        String highlightsEndpoint = LannelorApiUtil.getHighlightsEndpoint(highlight.getGuid());
        JsonObject jsonObject = JsonMappingUtil.toJsonObject(highlight, note, product);
        JsonResponse jsonResponse = LannelorApiUtil.postAsJsonObjectWithJsonResponse(context, highlightsEndpoint, jsonObject);

        // For example, version 3 becomes 4 and a null version becomes 1; updated becomes the
        // current time in milliseconds, and the row is rewritten through its item URI by local id.
        if(jsonResponse.getSuccess()) {
            highlight.setModified(false);
            highlight.setUpdated(new Date().getTime());
            highlight.setVersion(bumpVersion(highlight.getVersion()));
            getContentResolver().update(LannelorContract.Highlights.buildHighlightItemUri(highlight.getId()),
                    LannelorContract.Highlights.toValues(highlight), null, null);
        }
    }

    /**
     * Posts the note to its guid's endpoint. On success only the timestamp and version are written
     * back; the row is matched by its local _id.
     */
    public final void pushNote(Note note) {
        String noteEndpoint = LannelorApiUtil.getNotesEndpoint(note.getGuid());
        JsonObject jsonObject = JsonMappingUtil.toJsonObject(note);
        JsonResponse jsonResponse = LannelorApiUtil.postAsJsonObjectWithJsonResponse(context ,noteEndpoint, jsonObject);

        if(jsonResponse.getSuccess()) {
            note.setUpdated(new Date().getTime());
            note.setVersion(bumpVersion(note.getVersion()));
            // Written through the notes URI: the item URI would announce a note change and push
            // this note again.
            getContentResolver().update(LannelorContract.Notes.buildNoteUri(),
                    LannelorContract.Notes.toValues(note), "_id = ?", new String[]{String.valueOf(note.getId())});
        }
    }

    /**
     * A location is required only when the bookmark names one; a bookmark without a location id is
     * posted without it. On success the timestamp and version are written back.
     */
    public final void pushBookmark(Bookmark bookmark) {

        if(bookmark == null)
            return;

        if(bookmark.getLocationId() != null) {
            Location location = LocationRepo.findOneLocationByGuid(bookmark.getLocationId());

            if(location == null)
                return;

            bookmark.setLocation(location);
        }

        Product product = ProductRepo.findOneByEntityId(Long.parseLong(bookmark.getAssetId()));
        String bookmarkEndpoint = LannelorApiUtil.getBookmarksEndpoint(bookmark.getGuid());
        JsonObject jsonObject = JsonMappingUtil.toJsonObject(bookmark, product);
        JsonResponse jsonResponse = LannelorApiUtil.postAsJsonObjectWithJsonResponse(context, bookmarkEndpoint, jsonObject);

        if(jsonResponse.getSuccess()) {
            bookmark.setUpdated(new Date().getTime());
            bookmark.setVersion(bumpVersion(bookmark.getVersion()));
            getContentResolver().update(LannelorContract.Bookmarks.buildBookmarksItemUri(bookmark.getId()),
                    LannelorContract.Bookmarks.toValues(bookmark), null, null);
        }
    }

    /**
     * Each row flagged deleted is sent with force false. A row whose DELETE fails keeps deleted =
     * 1, so getDeletedHighlights selects it again on the next run.
     */
    public final void pushDeletedHighlights(int userId) {
        List<Highlight> deletedHighlights = getDeletedHighlights(userId);

        for(Highlight deletedHighlight : deletedHighlights) {
            deleteHighlight(deletedHighlight, false);
        }
    }

    /**
     * The DELETE is always sent first, even with force true, and the local row is removed when it
     * succeeds or when force is true. Because of the short-circuit order, force never saves the
     * network call.
     */
    public final void deleteHighlight(Highlight highlight, boolean force) {
        ContentResolver contentResolver = getContentResolver();
        String highlightEndPoint = LannelorApiUtil.getHighlightsEndpoint(highlight.getGuid());

        if (LannelorApiUtil.httpDelete(context, highlightEndPoint) || force) {
            contentResolver.delete(LannelorContract.Highlights.buildHighlightItemUri(highlight.getId()), null, null);
        }
    }

    /**
     * A DELETE that fails leaves the row flagged for the next run. An exception ends the loop, and
     * the bookmarks not yet handled keep deleted = 1.
     */
    public final void pushDeletedBookmarks(int userId) {
        ContentResolver contentResolver = getContentResolver();

        try {
            List<Bookmark> deletedBookmarks = getDeletedBookmarks(userId);

            for(Bookmark deletedBookmark: deletedBookmarks) {
                String bookmarkEndpoint = LannelorApiUtil.getBookmarksEndpoint(deletedBookmark.getGuid());

                if(LannelorApiUtil.httpDelete(context, bookmarkEndpoint)) {
                    contentResolver.delete(LannelorContract.Bookmarks.buildBookmarksItemUri(deletedBookmark.getId()), null, null);
                }
            }
        } catch(Exception e) {

        }
    }

    /**
     * Deletions go first, then rows that are modified or marked for sync. Successful posts are
     * only queued and are written in one batch after the loop. An exception other than the two
     * caught types leaves before applyBatch, so rows already posted keep modified = 1 and are
     * posted again next time.
     */
    public final void pushHighlights(AuthCredentials authCredentials) {
        int userId  = authCredentials.getUserId();
        pushDeletedHighlights(userId);
        List<Highlight> highlights = getSyncableHighlights(userId);
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();

        try {
            for (Highlight highlight : highlights) {
                Location location = LocationRepo.findOneLocationByGuid(highlight.getLocationId());

                // Without its location row the highlight cannot be mapped, so it is flagged
                // deleted and removed locally with force true, whether or not the server accepts
                // the DELETE.
                if (location == null) {
                    highlight.setDeleted(true);
                    deleteHighlight(highlight, true);
                    continue;
                }

                highlight.setLocation(location);

                Note note = NoteRepo.findOneByHighlightGuid(highlight.getGuid());
                Product product;
                // A non-numeric asset id skips only this highlight; its row stays modified and is
                // tried again on the next sync.
                try {
                    product = ProductRepo.findOneByEntityId(Long.parseLong(highlight.getAssetId()));
                } catch (NumberFormatException e) {
                    Timber.w(e, "Invalid highlight asset id.");
                    continue;
                }
                String highlightsEndpoint = LannelorApiUtil.getHighlightsEndpoint(highlight.getGuid());
                JsonObject jsonObject = JsonMappingUtil.toJsonObject(highlight, note, product);
                JsonResponse jsonResponse = LannelorApiUtil.postAsJsonObjectWithJsonResponse(context, highlightsEndpoint, jsonObject);

                if (jsonResponse.getSuccess()) {
                    highlight.setModified(false);
                    highlight.setUpdated(new Date().getTime());
                    highlight.setVersion(bumpVersion(highlight.getVersion()));
                    batch.add(
                            ContentProviderOperation.newUpdate(LannelorContract.Highlights.buildHighlightItemUri(highlight.getId()))
                                    .withValues(LannelorContract.Highlights.toValues(highlight))
                                    .build());
                }
            }
            // Runs even when nothing succeeded, in which case the batch is empty.
            getContentResolver().applyBatch("za.co.lannelor.provider", batch);
        } catch (OperationApplicationException | RemoteException e) {
            Timber.w(e, "Error saving highlights.");
        }
    }

    /**
     * Unlike pushHighlights, a missing location does not skip the bookmark, and every exception is
     * caught, including one thrown while a bookmark is posted.
     */
    public final void pushBookmarks(AuthCredentials authCredentials) {
        int userId  = authCredentials.getUserId();
        pushDeletedBookmarks(userId);
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();

        try {
            List<Bookmark> bookmarks = getSyncableBookmarks(userId);

            for (Bookmark bookmark : bookmarks) {
                String bookmarkLocationId = bookmark.getLocationId();

                // TextUtils.isEmpty is true for both null and "". The lookup result is set even
                // when it is null, and the bookmark is still posted.
                if (!TextUtils.isEmpty(bookmarkLocationId)) {
                    Location location = LocationRepo.findOneLocationByGuid(bookmarkLocationId);
                    bookmark.setLocation(location);
                }

                Product product;
                try {
                    product = ProductRepo.findOneByEntityId(Long.parseLong(bookmark.getAssetId()));
                } catch (NumberFormatException e) {
                    Timber.w(e, "Invalid bookmark asset id.");
                    continue;
                }

                String bookmarksEndpoint = LannelorApiUtil.getBookmarksEndpoint(bookmark.getGuid());
                JsonObject jsonObject = JsonMappingUtil.toJsonObject(bookmark, product);
                JsonResponse jsonResponse = LannelorApiUtil.postAsJsonObjectWithJsonResponse(context, bookmarksEndpoint, jsonObject);

                if (jsonResponse.getSuccess()) {
                    // Clearing modified stops getSyncableBookmarks from selecting this row again,
                    // unless its _updated column holds -2.
                    bookmark.setModified(false);
                    bookmark.setUpdated(new Date().getTime());
                    bookmark.setVersion(bumpVersion(bookmark.getVersion()));
                    batch.add(ContentProviderOperation.newUpdate(LannelorContract.Bookmarks.buildBookmarksItemUri(bookmark.getId()))
                            .withValues(LannelorContract.Bookmarks.toValues(bookmark))
                            .build()
                    );
                }
            }
            getContentResolver().applyBatch("za.co.lannelor.provider", batch);
        } catch(Exception e) {
            Timber.w(e, "Error saving bookmarks.");
        }
    }

    @SneakyThrows
    public final List pullHighlights(AuthCredentials credentials, String assetGuid, int pageSize, int page) {

        if(mustStop)
            return new ArrayList();

        ContentResolver contentResolver = LannelorApplication.one().getContentResolver();
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        int userId = credentials.getUserId();
        // Filled only on page 0; later pages keep it empty, and only page 0 runs the cleanup
        // check.
        List<String> localGuids = new ArrayList<>();

        //Only on the first page should we clean.
        if (page == 0) {
            highlightPullIncomplete = false;
            localGuids = StreamSupport.stream(HighlightRepo.findAllByUserId(userId))
                    .map(highlight -> highlight.getGuid())
                    .collect(Collectors.toList());
        }

        List<String> remoteGuids = new ArrayList<>();
        Uri.Builder builder;

        if(assetGuid == null) {
            builder = Uri.parse(LannelorApiUtil.getHighlightsEndpoint()).buildUpon();
        } else {
            builder = Uri.parse(LannelorApiUtil.getHighlightsAssetEndpoint(assetGuid)).buildUpon();
        }
        // For example, page 2 with size 150 adds page.page=2 and page.size=150 to the endpoint's
        // query string.
        builder.appendQueryParameter("page.page", String.valueOf(page));
        builder.appendQueryParameter("page.size", String.valueOf(pageSize));

        JsonResponse response = LannelorApiUtil.getWithJsonResponseWithSecurity(context, builder.toString());

        if(response.getSuccess()) {
            JsonObject jsonObject = response.getJsonObject();

            // A success with no body counts as incomplete, so no local highlight is deleted on the
            // strength of this pull.
            if(jsonObject == null) {
                highlightPullIncomplete = true;
                return remoteGuids;
            }

            JsonArray items = jsonObject.getAsJsonArray("items");

            for (int i = 0; i < items.size(); i++) {

                // Returning here skips applyBatch, so the operations queued for this page are
                // dropped. The partial list cannot trigger cleanup, because page 0 also checks
                // mustStop.
                if(mustStop)
                    return remoteGuids;

                // The note and the highlight from the same item go into one batch, so both are
                // written together when the page is applied.
                JsonObject highlightJson = items.get(i).getAsJsonObject();

                //Insert Note if modified
                parseNotes(highlightJson, batch);

                //Insert Highlight if modified
                parseHighlight(highlightJson, userId, batch, remoteGuids);

            }
            // Each page is written before the next one is requested, so pages already fetched stay
            // saved if a later page fails.
            contentResolver.applyBatch("za.co.lannelor.provider", batch);

            // A full page suggests more may follow. With 300 highlights and size 150, pages 0 and
            // 1 are full and page 2 is requested. If it returns no items, the recursion stops; 149
            // items on page 0 end it at once.
            if(items.size() == pageSize)
                remoteGuids.addAll(pullHighlights(credentials, assetGuid, pageSize, page + 1));

            // Runs after all later pages have returned, so remoteGuids covers every page. When the
            // local list is empty, no cleanup is done. A pull for one asset returns only that
            // asset's highlights, so only the pull for all assets cleans.
            if(page == 0 && assetGuid == null && localGuids.size() > 0 && !mustStop && !highlightPullIncomplete)
                cleanHighlights(localGuids, remoteGuids);

        } else {
            // On a later page this flag is what keeps page 0 from cleaning once the recursion
            // returns.
            highlightPullIncomplete = true;
            Timber.w("Error pulling highlights - %s", response);
        }

        return remoteGuids;
    }

    @SneakyThrows
    public final void parseNotes(JsonObject item, ArrayList<ContentProviderOperation> batch) {
        JsonObject createdById  = item.get("createdBy").getAsJsonObject();
        JsonArray notes = item.get("notes").getAsJsonArray();

        if(notes.size() > 0) {
            JsonObject noteJson = notes.get(0).getAsJsonObject();
            Note localNote = NoteRepo.findOneByHighlightGuid(StringHelper.getNullAsEmptyString(item.get("id")));

            // When the versions differ, the old note is deleted and a new one inserted in the same
            // batch, delete first. For example, local 3 and remote 4 queue both operations, while
            // equal versions queue nothing.
            if (localNote != null && localNote.getVersion() != StringHelper.getNullAsInt(item.get("version"))) {
                batch.add(ContentProviderOperation.newDelete(LannelorContract.Notes.buildNoteItemUri(String.valueOf(localNote.getId())))
                        .build());
            }

            if (localNote == null || (localNote.getVersion() != StringHelper.getNullAsInt(item.get("version")))) {
                Note note = new Note();
                note.setUpdated(new Date().getTime());
                note.setGuid(StringHelper.getNullAsEmptyString(noteJson.get("id")));
                note.setContent(StringHelper.getNullAsEmptyString(noteJson.get("content")));
                note.setNoteType(StringHelper.getNullAsEmptyString(noteJson.get("type")));
                note.setUserId(StringHelper.getNullAsEmptyString(createdById.get("id")));
                note.setHighlightId(StringHelper.getNullAsEmptyString(item.get("id")));
                note.setVersion(StringHelper.getNullAsInt(item.get("version")));

                // The note takes its created and updated dates from the highlight item, not from
                // the note object; a date that fails to parse aborts the pull.
                String noteCreatedDate = item.get("createdDate").getAsString();
                Date parsedNoteCreatedDate = LocaleUtil.DATETIME_FORMAT_ISO.parse(noteCreatedDate);
                note.setCreatedDate(parsedNoteCreatedDate);
                note.setUpdatedDate(LocaleUtil.DATETIME_FORMAT_ISO.parse(item.get("updatedDate").getAsString()));
                batch.add(ContentProviderOperation.newInsert(LannelorContract.Notes.buildNoteUri())
                        .withValues(LannelorContract.Notes.toValues(note))
                        .build());
            }
        }
    }

    @SneakyThrows
    public final void parseHighlight(JsonObject highlightJson, int userId, ArrayList<ContentProviderOperation> batch, List remoteGuids) {
        // The remote id is used as the local guid, so lookups by guid match rows written by
        // earlier pulls.
        String remoteHighlightId = StringHelper.getNullAsEmptyString(highlightJson.get("id"));
        Highlight localHighlight = HighlightRepo.findOneBy(remoteHighlightId);

        boolean modifyHighlight = true;

        if(localHighlight != null) {
            // A highlight with no local row is always written; one that exists is written only
            // when its version differs from the remote version.
            modifyHighlight = localHighlight.getVersion() != highlightJson.get("version").getAsLong();
        }

        JsonObject createdById  = highlightJson.get("createdBy").getAsJsonObject();
        JsonObject asset = highlightJson.get("asset").getAsJsonObject();

        // Added whether or not the highlight changed, so unchanged highlights stay out of the
        // cleanup. It is added only after createdBy and asset are read, so a missing key throws
        // before this point.
        remoteGuids.add(remoteHighlightId);

        if(modifyHighlight) {
            Highlight highlight = new Highlight();
            highlight.setUpdated(new Date().getTime());
            highlight.setGuid(remoteHighlightId);
            DateFormat sdf = LocaleUtil.DATETIME_FORMAT_ISO;
            highlight.setCreatedDate(sdf.parse(highlightJson.get("createdDate").getAsString()));
            highlight.setUpdatedDate(sdf.parse(highlightJson.get("updatedDate").getAsString()));
            highlight.setColor(StringHelper.getNullAsEmptyString(highlightJson.get("color")));
            highlight.setVersion(highlightJson.get("version").getAsLong());
            highlight.setUserId(StringHelper.getNullAsEmptyString(createdById.get("id")));
            // First and last names are joined with a single space.
            highlight.setUserName(StringHelper.getNullAsEmptyString(createdById.get("firstname")) + " " +
                    StringHelper.getNullAsEmptyString(createdById.get("lastname")));
            highlight.setImageUrl(StringHelper.getNullAsEmptyString(createdById.get("imageUrl")));
            highlight.setAssetId(StringHelper.getNullAsEmptyString(asset.get("id")));
            highlight.setOwnerId(userId);
            highlight.setDeleted(false);
            highlight.setModified(false);

            // The location insert is queued before the highlight insert, so within the batch the
            // location row is written first.
            if(!highlightJson.get("location").isJsonNull()) {
                JsonObject locationJsonObject = highlightJson.get("location").getAsJsonObject();
                highlight.setLocationId(StringHelper.getNullAsEmptyString(locationJsonObject.get("id")));

                Location location = JsonMappingUtil.toLocation(locationJsonObject);
                batch.add(ContentProviderOperation.newInsert(LannelorContract.Locations.buildLocationUri())
                        .withValues(LannelorContract.Locations.toValues(location))
                        .build());
            }

            batch.add(ContentProviderOperation.newInsert(LannelorContract.Highlights.buildHighlightUri())
                    .withValues(LannelorContract.Highlights.toValues(highlight))
                    .build());
        }
    }

    /**
     * Deletes local highlights whose guid is absent from the remote list. It looks up each row by
     * guid to get its local id, then applies all the deletes in one batch.
     */
    public final void cleanHighlights(List local, List remote) {

        List listOfGuidsToDelete = getListOfGuidsToDelete(local, remote);

        try {
            List<ContentProviderOperation> listOfHighlights = (List<ContentProviderOperation>) StreamSupport.stream(listOfGuidsToDelete)
                    .map(guid -> {
                        Highlight localHighlight = HighlightRepo.findOneBy((String)guid);
                        return ContentProviderOperation.newDelete(LannelorContract.Highlights.buildHighlightItemUri(localHighlight.getId()))
                                .build();
                    })
                    .collect(Collectors.toList());

            ArrayList<ContentProviderOperation> operations = new ArrayList<>(listOfHighlights);
            getContentResolver().applyBatch("za.co.lannelor.provider", operations);
        } catch (OperationApplicationException | RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps local entries that are not in remote, in local order. For example, local [a, b, c] and
     * remote [b] give [a, c]. A guid repeated in local appears twice in the result. Each contains
     * call scans the remote list.
     */
    public final List getListOfGuidsToDelete(List local, List remote) {
        List listOfGuidsToDelete = new ArrayList();

        for(int i = 0; i < local.size(); i++) {
            String guid = (String) local.get(i);
            if(!remote.contains(guid)) {
                listOfGuidsToDelete.add(guid);
            }
        }
        return listOfGuidsToDelete;
    }

    /**
     * Unlike the highlight pull, there is no version check or cleanup: every bookmark on the page
     * is queued as an insert. Each item has its own try, so a malformed bookmark is logged and
     * skipped while the others are still saved.
     */
    @SneakyThrows
    public final void pullBookmarks(AuthCredentials authCredentials, String assetGuid, int pageSize, int page) {
        if(UserContentManager.mustStop)
            return;

        int userId  = authCredentials.getUserId();
        Uri.Builder builder;

        if(assetGuid == null) {
            builder = Uri.parse(LannelorApiUtil.getBookmarksEndpoint()).buildUpon();
        } else {
            builder = Uri.parse(LannelorApiUtil.getBookmarksAssetEndpoint(assetGuid)).buildUpon();
        }

        builder.appendQueryParameter("page.page", String.valueOf(page));
        builder.appendQueryParameter("page.size", String.valueOf(pageSize));

        JsonResponse response = LannelorApiUtil.getWithJsonResponseWithSecurity(context, builder.toString());
        if(response.getSuccess()) {
            JsonObject jsonObject = response.getJsonObject();

            // A success with no body ends the pull quietly, and later pages are not requested.
            if(jsonObject == null)
                return;

            ArrayList<ContentProviderOperation> batch = new ArrayList<>();
            JsonArray items = jsonObject.getAsJsonArray("items");

            for(int i = 0; i < items.size(); i++) {

                if(UserContentManager.mustStop)
                    return;

                try {
                    JsonObject bookmarkJsonObject = items.get(i).getAsJsonObject();
                    JsonObject assetJsonObject = bookmarkJsonObject.get("asset").getAsJsonObject();
                    JsonObject createdByJsonObject = bookmarkJsonObject.get("createdBy").getAsJsonObject();

                    Bookmark bookmark = new Bookmark();
                    bookmark.setUpdated(new Date().getTime());

                    DateFormat sdf = LocaleUtil.DATETIME_FORMAT_ISO;
                    bookmark.setCreatedDate(sdf.parse(bookmarkJsonObject.get("createdDate").getAsString()));
                    bookmark.setUpdatedDate(sdf.parse(bookmarkJsonObject.get("updatedDate").getAsString()));
                    bookmark.setGuid(StringHelper.getNullAsEmptyString(bookmarkJsonObject.get("id")));
                    bookmark.setLabel(StringHelper.getNullAsEmptyString(bookmarkJsonObject.get("label")));
                    bookmark.setChapter(StringHelper.getNullAsEmptyString(bookmarkJsonObject.get("chapter")));
                    bookmark.setPage(StringHelper.getNullAsInt(bookmarkJsonObject.get("page")));
                    bookmark.setUserId(StringHelper.getNullAsEmptyString(createdByJsonObject.get("id")));
                    bookmark.setAssetId(StringHelper.getNullAsEmptyString(assetJsonObject.get("id")));
                    bookmark.setOwnerId(userId);
                    bookmark.setModified(false);
                    bookmark.setDeleted(false);

                    // The has check lets a bookmark with no location key through; the highlight
                    // pull has no such check.
                    if(bookmarkJsonObject.has("location") && !bookmarkJsonObject.get("location").isJsonNull()) {
                        JsonObject locationJsonObject = bookmarkJsonObject.get("location").getAsJsonObject();
                        bookmark.setLocationId(StringHelper.getNullAsEmptyString(locationJsonObject.get("id")));

                        Location location = JsonMappingUtil.toLocation(locationJsonObject);
                        batch.add(ContentProviderOperation.newInsert(LannelorContract.Locations.buildLocationUri())
                                .withValues(LannelorContract.Locations.toValues(location))
                                .build());
                    }

                    batch.add(ContentProviderOperation.newInsert(LannelorContract.Bookmarks.buildBookmarksUri())
                            .withValues(LannelorContract.Bookmarks.toValues(bookmark))
                            .build());
                } catch(Exception e) {
                    Timber.w(e,"Error parsing bookmark.");
                }
            }
            // Applied once per page, before the next page is requested.
            LannelorApplication.one().getContentResolver().applyBatch("za.co.lannelor.provider", batch);

            // Same paging rule as pullHighlights: a full page requests the next one.
            if(items.size() == pageSize)
                pullBookmarks(authCredentials, assetGuid, pageSize, page+1);
        }
    }

    /**
     * Both _user_id and user_id must equal the signed-in user. A row qualifies when it is modified
     * or its _updated column holds -2. Rows flagged deleted are left to pushDeletedHighlights.
     */
    public final List<Highlight> getSyncableHighlights(int userId) {
        return HighlightRepo.findBy(
                "_user_id = ? AND user_id = ? AND (modified = 1 OR _updated = -2) AND deleted != 1 ",
                new String[]{String.valueOf(userId), String.valueOf(userId)}
        );
    }

    /**
     * Uses the same two user columns, selecting only the rows flagged deleted.
     */
    public final List<Highlight> getDeletedHighlights(int userId) {
        return HighlightRepo.findBy(
                "_user_id = ? AND user_id = ? AND deleted = 1 ",
                new String[]{String.valueOf(userId), String.valueOf(userId)}
        );
    }

    /**
     * Same selection as for highlights, applied to bookmarks.
     */
    public final List<Bookmark> getSyncableBookmarks(int userId) {
        return BookmarkRepo.findBy(
                "_user_id = ? AND USER_ID = ? AND (modified = 1 OR _updated = -2) AND deleted != 1 ",
                new String[]{String.valueOf(userId), String.valueOf(userId)}
        );
    }

    public final List<Bookmark> getDeletedBookmarks(int userId) {
        return BookmarkRepo.findBy(
                "_user_id = ? AND USER_ID = ? AND deleted = 1 ",
                new String[]{String.valueOf(userId), String.valueOf(userId)}
        );
    }

    /**
     * A missing version starts at 1, and any other value goes up by one: 7 becomes 8.
     */
    public final Long bumpVersion(Long version) {
        return (version == null) ? 1L : version+1;
    }
}

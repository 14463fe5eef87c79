/*
 * Stand-in for the vendor's API server (not served here): highlights, notes and bookmarks of each
 * user. POST by guid creates or updates (the version goes up by one past the higher of the stored
 * and the posted version), DELETE by guid removes, GET lists a user's items, all or per asset,
 * paged by page.page and page.size.
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class AnnotationApi extends Api {

    AnnotationApi(ApiStub stub) {
        super(stub);
    }

    @Override
    void register() {
        String app = ApiStub.path(Routes.CONTENT, "/applications/([^/]+)");
        stub.on("GET", app + "/highlights", call -> listHighlights(call, null));
        stub.on("GET", app + "/assets/([^/]+)/highlights", call -> listHighlights(call, call.group(2)));
        stub.on("GET,POST,DELETE", app + "/highlights/([^/]+)", this::highlight);
        stub.on("GET,POST,DELETE", app + "/notes/([^/]+)", this::note);
        stub.on("GET", app + "/bookmarks", call -> listBookmarks(call, null));
        stub.on("GET", app + "/assets/([^/]+)/bookmarks", call -> listBookmarks(call, call.group(2)));
        stub.on("GET,POST,DELETE", app + "/bookmarks/([^/]+)", this::bookmark);
    }

    // Highlights ----------------------------------------------------------------------------------

    void listHighlights(Call call, String assetId) throws Exception {
        Store.User user = requireCaller(call);
        if (user == null) {
            return;
        }
        List<JsonObject> items = new ArrayList<>();
        for (Store.Highlight highlight : store.highlights.values()) {
            if (highlight.ownerId == user.id && isAsset(assetId, highlight.asset)) {
                items.add(view(highlight));
            }
        }
        call.json(200, page(items, intParam(call, "page.page", 0), intParam(call, "page.size", 150)));
    }

    void highlight(Call call) throws Exception {
        Store.User user = requireCaller(call);
        if (user == null) {
            return;
        }
        String guid = call.group(2);
        Store.Highlight highlight = store.highlights.get(guid);
        if (highlight != null && highlight.ownerId != user.id) {
            call.error(403, "This highlight belongs to another user.");
            return;
        }
        switch (call.method) {
            case "GET":
                if (highlight == null) {
                    call.error(404, "No highlight " + guid + ".");
                } else {
                    call.json(200, view(highlight));
                }
                return;
            case "DELETE":
                if (highlight == null) {
                    call.error(404, "No highlight " + guid + ".");
                    return;
                }
                store.highlights.remove(guid);
                store.notes.values().removeIf(note -> guid.equals(note.highlightGuid));
                call.json(200, deleted(guid));
                return;
            default:
                break;
        }

        JsonObject body = call.jsonObject();
        if (body == null) {
            call.error(400, "The body must be a highlight object.");
            return;
        }
        if (!matchesGuid(body, guid)) {
            call.error(400, "The body's id is not " + guid + ".");
            return;
        }
        String now = Store.iso(System.currentTimeMillis());
        boolean created = highlight == null;
        if (created) {
            highlight = new Store.Highlight();
            highlight.guid = guid;
            highlight.ownerId = user.id;
            highlight.createdDate = text(body, "createdDate", now);
            store.highlights.put(guid, highlight);
        }
        highlight.version = Math.max(highlight.version, number(body, "version")) + 1;
        highlight.updatedDate = text(body, "updatedDate", now);
        highlight.color = text(body, "color", highlight.color);
        highlight.content = text(body, "content", highlight.content);
        highlight.asset = merge(highlight.asset, body.get("asset"));
        if (body.has("location")) {
            highlight.location = object(body.get("location"));
        }

        // The body carries the highlight's notes: those are stored, and linked notes it no longer
        // carries are removed.
        Set<String> carried = new HashSet<>();
        if (body.has("notes") && body.get("notes").isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray("notes")) {
                if (element.isJsonObject() && element.getAsJsonObject().has("id")) {
                    JsonObject noteBody = element.getAsJsonObject();
                    String noteGuid = noteBody.get("id").getAsString();
                    Store.Note note = store.notes.get(noteGuid);
                    if (note != null && note.ownerId != user.id) {
                        continue;
                    }
                    saveNote(user, noteGuid, noteBody, guid, now);
                    carried.add(noteGuid);
                }
            }
        }
        for (Iterator<Store.Note> notes = store.notes.values().iterator(); notes.hasNext(); ) {
            Store.Note note = notes.next();
            if (guid.equals(note.highlightGuid) && !carried.contains(note.guid)) {
                notes.remove();
            }
        }
        call.json(created ? 201 : 200, view(highlight));
    }

    JsonObject view(Store.Highlight highlight) {
        JsonObject item = new JsonObject();
        item.addProperty("id", highlight.guid);
        item.addProperty("version", highlight.version);
        item.addProperty("createdDate", highlight.createdDate);
        item.addProperty("updatedDate", highlight.updatedDate);
        item.add("color", nullable(highlight.color));
        item.add("content", nullable(highlight.content));
        item.add("asset", highlight.asset == null ? new JsonObject() : highlight.asset.deepCopy());
        item.add("location", highlight.location == null ? JsonNull.INSTANCE : highlight.location.deepCopy());
        JsonArray notes = new JsonArray();
        for (Store.Note note : store.notes.values()) {
            if (highlight.guid.equals(note.highlightGuid)) {
                notes.add(view(note));
            }
        }
        item.add("notes", notes);
        item.add("createdBy", createdBy(highlight.ownerId));
        return item;
    }

    // Notes ---------------------------------------------------------------------------------------

    void note(Call call) throws Exception {
        Store.User user = requireCaller(call);
        if (user == null) {
            return;
        }
        String guid = call.group(2);
        Store.Note note = store.notes.get(guid);
        if (note != null && note.ownerId != user.id) {
            call.error(403, "This note belongs to another user.");
            return;
        }
        if (call.method.equals("GET") || call.method.equals("DELETE")) {
            if (note == null) {
                call.error(404, "No note " + guid + ".");
                return;
            }
            if (call.method.equals("DELETE")) {
                store.notes.remove(guid);
                touchHighlight(note.highlightGuid);
                call.json(200, deleted(guid));
            } else {
                call.json(200, view(note));
            }
            return;
        }
        JsonObject body = call.jsonObject();
        if (body == null) {
            call.error(400, "The body must be a note object.");
            return;
        }
        if (!matchesGuid(body, guid)) {
            call.error(400, "The body's id is not " + guid + ".");
            return;
        }
        boolean created = note == null;
        String before = note == null ? null : note.content + "\n" + note.type;
        String now = Store.iso(System.currentTimeMillis());
        note = saveNote(user, guid, body, note == null ? null : note.highlightGuid, now);
        // A changed note changes its highlight, so other devices pull both again.
        if (!(note.content + "\n" + note.type).equals(before)) {
            touchHighlight(note.highlightGuid);
        }
        call.json(created ? 201 : 200, view(note));
    }

    private Store.Note saveNote(Store.User user, String guid, JsonObject body, String highlightGuid, String now) {
        Store.Note note = store.notes.get(guid);
        if (note == null) {
            note = new Store.Note();
            note.guid = guid;
            note.ownerId = user.id;
            note.createdDate = text(body, "createdDate", now);
            store.notes.put(guid, note);
        }
        if (highlightGuid != null) {
            note.highlightGuid = highlightGuid;
        }
        note.version = Math.max(note.version, number(body, "version")) + 1;
        note.updatedDate = text(body, "updatedDate", now);
        note.content = text(body, "content", note.content);
        note.type = text(body, "type", note.type == null ? "TEXT" : note.type);
        return note;
    }

    private void touchHighlight(String highlightGuid) {
        Store.Highlight highlight = highlightGuid == null ? null : store.highlights.get(highlightGuid);
        if (highlight != null) {
            highlight.version++;
            highlight.updatedDate = Store.iso(System.currentTimeMillis());
        }
    }

    JsonObject view(Store.Note note) {
        JsonObject item = new JsonObject();
        item.addProperty("id", note.guid);
        item.addProperty("version", note.version);
        item.addProperty("createdDate", note.createdDate);
        item.addProperty("updatedDate", note.updatedDate);
        item.add("content", nullable(note.content));
        item.addProperty("type", note.type);
        item.add("highlightId", nullable(note.highlightGuid));
        return item;
    }

    // Bookmarks -----------------------------------------------------------------------------------

    void listBookmarks(Call call, String assetId) throws Exception {
        Store.User user = requireCaller(call);
        if (user == null) {
            return;
        }
        List<JsonObject> items = new ArrayList<>();
        for (Store.Bookmark bookmark : store.bookmarks.values()) {
            if (bookmark.ownerId == user.id && isAsset(assetId, bookmark.asset)) {
                items.add(view(bookmark));
            }
        }
        call.json(200, page(items, intParam(call, "page.page", 0), intParam(call, "page.size", 150)));
    }

    void bookmark(Call call) throws Exception {
        Store.User user = requireCaller(call);
        if (user == null) {
            return;
        }
        String guid = call.group(2);
        Store.Bookmark bookmark = store.bookmarks.get(guid);
        if (bookmark != null && bookmark.ownerId != user.id) {
            call.error(403, "This bookmark belongs to another user.");
            return;
        }
        if (call.method.equals("GET") || call.method.equals("DELETE")) {
            if (bookmark == null) {
                call.error(404, "No bookmark " + guid + ".");
                return;
            }
            if (call.method.equals("DELETE")) {
                store.bookmarks.remove(guid);
                call.json(200, deleted(guid));
            } else {
                call.json(200, view(bookmark));
            }
            return;
        }
        JsonObject body = call.jsonObject();
        if (body == null) {
            call.error(400, "The body must be a bookmark object.");
            return;
        }
        if (!matchesGuid(body, guid)) {
            call.error(400, "The body's id is not " + guid + ".");
            return;
        }
        String now = Store.iso(System.currentTimeMillis());
        boolean created = bookmark == null;
        if (created) {
            bookmark = new Store.Bookmark();
            bookmark.guid = guid;
            bookmark.ownerId = user.id;
            bookmark.createdDate = text(body, "createdDate", now);
            store.bookmarks.put(guid, bookmark);
        }
        bookmark.version = Math.max(bookmark.version, number(body, "version")) + 1;
        bookmark.updatedDate = text(body, "updatedDate", now);
        bookmark.label = text(body, "label", bookmark.label);
        if (body.has("page")) {
            bookmark.page = body.get("page");
        }
        bookmark.file = text(body, "file", bookmark.file);
        bookmark.chapter = text(body, "chapter", bookmark.chapter);
        bookmark.asset = merge(bookmark.asset, body.get("asset"));
        if (body.has("location")) {
            bookmark.location = object(body.get("location"));
        }
        call.json(created ? 201 : 200, view(bookmark));
    }

    JsonObject view(Store.Bookmark bookmark) {
        JsonObject item = new JsonObject();
        item.addProperty("id", bookmark.guid);
        item.addProperty("version", bookmark.version);
        item.addProperty("createdDate", bookmark.createdDate);
        item.addProperty("updatedDate", bookmark.updatedDate);
        item.add("label", nullable(bookmark.label));
        item.add("page", bookmark.page == null ? JsonNull.INSTANCE : bookmark.page);
        item.add("file", nullable(bookmark.file));
        item.add("chapter", nullable(bookmark.chapter));
        item.add("location", bookmark.location == null ? JsonNull.INSTANCE : bookmark.location.deepCopy());
        item.add("asset", bookmark.asset == null ? new JsonObject() : bookmark.asset.deepCopy());
        item.add("createdBy", createdBy(bookmark.ownerId));
        return item;
    }

    // Helpers -------------------------------------------------------------------------------------

    JsonObject createdBy(int userId) {
        Store.User user = store.users.get(userId);
        JsonObject createdBy = new JsonObject();
        createdBy.addProperty("id", userId);
        if (user != null) {
            createdBy.add("firstname", nullable(user.givenName));
            createdBy.add("lastname", nullable(user.familyName));
            createdBy.addProperty("name", user.username);
            createdBy.addProperty("imageUrl", avatarUrl(user));
        }
        return createdBy;
    }

    static JsonObject deleted(String guid) {
        JsonObject answer = new JsonObject();
        answer.addProperty("id", guid);
        answer.addProperty("deleted", true);
        return answer;
    }

    static boolean matchesGuid(JsonObject body, String guid) {
        return !body.has("id") || body.get("id").isJsonNull() || guid.equals(body.get("id").getAsString());
    }

    static String assetId(JsonObject asset) {
        return asset == null || !asset.has("id") || asset.get("id").isJsonNull() ? null : asset.get("id").getAsString();
    }

    /**
     * Whether the asset named in a path is this asset: the app names it by its name (the product's
     * identifier, as it pulls a book's annotations) or by its id; no name matches every asset.
     */
    static boolean isAsset(String named, JsonObject asset) {
        return named == null || named.equals(assetId(asset)) || asset != null && asset.has("name")
                && !asset.get("name").isJsonNull() && named.equals(asset.get("name").getAsString());
    }

    /** A posted asset object replaces the stored one unless it is empty. */
    static JsonObject merge(JsonObject stored, JsonElement posted) {
        JsonObject object = object(posted);
        return object == null ? stored : object;
    }

    /** An object with members, else null (an empty object counts as none). */
    static JsonObject object(JsonElement element) {
        if (element == null || !element.isJsonObject() || element.getAsJsonObject().size() == 0) {
            return null;
        }
        return element.getAsJsonObject().deepCopy();
    }

    static String text(JsonObject body, String key, String fallback) {
        JsonElement element = body.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsString();
    }

    static long number(JsonObject body, String key) {
        JsonElement element = body.get(key);
        try {
            return element == null || element.isJsonNull() ? 0 : element.getAsLong();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}

/*
 * Stand-in for the vendor's API server (not served here): the catalogue side. The signed-in user's
 * library (entitlements, paged), resources, collections, voucher redemption, archive and unarchive,
 * tracking events, and the downloads of product files, covers and avatars.
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ContentApi extends Api {

    ContentApi(ApiStub stub) {
        super(stub);
    }

    @Override
    void register() {
        stub.on("GET", ApiStub.path(Routes.ENTITLEMENTS, ""), this::library);
        stub.on("GET", ApiStub.path(Routes.CONTENT, "/library"), this::library);
        stub.on("GET", ApiStub.path(Routes.RESOURCES, ""), this::resources);
        stub.on("GET", ApiStub.path(Routes.ASSETS, "/([^/]+)/collections"), this::collections);
        stub.on("GET,POST", ApiStub.path(Routes.CONTENT, "/voucher/([^/]+)/redeem/([^/]+)"), this::redeem);
        stub.on("POST", ApiStub.path(Routes.CONTENT, "/library/(archive|unarchive)"), this::archive);
        stub.on("POST", ApiStub.path(Routes.CONTENT, "/track/event"), this::track);
        stub.on("GET", "/stub/state", call -> call.json(200, store.snapshot()));
        stub.on("GET", "/stub/ping", call -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("service", "apistub");
            answer.addProperty("port", stub.port);
            call.json(200, answer);
        });

        stub.onUnlocked("GET,HEAD", ApiStub.path(Routes.FILES, "/covers/(\\d+)\\.png"), this::cover);
        stub.onUnlocked("GET,HEAD", ApiStub.path(Routes.FILES, "/avatars/(\\d+)\\.png"), this::avatar);
        stub.onUnlocked("GET,HEAD", ApiStub.path(Routes.FILES, "/(\\d+)/([^/]+)"), this::download);
    }

    // Library -------------------------------------------------------------------------------------

    /** The signed-in user's entitled products, paged by start and limit. */
    void library(Call call) throws Exception {
        Store.User user = requireCaller(call);
        if (user == null) {
            return;
        }
        List<JsonObject> items = new ArrayList<>();
        for (Store.Entitlement entitlement : user.entitlements.values()) {
            Store.Product product = store.products.get(entitlement.productId);
            if (product != null && !product.resource) {
                items.add(productJson(user, product));
            }
        }
        call.json(200, pageByStart(items, intParam(call, "start", 0), intParam(call, "limit", 20)));
    }

    /** The resources every user of the app has, with the caller's archive flags, paged by start and limit. */
    void resources(Call call) throws Exception {
        Store.User user = requireCaller(call);
        if (user == null) {
            return;
        }
        List<JsonObject> items = new ArrayList<>();
        for (Store.Product product : store.products.values()) {
            if (product.resource) {
                items.add(resourceJson(user, product));
            }
        }
        call.json(200, pageByStart(items, intParam(call, "start", 0), intParam(call, "limit", 20)));
    }

    /** One library item in the form the app maps (JsonMappingUtil.toProduct). */
    JsonObject productJson(Store.User user, Store.Product product) throws Exception {
        JsonObject seed = product.seed;
        String assetType = Store.string(seed, "assetType");
        JsonObject item = new JsonObject();
        item.addProperty("legacyId", String.valueOf(product.id));
        item.addProperty("type", assetType);
        item.add("contentId", nullable(Store.string(seed, "contentId")));
        item.addProperty("identifier", Store.string(seed, "identifier"));
        item.addProperty("title", Store.string(seed, "title"));
        item.addProperty("assetImageUrl", coverUrl(product));
        item.addProperty("assetFileSize", String.valueOf(product.file.length()));
        item.addProperty("assetFileUrl", fileUrl(product));
        item.addProperty("archived", user.archived.contains(product.id));

        JsonArray drm = new JsonArray();
        JsonObject rights = seed.getAsJsonObject("drm");
        if (rights != null) {
            for (Map.Entry<String, JsonElement> right : rights.entrySet()) {
                JsonObject property = new JsonObject();
                property.addProperty("name", right.getKey());
                property.add("value", right.getValue());
                drm.add(property);
            }
        }
        item.add("drm", drm);

        item.addProperty("category", Store.string(seed, "category"));
        item.addProperty("publisher", Store.string(seed, "publisher"));
        item.add("copyright", nullable(Store.string(seed, "copyright")));
        item.addProperty("description", Store.string(seed, "description"));
        item.addProperty("authors", Store.string(seed, "authors"));
        item.addProperty("languages", Store.string(seed, "languages"));
        item.add("edition", nullable(Store.string(seed, "edition")));
        item.addProperty("updatedDate", Store.string(seed, "updatedDate"));

        Date returnDate = store.returnDate(user, product);
        if (returnDate != null) {
            item.addProperty("returned", returnDate.getTime() < System.currentTimeMillis());
            item.addProperty("returnDate", Store.iso(returnDate.getTime()));
        }
        if ("early_access".equalsIgnoreCase(assetType)) {
            item.addProperty("expiryDate", Store.string(seed, "expiryDate"));
        }
        Store.Entitlement entitlement = user.entitlements.get(product.id);
        if (entitlement != null) {
            item.addProperty("entitledDate", Store.iso(entitlement.grantedAt));
        }
        item.addProperty("etag", etag(item));
        return item;
    }

    /** One resource in the form the app maps (JsonMappingUtil.toResource). */
    JsonObject resourceJson(Store.User user, Store.Product product) throws Exception {
        JsonObject seed = product.seed;
        String resourceType = Store.string(seed, "resourceType");
        JsonObject item = new JsonObject();
        item.addProperty("legacyId", String.valueOf(product.id));
        item.addProperty("type", "resource");
        item.addProperty("resourceType", resourceType);
        item.addProperty("identifier", Store.string(seed, "identifier"));
        item.addProperty("title", Store.string(seed, "title"));
        item.addProperty("resourceImageUrl", coverUrl(product));
        item.addProperty("imageUrl", coverUrl(product));
        item.addProperty("assetFileSize", String.valueOf(product.file.length()));
        if ("link".equalsIgnoreCase(resourceType)) {
            item.addProperty("resourceLink", fileUrl(product));
        } else {
            item.addProperty("resourceFileUrl", fileUrl(product));
        }
        item.addProperty("archived", user.archived.contains(product.id));
        item.addProperty("updatedDate", Store.string(seed, "updatedDate"));
        item.addProperty("description", Store.string(seed, "description"));
        item.addProperty("etag", etag(item));
        return item;
    }

    /** A digest of everything else in the item, so it changes whenever the item does. */
    static String etag(JsonObject item) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(item.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The collections of the catalogue (name and display name), paged by start and limit. */
    void collections(Call call) throws Exception {
        List<JsonObject> entities = new ArrayList<>();
        for (Store.Collection collection : store.collections) {
            int count = 0;
            for (Store.Product product : store.products.values()) {
                if (collection.name.equalsIgnoreCase(Store.string(product.seed, "category"))) {
                    count++;
                }
            }
            JsonObject entity = new JsonObject();
            entity.addProperty("name", collection.name);
            entity.addProperty("displayname", collection.displayName);
            entity.addProperty("appId", call.group(1));
            entity.addProperty("assetCount", count);
            entities.add(entity);
        }
        JsonObject page = pageByStart(entities, intParam(call, "start", 0), intParam(call, "limit", 20));
        page.add("entities", page.remove("items"));
        call.json(200, page);
    }

    // Vouchers ------------------------------------------------------------------------------------

    /**
     * Adds the voucher's items to the caller's entitlements. An unknown or used-up code answers
     * {"valid": false, "error_message": ...}.
     */
    void redeem(Call call) throws Exception {
        Store.User user = requireCaller(call);
        if (user == null) {
            return;
        }
        String code = call.group(2).trim();
        Store.Voucher voucher = store.vouchers.get(code.toUpperCase(Locale.ROOT));
        JsonObject answer = new JsonObject();
        if (voucher == null) {
            answer.addProperty("valid", false);
            answer.addProperty("error_message", "The voucher code " + code + " is not valid.");
            call.json(200, answer);
            return;
        }
        if (voucher.redemptions.size() >= voucher.maxUses) {
            answer.addProperty("valid", false);
            answer.addProperty("error_message", "The voucher code " + code + " has already been redeemed.");
            call.json(200, answer);
            return;
        }
        long now = System.currentTimeMillis();
        List<Long> added = new ArrayList<>();
        for (Long productId : voucher.items) {
            if (store.grant(user, productId, "voucher:" + voucher.code, now)) {
                added.add(productId);
            }
        }
        Store.Redemption redemption = new Store.Redemption();
        redemption.userId = user.id;
        redemption.at = now;
        voucher.redemptions.add(redemption);

        answer.addProperty("valid", true);
        answer.addProperty("code", voucher.code);
        answer.add("items", Store.longs(voucher.items));
        answer.add("added", Store.longs(added));
        answer.addProperty("message", added.size() + " item(s) were added to your library.");
        call.json(200, answer);
    }

    // Archive -------------------------------------------------------------------------------------

    /** Archives or unarchives one of the caller's products: body {"asset_id": "..."}. */
    void archive(Call call) throws Exception {
        Store.User user = requireCaller(call);
        if (user == null) {
            return;
        }
        boolean archive = call.group(1).equals("archive");
        JsonObject body = call.jsonObject();
        if (body == null || !body.has("asset_id") || body.get("asset_id").isJsonNull()) {
            call.error(400, "asset_id is missing.");
            return;
        }
        long assetId;
        try {
            assetId = Long.parseLong(body.get("asset_id").getAsString().trim());
        } catch (NumberFormatException e) {
            call.error(400, "asset_id is not a number.");
            return;
        }
        Store.Product product = store.products.get(assetId);
        if (product == null || !store.mayUse(user, product)) {
            call.error(404, "Asset " + assetId + " is not in your library.");
            return;
        }
        if (archive) {
            user.archived.add(assetId);
        } else {
            user.archived.remove(assetId);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("asset_id", String.valueOf(assetId));
        answer.addProperty("archived", user.archived.contains(assetId));
        call.json(200, answer);
    }

    // Tracking ------------------------------------------------------------------------------------

    /** Stores a batch of events: a JSON array of {name, date, data, meta}. */
    void track(Call call) throws Exception {
        Store.User user = requireCaller(call);
        if (user == null) {
            return;
        }
        JsonElement body = call.json();
        if (body == null || !body.isJsonArray()) {
            call.error(400, "The body must be a JSON array of events.");
            return;
        }
        long now = System.currentTimeMillis();
        int accepted = 0;
        int rejected = 0;
        for (JsonElement element : body.getAsJsonArray()) {
            if (!element.isJsonObject() || !element.getAsJsonObject().has("name")) {
                rejected++;
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            Store.Event event = new Store.Event();
            event.userId = user.id;
            event.deviceId = call.query.get("deviceId");
            event.appId = call.query.get("appId");
            event.name = object.get("name").getAsString();
            event.date = object.has("date") && !object.get("date").isJsonNull() ? object.get("date").getAsString() : Store.iso(now);
            event.data = object.get("data");
            event.meta = object.get("meta");
            event.receivedAt = now;
            store.events.add(event);
            accepted++;
        }
        int total = 0;
        for (Store.Event event : store.events) {
            if (event.userId == user.id) {
                total++;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("accepted", accepted);
        answer.addProperty("rejected", rejected);
        answer.addProperty("total", total);
        call.json(200, answer);
    }

    // Downloads -----------------------------------------------------------------------------------

    void download(Call call) throws Exception {
        Store.Product product;
        synchronized (store) {
            product = store.products.get(Long.parseLong(call.group(1)));
        }
        if (product == null || product.file == null || !product.file.getName().equals(call.group(2))) {
            call.error(404, "No such file.");
            return;
        }
        call.file(contentType(product.file.getName()), product.file);
    }

    void cover(Call call) throws Exception {
        File file;
        synchronized (store) {
            long id = Long.parseLong(call.group(1));
            file = store.products.containsKey(id) ? media.cover(id) : null;
        }
        if (file == null) {
            call.error(404, "No such cover.");
            return;
        }
        call.file("image/png", file);
    }

    void avatar(Call call) throws Exception {
        File file;
        synchronized (store) {
            int id = Integer.parseInt(call.group(1));
            file = store.users.containsKey(id) ? media.avatar(id) : null;
        }
        if (file == null) {
            call.error(404, "No such avatar.");
            return;
        }
        call.file("image/png", file);
    }

    static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "pdf":
                return "application/pdf";
            case "epub":
                return "application/epub+zip";
            case "zip":
            case "snap":
            case "audio":
                return "application/zip";
            case "txt":
                return "text/plain; charset=utf-8";
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/wav";
            case "html":
            case "htm":
                return "text/html; charset=utf-8";
            case "png":
                return "image/png";
            default:
                return "application/octet-stream";
        }
    }
}

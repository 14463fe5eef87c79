/*
 * Stand-in for the vendor's API server (not served here): devices and what stands beside the API.
 * Device registration (a device token per device id), the licence server, which always refuses
 * (no key is ever made), SnappBox discovery, and the box side of the one discovered SnappBox (a
 * plain stand-in for a device that caches the catalogue's files: /health, /asset/{id}/queue
 * answering 202 while it fetches and 200 when ready, and /asset/{id}).
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

final class DeviceApi extends Api {

    /** How long the box takes to "fetch" an asset after it is queued. */
    static final long BOX_FETCH_MS = 1500L;

    DeviceApi(ApiStub stub) {
        super(stub);
    }

    @Override
    void register() {
        stub.on("POST", ApiStub.path(Routes.CONTENT, "/device/register"), this::registerDevice);
        stub.on("POST", ApiStub.path(Routes.DRM, "/get-licence-key"), this::licenceKey);
        stub.on("GET", ApiStub.path(Routes.SNAPPBOX_DISCOVER, ""), this::discover);
        stub.on("GET,HEAD", ApiStub.path(Routes.BOX, "/health"), this::health);
        stub.on("GET,HEAD", ApiStub.path(Routes.BOX, "/asset/(\\d+)/queue"), this::queue);
        stub.onUnlocked("GET,HEAD", ApiStub.path(Routes.BOX, "/asset/(\\d+)"), this::asset);
    }

    // Devices -------------------------------------------------------------------------------------

    /** Registers (or re-registers) a device; the answer's authToken is the device's token. */
    void registerDevice(Call call) throws Exception {
        Map<String, String> fields = call.params();
        String deviceId = fields.get("deviceId");
        if (AuthApi.isBlank(deviceId)) {
            call.error(400, "deviceId is missing.");
            return;
        }
        long now = System.currentTimeMillis();
        Store.Device device = store.devices.get(deviceId);
        if (device == null) {
            device = new Store.Device();
            device.deviceId = deviceId;
            device.token = store.newToken();
            device.registeredAt = now;
            store.devices.put(deviceId, device);
        }
        device.updatedAt = now;
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (!field.getKey().equals("authToken")) {
                device.details.put(field.getKey(), field.getValue());
            }
        }
        Store.User user = store.userForSessionToken(fields.get("authToken"));
        if (user == null) {
            user = caller(call);
        }
        if (user != null) {
            device.userId = user.id;
        }

        JsonObject answer = new JsonObject();
        answer.addProperty("authToken", device.token);
        answer.addProperty("deviceId", device.deviceId);
        answer.addProperty("registeredDate", Store.iso(device.registeredAt));
        if (device.userId != null) {
            answer.addProperty("userId", device.userId);
        }
        call.json(200, answer);
    }

    // Licence server ------------------------------------------------------------------------------

    /**
     * Always refuses, with the reason that applies: INVALID_AUTH_TOKEN, ASSET_NOT_FOUND,
     * FORBIDDEN (another user's request), NOT_ENTITLED, LICENSE_PERIOD_EXPIRED (a returned loan),
     * and otherwise FORBIDDEN, because this server issues no keys.
     */
    void licenceKey(Call call) throws Exception {
        JsonObject body = call.jsonObject();
        if (body == null) {
            body = new JsonObject();
        }
        String token = AnnotationApi.text(body, "authToken", null);
        Store.User user = store.userForSessionToken(token != null ? token : sessionToken(call));
        String entityId = AnnotationApi.text(body, "entityId", null);
        Store.Product product = null;
        try {
            product = entityId == null ? null : store.products.get(Long.parseLong(entityId.trim()));
        } catch (NumberFormatException ignored) {
            // Not a number: no such asset.
        }

        String type;
        String status;
        String message;
        int code = 200;
        if (user == null) {
            type = "INVALID_AUTH_TOKEN";
            status = "401";
            message = "Your session has ended. Please sign in again.";
        } else if (product == null) {
            type = "ASSET_NOT_FOUND";
            status = "404";
            message = "There is no asset " + entityId + ".";
            code = 404;
        } else if (body.has("userId") && !body.get("userId").isJsonNull() && body.get("userId").getAsInt() != user.id) {
            type = "FORBIDDEN";
            status = "403";
            message = "A licence can only be requested for your own account.";
        } else if (!store.mayUse(user, product)) {
            type = "NOT_ENTITLED";
            status = "403";
            message = "You are not entitled to this item.";
        } else if (store.returnDate(user, product) != null && store.returnDate(user, product).getTime() < System.currentTimeMillis()) {
            type = "LICENSE_PERIOD_EXPIRED";
            status = "410";
            message = "The loan period of this item has ended.";
        } else {
            type = "FORBIDDEN";
            status = "403";
            message = "This licence server issues no licence keys.";
        }

        Store.LicenceRequest request = new Store.LicenceRequest();
        request.userId = user == null ? null : user.id;
        request.entityId = entityId;
        request.deviceId = AnnotationApi.text(body, "deviceId", null);
        request.outcome = type;
        request.at = System.currentTimeMillis();
        store.licenceRequests.add(request);

        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("type", type);
        answer.addProperty("message", message);
        call.json(code, answer);
    }

    // SnappBox ------------------------------------------------------------------------------------

    /** The box address is host:port/box, so the app's http://%s/health reaches this server's box side. */
    String boxAddress() {
        return "127.0.0.1:" + stub.port + Routes.BOX;
    }

    void discover(Call call) throws Exception {
        JsonArray boxes = new JsonArray();
        for (String identifier : store.snappboxIdentifiers) {
            JsonObject box = new JsonObject();
            box.addProperty("identifier", identifier);
            JsonArray addresses = new JsonArray();
            addresses.add(boxAddress());
            box.add("addresses", addresses);
            boxes.add(box);
        }
        JsonObject answer = new JsonObject();
        answer.add("snappboxes", boxes);
        call.json(200, answer);
    }

    void health(Call call) throws Exception {
        long now = System.currentTimeMillis();
        int ready = 0;
        int fetching = 0;
        for (Store.BoxAsset asset : store.boxAssets.values()) {
            if (asset.readyAt <= now) {
                ready++;
            } else {
                fetching++;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "UP");
        answer.addProperty("identifier", store.snappboxIdentifiers.isEmpty() ? null : store.snappboxIdentifiers.get(0));
        answer.addProperty("cached", ready);
        answer.addProperty("fetching", fetching);
        call.json(200, answer);
    }

    /** First call queues the asset: 202 while the box fetches it, 200 once it is cached. */
    void queue(Call call) throws Exception {
        long id = Long.parseLong(call.group(1));
        if (!store.products.containsKey(id)) {
            call.error(404, "The box knows no asset " + id + ".");
            return;
        }
        long now = System.currentTimeMillis();
        Store.BoxAsset asset = store.boxAssets.get(id);
        if (asset == null) {
            asset = new Store.BoxAsset();
            asset.productId = id;
            asset.queuedAt = now;
            asset.readyAt = now + BOX_FETCH_MS;
            store.boxAssets.put(id, asset);
        }
        if (call.isHead()) {
            // The app polls with HEAD and reads the status alone; its HTTP client waits for as many
            // body bytes as a Content-Length announces, so the box announces none.
            call.exchange.getResponseHeaders().set("Content-Length", "0");
            call.empty(asset.readyAt > now ? 202 : 200);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("asset", String.valueOf(id));
        if (asset.readyAt > now) {
            answer.addProperty("status", "FETCHING");
            answer.addProperty("progress", (int) (100 * (now - asset.queuedAt) / BOX_FETCH_MS));
            call.json(202, answer);
        } else {
            answer.addProperty("status", "READY");
            call.json(200, answer);
        }
    }

    void asset(Call call) throws Exception {
        long id = Long.parseLong(call.group(1));
        Store.Product product;
        boolean ready;
        synchronized (store) {
            product = store.products.get(id);
            Store.BoxAsset asset = store.boxAssets.get(id);
            ready = asset != null && asset.readyAt <= System.currentTimeMillis();
        }
        if (product == null) {
            call.error(404, "The box knows no asset " + id + ".");
        } else if (!ready) {
            call.error(409, "Asset " + id + " is not cached yet; queue it first.");
        } else {
            call.file(ContentApi.contentType(product.file.getName()), product.file);
        }
    }
}

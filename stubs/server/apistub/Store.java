/*
 * Stand-in for the vendor's API server (not served here): the server's state, kept in memory and
 * seeded from seed.json. Users, sessions and OAuth grants, entitlements and archive flags, devices,
 * vouchers, annotations with versions, tracking events, licence requests, sent mails and the
 * SnappBox cache. Every answer of the stand-in is computed from this state.
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class Store {

    // Entities ------------------------------------------------------------------------------------

    static final class User {
        int id;
        String username;
        String email;
        String givenName;
        String familyName;
        String googleId;
        byte[] salt;
        byte[] passwordHash;
        /** A temporary password sent by ForgotPassword; it works beside the own one until it expires. */
        byte[] tempSalt;
        byte[] tempHash;
        long tempExpiresAt;
        long createdAt;
        /** Product id to entitlement, in the order they were granted. */
        final Map<Long, Entitlement> entitlements = new LinkedHashMap<>();
        /** Product ids this user archived. */
        final Set<Long> archived = new LinkedHashSet<>();
    }

    static final class Entitlement {
        long productId;
        long grantedAt;
        String source;
    }

    static final class Product {
        long id;
        boolean resource;
        String kind;
        String fileName;
        JsonObject seed;
        File file;
    }

    static final class Collection {
        String name;
        String displayName;
    }

    static final class Session {
        String token;
        int userId;
        String provider;
        String deviceId;
        long createdAt;
    }

    static final class AuthCode {
        String code;
        int userId;
        String clientId;
        String redirectUri;
        String scope;
        String challenge;
        String challengeMethod;
        long expiresAt;
    }

    static final class AccessToken {
        String token;
        int userId;
        String clientId;
        String scope;
        long expiresAt;
    }

    static final class OAuthClient {
        String clientId;
        List<String> redirectUris = new ArrayList<>();
    }

    static final class Device {
        String deviceId;
        String token;
        Integer userId;
        long registeredAt;
        long updatedAt;
        final Map<String, String> details = new LinkedHashMap<>();
    }

    static final class Voucher {
        String code;
        List<Long> items = new ArrayList<>();
        int maxUses;
        final List<Redemption> redemptions = new ArrayList<>();
    }

    static final class Redemption {
        int userId;
        long at;
    }

    static final class Highlight {
        String guid;
        int ownerId;
        long version;
        String createdDate;
        String updatedDate;
        String color;
        String content;
        JsonObject asset;
        JsonObject location;
    }

    static final class Note {
        String guid;
        int ownerId;
        String highlightGuid;
        long version;
        String createdDate;
        String updatedDate;
        String content;
        String type;
    }

    static final class Bookmark {
        String guid;
        int ownerId;
        long version;
        String createdDate;
        String updatedDate;
        String label;
        JsonElement page;
        String file;
        String chapter;
        JsonObject asset;
        JsonObject location;
    }

    static final class Event {
        int userId;
        String deviceId;
        String appId;
        String name;
        String date;
        JsonElement data;
        JsonElement meta;
        long receivedAt;
    }

    static final class LicenceRequest {
        Integer userId;
        String entityId;
        String deviceId;
        String outcome;
        long at;
    }

    static final class Mail {
        String to;
        String subject;
        String body;
        long at;
    }

    static final class BoxAsset {
        long productId;
        long queuedAt;
        long readyAt;
    }

    // State ---------------------------------------------------------------------------------------

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Long, Product> products = new LinkedHashMap<>();
    final List<Collection> collections = new ArrayList<>();
    final List<OAuthClient> clients = new ArrayList<>();
    final List<String> snappboxIdentifiers = new ArrayList<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, AuthCode> authCodes = new LinkedHashMap<>();
    final Map<String, AccessToken> accessTokens = new LinkedHashMap<>();
    final Map<String, AccessToken> refreshTokens = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Voucher> vouchers = new LinkedHashMap<>();
    final Map<String, Highlight> highlights = new LinkedHashMap<>();
    final Map<String, Note> notes = new LinkedHashMap<>();
    final Map<String, Bookmark> bookmarks = new LinkedHashMap<>();
    final List<Event> events = new ArrayList<>();
    final List<LicenceRequest> licenceRequests = new ArrayList<>();
    final List<Mail> outbox = new ArrayList<>();
    final Map<Long, BoxAsset> boxAssets = new LinkedHashMap<>();

    final SecureRandom random = new SecureRandom();
    final File mediaDir;

    Store(File mediaDir) {
        this.mediaDir = mediaDir;
    }

    // Seed ----------------------------------------------------------------------------------------

    /**
     * Reads seed.json from the class path (next to this class), else from the system property
     * apistub.seed, else from stubs/server/apistub/seed.json under the working directory or above
     * the folder this class was loaded from.
     */
    static JsonObject readSeed() throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            if (in != null) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        List<Path> candidates = new ArrayList<>();
        String property = System.getProperty("apistub.seed");
        if (property != null) {
            candidates.add(Paths.get(property));
        }
        candidates.add(Paths.get("stubs", "server", "apistub", "seed.json"));
        try {
            Path codeSource = Paths.get(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (Path dir = codeSource; dir != null; dir = dir.getParent()) {
                candidates.add(dir.resolve(Paths.get("stubs", "server", "apistub", "seed.json")));
            }
        } catch (Exception ignored) {
            // No code source: only the other candidates are tried.
        }
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                return JsonParser.parseString(new String(Files.readAllBytes(candidate), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        throw new IOException("seed.json not found (looked on the class path and in " + candidates + ")");
    }

    void load(JsonObject seed) {
        long now = System.currentTimeMillis();

        for (JsonElement element : seed.getAsJsonArray("oauthClients")) {
            JsonObject object = element.getAsJsonObject();
            OAuthClient client = new OAuthClient();
            client.clientId = object.get("clientId").getAsString();
            for (JsonElement uri : object.getAsJsonArray("redirectUris")) {
                client.redirectUris.add(uri.getAsString());
            }
            clients.add(client);
        }

        for (JsonElement element : seed.getAsJsonArray("snappboxes")) {
            snappboxIdentifiers.add(element.getAsJsonObject().get("identifier").getAsString());
        }

        for (JsonElement element : seed.getAsJsonArray("collections")) {
            JsonObject object = element.getAsJsonObject();
            Collection collection = new Collection();
            collection.name = object.get("name").getAsString();
            collection.displayName = object.get("displayname").getAsString();
            collections.add(collection);
        }

        for (JsonElement element : seed.getAsJsonArray("products")) {
            addProduct(element.getAsJsonObject(), false);
        }
        for (JsonElement element : seed.getAsJsonArray("resources")) {
            addProduct(element.getAsJsonObject(), true);
        }

        for (JsonElement element : seed.getAsJsonArray("users")) {
            JsonObject object = element.getAsJsonObject();
            User user = createUser(object.get("id").getAsInt(), string(object, "username"), string(object, "email"),
                    string(object, "givenName"), string(object, "familyName"), string(object, "password"));
            user.googleId = string(object, "googleId");
            user.createdAt = now;
            for (JsonElement id : object.getAsJsonArray("entitlements")) {
                grant(user, id.getAsLong(), "seed", now);
            }
        }

        for (JsonElement element : seed.getAsJsonArray("vouchers")) {
            JsonObject object = element.getAsJsonObject();
            Voucher voucher = new Voucher();
            voucher.code = object.get("code").getAsString();
            voucher.maxUses = object.get("maxUses").getAsInt();
            for (JsonElement id : object.getAsJsonArray("items")) {
                voucher.items.add(id.getAsLong());
            }
            vouchers.put(voucher.code.toUpperCase(Locale.ROOT), voucher);
        }
    }

    private void addProduct(JsonObject object, boolean resource) {
        Product product = new Product();
        product.id = object.get("id").getAsLong();
        product.resource = resource;
        product.kind = object.get("kind").getAsString();
        product.fileName = object.get("file").getAsString();
        product.seed = object;
        products.put(product.id, product);
    }

    static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    // Users and credentials -----------------------------------------------------------------------

    User createUser(int id, String username, String email, String givenName, String familyName, String password) {
        User user = new User();
        user.id = id;
        user.username = username;
        user.email = email;
        user.givenName = givenName;
        user.familyName = familyName;
        user.salt = new byte[16];
        random.nextBytes(user.salt);
        user.passwordHash = hash(password, user.salt);
        user.createdAt = System.currentTimeMillis();
        users.put(id, user);
        return user;
    }

    int nextUserId() {
        int max = 100;
        for (int id : users.keySet()) {
            max = Math.max(max, id);
        }
        return max + 1;
    }

    /** Finds a user by user name or email, ignoring case. */
    User findUser(String login) {
        if (login == null) {
            return null;
        }
        String wanted = login.trim();
        for (User user : users.values()) {
            if (wanted.equalsIgnoreCase(user.username) || wanted.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    User findUserByGoogleId(String googleId) {
        for (User user : users.values()) {
            if (googleId != null && googleId.equals(user.googleId)) {
                return user;
            }
        }
        return null;
    }

    boolean checkPassword(User user, String password) {
        if (user == null || password == null) {
            return false;
        }
        if (java.security.MessageDigest.isEqual(user.passwordHash, hash(password, user.salt))) {
            return true;
        }
        return user.tempHash != null && user.tempExpiresAt > System.currentTimeMillis()
                && java.security.MessageDigest.isEqual(user.tempHash, hash(password, user.tempSalt));
    }

    static byte[] hash(String password, byte[] salt) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    Session openSession(User user, String provider, String deviceId) {
        Session session = new Session();
        session.token = newToken();
        session.userId = user.id;
        session.provider = provider;
        session.deviceId = deviceId;
        session.createdAt = System.currentTimeMillis();
        sessions.put(session.token, session);
        return session;
    }

    User userForSessionToken(String token) {
        Session session = token == null ? null : sessions.get(token);
        return session == null ? null : users.get(session.userId);
    }

    User userForAccessToken(String token) {
        AccessToken accessToken = token == null ? null : accessTokens.get(token);
        if (accessToken == null || accessToken.expiresAt < System.currentTimeMillis()) {
            return null;
        }
        return users.get(accessToken.userId);
    }

    OAuthClient client(String clientId) {
        for (OAuthClient client : clients) {
            if (client.clientId.equals(clientId)) {
                return client;
            }
        }
        // A client id of "*" in the seed accepts any client.
        for (OAuthClient client : clients) {
            if (client.clientId.equals("*") && clientId != null && !clientId.isEmpty()) {
                return client;
            }
        }
        return null;
    }

    // Entitlements --------------------------------------------------------------------------------

    /** Grants a product; returns false when the user already had it or it is not in the catalogue. */
    boolean grant(User user, long productId, String source, long at) {
        Product product = products.get(productId);
        if (product == null || product.resource || user.entitlements.containsKey(productId)) {
            return false;
        }
        Entitlement entitlement = new Entitlement();
        entitlement.productId = productId;
        entitlement.grantedAt = at;
        entitlement.source = source;
        user.entitlements.put(productId, entitlement);
        return true;
    }

    /** A user may use a product when entitled to it; resources are open to every user. */
    boolean mayUse(User user, Product product) {
        return product.resource || user.entitlements.containsKey(product.id);
    }

    /** The return date of a loan, or null for products that are not lent. */
    Date returnDate(User user, Product product) {
        if (!"library".equalsIgnoreCase(string(product.seed, "assetType"))) {
            return null;
        }
        Entitlement entitlement = user.entitlements.get(product.id);
        if (entitlement == null) {
            return null;
        }
        long days = product.seed.has("loanDays") ? product.seed.get("loanDays").getAsLong() : 14;
        return new Date(entitlement.grantedAt + days * 24L * 60L * 60L * 1000L);
    }

    // Dates ---------------------------------------------------------------------------------------

    /** The API's date form, e.g. 2024-03-01T09:00:00.000+0000. */
    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static long parseIso(String value, long fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(value).getTime();
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * A snapshot of the state for the tests and GET /stub/state: users (without password hashes),
     * entitlements, archive flags, devices, vouchers, annotations, events, licence requests, the
     * outbox and the SnappBox cache. Session tokens are counted, not listed.
     */
    JsonObject snapshot() {
        JsonObject state = new JsonObject();
        JsonArray userList = new JsonArray();
        for (User user : users.values()) {
            JsonObject object = new JsonObject();
            object.addProperty("id", user.id);
            object.addProperty("username", user.username);
            object.addProperty("email", user.email);
            object.addProperty("givenName", user.givenName);
            object.addProperty("familyName", user.familyName);
            object.addProperty("googleId", user.googleId);
            JsonArray entitled = new JsonArray();
            for (Entitlement entitlement : user.entitlements.values()) {
                JsonObject item = new JsonObject();
                item.addProperty("productId", entitlement.productId);
                item.addProperty("source", entitlement.source);
                item.addProperty("grantedDate", iso(entitlement.grantedAt));
                entitled.add(item);
            }
            object.add("entitlements", entitled);
            object.add("archived", longs(new ArrayList<>(user.archived)));
            int sessionCount = 0;
            for (Session session : sessions.values()) {
                if (session.userId == user.id) {
                    sessionCount++;
                }
            }
            object.addProperty("sessions", sessionCount);
            userList.add(object);
        }
        state.add("users", userList);

        JsonArray deviceList = new JsonArray();
        for (Device device : devices.values()) {
            JsonObject object = new JsonObject();
            object.addProperty("deviceId", device.deviceId);
            object.addProperty("userId", device.userId);
            object.addProperty("registeredDate", iso(device.registeredAt));
            object.addProperty("updatedDate", iso(device.updatedAt));
            JsonObject details = new JsonObject();
            for (Map.Entry<String, String> detail : device.details.entrySet()) {
                details.addProperty(detail.getKey(), detail.getValue());
            }
            object.add("details", details);
            deviceList.add(object);
        }
        state.add("devices", deviceList);

        JsonArray voucherList = new JsonArray();
        for (Voucher voucher : vouchers.values()) {
            JsonObject object = new JsonObject();
            object.addProperty("code", voucher.code);
            object.add("items", longs(voucher.items));
            object.addProperty("maxUses", voucher.maxUses);
            JsonArray redeemed = new JsonArray();
            for (Redemption redemption : voucher.redemptions) {
                JsonObject item = new JsonObject();
                item.addProperty("userId", redemption.userId);
                item.addProperty("date", iso(redemption.at));
                redeemed.add(item);
            }
            object.add("redemptions", redeemed);
            voucherList.add(object);
        }
        state.add("vouchers", voucherList);

        JsonArray highlightList = new JsonArray();
        for (Highlight highlight : highlights.values()) {
            JsonObject object = new JsonObject();
            object.addProperty("id", highlight.guid);
            object.addProperty("ownerId", highlight.ownerId);
            object.addProperty("version", highlight.version);
            object.addProperty("color", highlight.color);
            object.addProperty("content", highlight.content);
            object.add("asset", highlight.asset);
            object.add("location", highlight.location);
            object.addProperty("createdDate", highlight.createdDate);
            object.addProperty("updatedDate", highlight.updatedDate);
            highlightList.add(object);
        }
        state.add("highlights", highlightList);

        JsonArray noteList = new JsonArray();
        for (Note note : notes.values()) {
            JsonObject object = new JsonObject();
            object.addProperty("id", note.guid);
            object.addProperty("ownerId", note.ownerId);
            object.addProperty("highlightId", note.highlightGuid);
            object.addProperty("version", note.version);
            object.addProperty("content", note.content);
            object.addProperty("type", note.type);
            noteList.add(object);
        }
        state.add("notes", noteList);

        JsonArray bookmarkList = new JsonArray();
        for (Bookmark bookmark : bookmarks.values()) {
            JsonObject object = new JsonObject();
            object.addProperty("id", bookmark.guid);
            object.addProperty("ownerId", bookmark.ownerId);
            object.addProperty("version", bookmark.version);
            object.addProperty("label", bookmark.label);
            object.add("page", bookmark.page);
            object.addProperty("chapter", bookmark.chapter);
            object.add("asset", bookmark.asset);
            bookmarkList.add(object);
        }
        state.add("bookmarks", bookmarkList);

        JsonArray eventList = new JsonArray();
        for (Event event : events) {
            JsonObject object = new JsonObject();
            object.addProperty("userId", event.userId);
            object.addProperty("deviceId", event.deviceId);
            object.addProperty("appId", event.appId);
            object.addProperty("name", event.name);
            object.addProperty("date", event.date);
            object.add("data", event.data);
            object.add("meta", event.meta);
            eventList.add(object);
        }
        state.add("events", eventList);

        JsonArray licenceList = new JsonArray();
        for (LicenceRequest request : licenceRequests) {
            JsonObject object = new JsonObject();
            object.addProperty("userId", request.userId);
            object.addProperty("entityId", request.entityId);
            object.addProperty("deviceId", request.deviceId);
            object.addProperty("outcome", request.outcome);
            object.addProperty("date", iso(request.at));
            licenceList.add(object);
        }
        state.add("licenceRequests", licenceList);

        JsonArray mailList = new JsonArray();
        for (Mail mail : outbox) {
            JsonObject object = new JsonObject();
            object.addProperty("to", mail.to);
            object.addProperty("subject", mail.subject);
            object.addProperty("body", mail.body);
            object.addProperty("date", iso(mail.at));
            mailList.add(object);
        }
        state.add("outbox", mailList);

        JsonArray boxList = new JsonArray();
        long now = System.currentTimeMillis();
        for (BoxAsset asset : boxAssets.values()) {
            JsonObject object = new JsonObject();
            object.addProperty("productId", asset.productId);
            object.addProperty("ready", asset.readyAt <= now);
            boxList.add(object);
        }
        state.add("snappboxCache", boxList);
        return state;
    }

    static JsonArray longs(List<Long> values) {
        JsonArray array = new JsonArray();
        for (Long value : values) {
            array.add(value);
        }
        return array;
    }
}

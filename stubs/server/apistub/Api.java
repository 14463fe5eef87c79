/*
 * Stand-in for the vendor's API server (not served here): what the endpoint groups share: who is
 * calling, the sign-in answer, URLs of files, and paging.
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

abstract class Api {

    final ApiStub stub;
    final Store store;
    final MediaFactory media;

    Api(ApiStub stub) {
        this.stub = stub;
        this.store = stub.store;
        this.media = stub.media;
    }

    abstract void register();

    // Callers -------------------------------------------------------------------------------------

    /**
     * The session token of a call: the "Token" header the app sends on every secured request, else
     * an "authToken" parameter.
     */
    static String sessionToken(Call call) {
        String token = call.header("Token");
        if (token == null) {
            token = call.param("authToken");
        }
        return token == null || token.isEmpty() || token.equals("null") ? null : token;
    }

    static String bearer(Call call) {
        String authorization = call.header("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return authorization.substring(7).trim();
        }
        return null;
    }

    /** The signed-in user of a call, or null. */
    Store.User caller(Call call) {
        Store.User user = store.userForSessionToken(sessionToken(call));
        if (user == null) {
            user = store.userForAccessToken(bearer(call));
        }
        return user;
    }

    /** The signed-in user, or null after answering 401. */
    Store.User requireCaller(Call call) throws Exception {
        Store.User user = caller(call);
        if (user == null) {
            call.error(401, "You are not signed in, or your session has ended. Please sign in again.");
        }
        return user;
    }

    // Sign-in answer ------------------------------------------------------------------------------

    /**
     * The answer of a successful sign-in: the session token, the user's fields, and the Base64
     * JSON "user" blob the app decodes.
     */
    JsonObject signInAnswer(Store.User user, Store.Session session) {
        JsonObject blob = new JsonObject();
        blob.addProperty("id", user.id);
        blob.addProperty("userId", user.id);
        blob.addProperty("username", user.username);
        blob.addProperty("email", user.email);
        blob.addProperty("imageUrl", avatarUrl(user));
        blob.addProperty("firstName", user.givenName);
        blob.addProperty("lastName", user.familyName);
        blob.addProperty("provider", session.provider);

        JsonObject answer = new JsonObject();
        answer.addProperty("authToken", session.token);
        answer.addProperty("id", user.id);
        answer.addProperty("username", user.username);
        answer.addProperty("email", user.email);
        answer.add("given_name", nullable(user.givenName));
        answer.add("family_name", nullable(user.familyName));
        answer.addProperty("picture", avatarUrl(user));
        answer.addProperty("user", Base64.getEncoder().encodeToString(blob.toString().getBytes(StandardCharsets.UTF_8)));
        return answer;
    }

    static JsonElement nullable(String value) {
        return value == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(value);
    }

    // URLs ----------------------------------------------------------------------------------------

    String fileUrl(Store.Product product) {
        return stub.baseUrl() + Routes.FILES + "/" + product.id + "/" + encode(product.fileName);
    }

    String coverUrl(Store.Product product) {
        return stub.baseUrl() + Routes.FILES + "/covers/" + product.id + ".png";
    }

    String avatarUrl(Store.User user) {
        return stub.baseUrl() + Routes.FILES + "/avatars/" + user.id + ".png";
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // Paging --------------------------------------------------------------------------------------

    static int intParam(Call call, String name, int fallback) {
        try {
            String value = call.param(name);
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * A page of items: "items" plus "pagination" with the zero-based page "number", the page
     * "size", "totalElements" and "totalPages".
     */
    static JsonObject page(List<JsonObject> all, int number, int size) {
        int safeSize = Math.max(1, size);
        int safeNumber = Math.max(0, number);
        int from = (int) Math.min((long) safeNumber * safeSize, all.size());
        int to = Math.min(from + safeSize, all.size());
        JsonArray items = new JsonArray();
        for (JsonObject item : all.subList(from, to)) {
            items.add(item);
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("number", safeNumber);
        pagination.addProperty("size", safeSize);
        pagination.addProperty("totalElements", all.size());
        pagination.addProperty("totalPages", (all.size() + safeSize - 1) / safeSize);
        pagination.addProperty("numberOfElements", to - from);
        JsonObject answer = new JsonObject();
        answer.add("pagination", pagination);
        answer.add("items", items);
        return answer;
    }

    /** Paging by start index and limit: the page number is start / limit. */
    static JsonObject pageByStart(List<JsonObject> all, int start, int limit) {
        int safeLimit = Math.max(1, limit);
        int safeStart = Math.max(0, start);
        JsonObject answer = page(all.subList(Math.min(safeStart, all.size()), all.size()), 0, safeLimit);
        JsonObject pagination = answer.getAsJsonObject("pagination");
        pagination.addProperty("number", safeStart / safeLimit);
        pagination.addProperty("start", safeStart);
        pagination.addProperty("totalElements", all.size());
        pagination.addProperty("totalPages", (all.size() + safeLimit - 1) / safeLimit);
        return answer;
    }
}

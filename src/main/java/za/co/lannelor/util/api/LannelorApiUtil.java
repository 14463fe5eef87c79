/*
 * Builds and runs blocking HTTP calls through the Ion library and turns their results into
 * JsonResponse objects or auth credentials, alongside string builders for the service endpoints.
 * Requests start from one of two builders: the secured one adds the current auth token and app
 * identification headers, while the other sets only the trust managers and timeout. Each request
 * method waits on get(), so it holds its thread until the response arrives. Errors raised by the
 * network call are caught, logged through Timber and reported as an unsuccessful JsonResponse
 * carrying a generic error string.
 */
package za.co.lannelor.util.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.google.common.primitives.Ints;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.FutureBuilder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import java8.util.stream.StreamSupport;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.util.Const;
import za.co.lannelor.util.JsonResponse;

public abstract class LannelorApiUtil {

    public static boolean httpDelete(Context context, String url) {
        // Uses the secured builder, so the delete carries the Token and app headers.
        FutureBuilder future = buildHttpBuilderWithSecurity(context, url, "DELETE");

        try {
            Response<String> result = future.asString().withResponse().get();

            if(result.getException() != null) {
                // Ion reports transport and parse failures inside the Response instead of
                // throwing; rethrowing sends them to the catch, which returns false.
                throw result.getException();
            }

            // 404 counts as success along with 200 and 201, so deleting something the server no
            // longer has still returns true; any other code returns false.
            return result.getHeaders().code() == 200
                                   || result.getHeaders().code() == 201
                                   || result.getHeaders().code() == 404;
        } catch (Exception e) {
            Timber.w(e, context.getString(R.string.error_retrieving_api_response));
            return false;
        }
    }

    /**
     * Returns a builder for the given HTTP method that already carries the auth token, user agent,
     * app id and app version headers. The trust managers are installed on the shared default Ion
     * client on every call, so they apply to all requests made through that client.
     */
    public static Builders.Any.B buildHttpBuilderWithSecurity(Context context, String url, String type) {
        // Set TrustManagers via Middleware
        Ion.getDefault(context).getHttpClient().getSSLSocketMiddleware().setTrustManagers(LannelorTrustManager.getManagers());

        Builders.Any.B builder = Ion.with(context).load(type, url);

        // checkedCast throws IllegalArgumentException if the timeout constant does not fit in an
        // int, instead of truncating it.
        builder.setTimeout(Ints.checkedCast(Const.API_TIMEOUT_NORMAL));

        // The token is read from the application's credentials when the builder is made, so a
        // token renewed afterwards does not reach an already built request. addHeader appends,
        // while setHeader below replaces any earlier value with the same name.
        builder.addHeader("Token", LannelorApplication.getAuthCredentials().getAuthToken());
        builder.setHeader("User-Agent", getUserAgent());

        builder.setHeader("appId", context.getString(R.string.APP_ID));
        builder.setHeader("App-Version", LannelorApplication.APP_VERSION);

        return builder;
    }

    /**
     * Produces a string of the form title, Android, then the version in parentheses, from the app
     * title resource and version constant.
     */
    public static String getUserAgent() {
        return LannelorApplication.one().getString(R.string.APP_TITLE) + " Android " + "(" + LannelorApplication.APP_VERSION + ")";
    }

    /**
     * Builds new credentials from a token and a Base64-encoded JSON user object. With both
     * arguments empty it returns an unauthenticated record with user id 0.
     */
    public static AuthCredentials buildFromAuthResponse(String authToken, String user) {
        AuthCredentials authCredentials = new AuthCredentials();

        authCredentials.setAuthenticated(false);
        // Defaults are set first, so a missing token or user still yields a complete record.
        authCredentials.setUserId(0);

        if (!TextUtils.isEmpty(authToken)) {
            authCredentials.setAuthToken(authToken);
            authCredentials.setAuthenticated(true);
        }

        if(!TextUtils.isEmpty(user)) {
            // The user argument is Base64 text wrapping a JSON object; malformed Base64 or JSON
            // throws out of this method, which catches nothing.
            byte[] data = Base64.decode(user, Base64.DEFAULT);

            JsonObject userObject;
            String userString;
            // Above KitKat the bytes are decoded explicitly as UTF-8; on older releases the
            // platform default charset is used. Both branches then parse the same way.
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                userString = new String(data, StandardCharsets.UTF_8);
                userObject = JsonParser.parseString(userString).getAsJsonObject();
            } else {
                userString = new String(data);
                userObject = JsonParser.parseString(userString).getAsJsonObject();
            }

            // id takes precedence over userId; with neither key present, the user id stays 0.
            if (userObject.has("id")) {
                authCredentials.setUserId(userObject.get("id").getAsInt());
            } else if (userObject.has("userId")) {
                authCredentials.setUserId(userObject.get("userId").getAsInt());
            }

            // email, username and imageUrl are read without a has check, so each must be present
            // as a string; a missing key makes get return null and the call throws.
            authCredentials.setEmail(userObject.get("email").getAsString());
            authCredentials.setUsername(userObject.get("username").getAsString());
            authCredentials.setImageUrl(userObject.get("imageUrl").getAsString());
        }

        return authCredentials;
    }

    /**
     * Updates existing credentials in place from a sign-in response, changing only the fields
     * whose keys are present. On an unsuccessful response the credentials are left untouched.
     */
    public static void buildFromAuthResponse(AuthCredentials authCredentials, JsonResponse response) {
        try {
            // Check if we got a successful response.
            if(response.getSuccess()) {
                JsonObject authResponse = response.getJsonObject();

                if(authResponse != null) {
                    if(authResponse.has("authToken")) {
                        authCredentials.setAuthToken(authResponse.get("authToken").getAsString());
                        // An empty token is still stored but does not mark the credentials
                        // authenticated, and an earlier true value is not cleared.
                        if (!TextUtils.isEmpty(authCredentials.getAuthToken())) {
                            authCredentials.setAuthenticated(true);
                        }
                    }

                    if (authResponse.has("id")) {
                        authCredentials.setUserId(authResponse.get("id").getAsInt());
                    }

                    if (authResponse.has("picture")) {
                        authCredentials.setImageUrl(authResponse.get("picture").getAsString());
                    }

                    if (authResponse.has("username")) {
                        authCredentials.setUsername(authResponse.get("username").getAsString());
                    }

                    if (authResponse.has("given_name")) {
                        authCredentials.setFirstName(authResponse.get("given_name").getAsString());
                    }

                    if (authResponse.has("family_name")) {
                        try {
                            authCredentials.setLastName(authResponse.get("family_name").getAsString());
                        } catch(UnsupportedOperationException exception) {
                            // The last name may be JSON null.
                        }
                    }

                    // The nested user object is applied after the top-level fields, so its id,
                    // username and image url overwrite theirs; a top-level id 5 and a user id 7
                    // leave the user id at 7.
                    if (authResponse.has("user")) {
                        byte[] data = Base64.decode(authResponse.get("user").getAsString(), Base64.DEFAULT);

                        JsonObject userObject;
                        String userString;
                        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                            userString = new String(data, StandardCharsets.UTF_8);
                            userObject = JsonParser.parseString(userString).getAsJsonObject();
                        } else {
                            userString = new String(data);
                            userObject = JsonParser.parseString(userString).getAsJsonObject();
                        }

                        if (userObject.has("id")) {
                            authCredentials.setUserId(userObject.get("id").getAsInt());
                        } else if (userObject.has("userId")) {
                            authCredentials.setUserId(userObject.get("userId").getAsInt());
                        }

                        if (userObject.has("email")) {
                            try {
                                authCredentials.setEmail(userObject.get("email").getAsString());
                            } catch(UnsupportedOperationException exception) {
                                // The email may be JSON null.
                            }
                        }

                        // Unlike email and image url, username is read without a check; if it is
                        // missing, the exception reaches the outer catch and the fields already
                        // set above stay in place.
                        authCredentials.setUsername(userObject.get("username").getAsString());

                        // imageUrl is preferred over picture when both exist; a JSON null imageUrl
                        // is skipped and does not fall back to picture.
                        if (userObject.has("imageUrl")) {
                            try {
                                authCredentials.setImageUrl(userObject.get("imageUrl").getAsString());
                            } catch(UnsupportedOperationException exception) {
                                // The image url may be JSON null.
                            }
                        } else if (userObject.has("picture")) {
                            authCredentials.setImageUrl(userObject.get("picture").getAsString());
                        }
                    }
                }
            }
        } catch(Exception e) {
            // Failures are only logged, so the caller cannot tell a partial update from a complete
            // one.
            Timber.w(e, "Error getting auth response.");
        }
    }

    /**
     * Delegates with an empty header map, so only the JSON content headers are sent.
     */
    public static JsonResponse getWithJsonResponseWithoutSecurity(Context context, String url) {
        return getWithHeadersAndJsonResponseWithoutSecurity(context, url, new HashMap<>());
    }

    /**
     * Performs a GET without the Token header. Caller headers are added after the JSON ones.
     */
    public static JsonResponse getWithHeadersAndJsonResponseWithoutSecurity(Context context, String url, HashMap<String, String> headers) {
        Timber.d("Requesting [GET]: %s", url);

        Builders.Any.B builder = buildHttpBuilderWithoutSecurity(context, url, "GET");

        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("Accept", "application/json");

        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }

        // A new JsonResponse is made per call; any caught failure gives it the localized error
        // string and success false.
        JsonResponse jsonResponse = new JsonResponse();

        try {
            Response<JsonObject> result = builder.asJsonObject().withResponse().get();

            if(result.getException() != null) {
                throw result.getException();
            }

            jsonResponse.setResponseCode(result.getHeaders().code());

            // Only 200 and 201 store the body and set success; other codes record the status but
            // leave success and the body at the JsonResponse defaults.
            if(result.getHeaders().code() == 200 || result.getHeaders().code() == 201) {
                jsonResponse.setJsonObject(result.getResult());
                jsonResponse.setSuccess(true);
            }
        } catch(InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that catching InterruptedException cleared, so code
                // higher up can still see it.
                Thread.currentThread().interrupt();
            }
            String message = e.getMessage();

            // Unknown host failures, typical when the device is offline, are not logged, and
            // neither are exceptions without a message.
            if (message != null && !message.contains("UnknownHostException")) {
                Timber.w(e);
            }
            jsonResponse.setErrorString(context.getString(R.string.error_retrieving_api_response));
            jsonResponse.setSuccess(false);
        } catch(Exception e) {
            Timber.w(e, "Error getting or parsing api response.");
            jsonResponse.setErrorString(context.getString(R.string.error_retrieving_api_response));
            jsonResponse.setSuccess(false);
        }

        return jsonResponse;
    }

    /**
     * Same as the secured builder without the Token, User-Agent and app headers; it still installs
     * the trust managers and sets the timeout.
     */
    public static Builders.Any.B buildHttpBuilderWithoutSecurity(Context context, String url, String type) {
        // Set TrustManagers via Middleware
        Ion.getDefault(context).getHttpClient().getSSLSocketMiddleware().setTrustManagers(LannelorTrustManager.getManagers());

        Builders.Any.B builder = Ion.with(context).load(type, url);

        builder.setTimeout(Ints.checkedCast(Const.API_TIMEOUT_NORMAL));

        return builder;
    }

    /**
     * Performs a GET through the secured builder.
     */
    public static JsonResponse getWithJsonResponseWithSecurity(Context context, String url) {
        Timber.d("Requesting [GET]: %s", url);

        Builders.Any.B builder = buildHttpBuilderWithSecurity(context, url, "GET");

        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("Accept", "application/json");

        JsonResponse jsonResponse = new JsonResponse();

        try {
            Response<JsonObject> result = builder.asJsonObject().withResponse().get();

            if(result.getException() != null) {
                throw result.getException();
            }

            // Unlike the unsecured GET, the body is stored whatever the status code, so an error
            // payload reaches the caller with success false.
            jsonResponse.setJsonObject(result.getResult());
            jsonResponse.setResponseCode(result.getHeaders().code());
            jsonResponse.setSuccess(result.getHeaders().code() == 200 || result.getHeaders().code() == 201);
        } catch(InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            Timber.w(e);
            jsonResponse.setErrorString(context.getString(R.string.error_retrieving_api_response));
            jsonResponse.setSuccess(false);
        } catch(Exception e) {
            Timber.w(e, "Error getting or parsing api response.");
            jsonResponse.setErrorString(context.getString(R.string.error_retrieving_api_response));
            jsonResponse.setSuccess(false);
        }

        return jsonResponse;
    }

    /**
     * Posts a JSON array body with the secured headers.
     */
    public static JsonResponse postAsJsonArrayWithJsonResponse(Context context, String url, JsonArray payload) {
        Timber.d("Requesting [POST]: %s", url);

        Builders.Any.B builder = buildHttpBuilderWithSecurity(context, url, "POST");

        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("Accept", "application/json");

        JsonResponse jsonResponse = new JsonResponse();

        try {
            // setJsonArrayBody returns the next builder stage, and that stage is the one executed.
            Builders.Any.F future = builder.setJsonArrayBody(payload);
            Response<JsonObject> result = future.asJsonObject().withResponse().get();

            // Success is decided from the status before any exception check.
            jsonResponse.setSuccess(result.getHeaders().code() == 200 || result.getHeaders().code() == 201);

            if(!jsonResponse.getSuccess()) {
                // A stored exception is rethrown only for statuses other than 200 or 201; with one
                // of those statuses the result is stored as is.
                if(result.getException() != null)
                    throw result.getException();
            }

            jsonResponse.setJsonObject(result.getResult());
            jsonResponse.setResponseCode(result.getHeaders().code());
        } catch(Exception e) {
            Timber.w(e);
            jsonResponse.setErrorString(context.getString(R.string.error_retrieving_api_response));
            jsonResponse.setSuccess(false);
        }

        return jsonResponse;
    }

    /**
     * Posts a JSON object body with the secured headers.
     */
    public static JsonResponse postAsJsonObjectWithJsonResponse(Context context, String url, JsonObject payload) {
        Timber.d("Requesting [POST]: %s", url);

        Builders.Any.B builder = buildHttpBuilderWithSecurity(context, url, "POST");

        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("Accept", "application/json");

        JsonResponse jsonResponse = new JsonResponse();

        try {
            Builders.Any.F future = builder.setJsonObjectBody(payload);
            Response<JsonObject> result = future.asJsonObject().withResponse().get();

            jsonResponse.setResponseCode(result.getHeaders().code());

            // Here the exception is checked only on 200 or 201. A 404 keeps its body with success
            // false, and other codes record just the status.
            if(result.getHeaders().code() == 200 || result.getHeaders().code() == 201) {
                if(result.getException() != null)
                    throw result.getException();
                jsonResponse.setJsonObject(result.getResult());
                jsonResponse.setSuccess(true);
            } else if(result.getHeaders().code() == 404) {
                jsonResponse.setJsonObject(result.getResult());
                jsonResponse.setSuccess(false);
            }
        } catch(Exception e) {
            Timber.w(e);
            jsonResponse.setErrorString(context.getString(R.string.error_retrieving_api_response));
            jsonResponse.setSuccess(false);
        }

        return jsonResponse;
    }

    /**
     * Sends the payload's top-level fields as form parameters with the secured headers.
     */
    public static JsonResponse postAsFormEncodeWithJsonResponse(Context context, String url, JsonObject payload) {
        Timber.d("Requesting [POST]: %s", url);

        Builders.Any.B builder = buildHttpBuilderWithSecurity(context, url, "POST");

        builder.addHeader("Content-Type", "application/x-www-form-urlencoded");
        builder.addHeader("Accept", "application/json");

        JsonResponse jsonResponse = new JsonResponse();

        // Runs before the try block, so an exception from getAsString, for example on a nested
        // object value, propagates to the caller. Each primitive is sent in string form, so a
        // field n with value 3 becomes n=3; JSON null values are skipped with a warning.
        StreamSupport.stream(payload.keySet())
                .forEach(key -> {
                    JsonElement element = payload.get(key);

                    if(!(element).isJsonNull())
                        builder.setBodyParameter(key, element.getAsString());
                    else
                        Timber.w("Null device registration element - %s", key);
                });

        try {
            Response<JsonObject> result = builder.asJsonObject().withResponse().get();

            jsonResponse.setResponseCode(result.getHeaders().code());
            jsonResponse.setSuccess(result.getHeaders().code() == 200 || result.getHeaders().code() == 201);

            // Any exception is rethrown regardless of status, and the catch then sets success back
            // to false.
            if(result.getException() != null)
                throw result.getException();

            jsonResponse.setJsonObject(result.getResult());
        } catch(Exception e) {
            Timber.w(e);
            jsonResponse.setErrorString(context.getString(R.string.error_retrieving_api_response));
            jsonResponse.setSuccess(false);
        }

        return jsonResponse;
    }

//------------------------------------------------------------------------------------------------

    public static String getLicenceKeyRequestEndpoint() {
        // Appends the licence key path to the DRM base url taken from resources.
        return LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_DRM) + "/get-licence-key";
    }

//------------------------------------------------------------------------------------------------

    public static String getAuthenticationApiEndpoint() {
        return LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_AUTHENTICATION);
    }

    public static String getOAuthAuthorizeEndpoint() {
        return getOAuthApiEndpoint() + "/oauth/authorize";
    }

    public static String getLinkAccountEndpoint() {
        // The link account url carries the current auth token as a query parameter, read each time
        // this is called.
        return "https://accounts.vendor.example/connect?AuthToken=" + LannelorApplication.getAuthCredentials().getAuthToken();
    }

    public static String getOAuthTokenEndpoint() {
        return getOAuthApiEndpoint() + "/oauth/token";
    }

    public static String getOAuthRedirectURI() {
        // The redirect uri uses the scheme returned by getOAuthSchema.
        return getOAuthSchema() + "://redirect";
    }

    //------------------------------------------------------------------------------------------------

    public static String getRedeemVoucherEndpoint(String voucherCode) {
        // The voucher code is appended as given, without URL encoding.
        return getUserContentApiEndpoint() + "/voucher/" + LannelorApplication.APP_ID + "/redeem/" + voucherCode;
    }

    public static String getUserContentApiEndpoint() {
        return LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_CONTENT);
    }

//------------------------------------------------------------------------------------------------

    public static String getHighlightsAssetEndpoint(String assetId) {
        // Asset, highlight, note and bookmark urls share one pattern: content base, applications,
        // app id, then the resource path, so asset 9 gives the base followed by /applications/,
        // the app id and /assets/9/highlights.
        return getUserContentApiEndpoint() + "/applications/" + LannelorApplication.APP_ID + "/assets/" + assetId + "/highlights";
    }

    public static String getHighlightsEndpoint() {
        return getUserContentApiEndpoint() + "/applications/" + LannelorApplication.APP_ID + "/highlights";
    }

    public static String getHighlightsEndpoint(String highlightId) {
        return getUserContentApiEndpoint() + "/applications/" + LannelorApplication.APP_ID + "/highlights/" + highlightId;
    }

    public static String getNotesEndpoint(String noteId) {
        return getUserContentApiEndpoint() + "/applications/" + LannelorApplication.APP_ID + "/notes/" + noteId;
    }

//------------------------------------------------------------------------------------------------

    public static String getBookmarksAssetEndpoint(String assetId) {
        return getUserContentApiEndpoint() + "/applications/" + LannelorApplication.APP_ID + "/assets/" + assetId + "/bookmarks";
    }

    public static String getBookmarksEndpoint() {
        return getUserContentApiEndpoint() + "/applications/" + LannelorApplication.APP_ID + "/bookmarks";
    }

    public static String getBookmarksEndpoint(String bookmarkId) {
        return getUserContentApiEndpoint() + "/applications/" + LannelorApplication.APP_ID + "/bookmarks/" + bookmarkId;
    }

//------------------------------------------------------------------------------------------------

    public static String getRenewAuthTokenEndpoint() {
        return LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_PROFILE) + "/RenewAuthToken";
    }

    public static String getRegisterDeviceEndpoint() {
        // Device registration, tracking and library urls build on the same content base as the
        // user content endpoints.
        return LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_CONTENT) + "/device/register";
    }

    public static String getTrackingEndpoint() {
        return LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_CONTENT) + "/track/event";
    }

    public static String getActionEndpoint() {
        return LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_CONTENT) + "/library";
    }

    public static String getCategoriesEndpoint() {
        // Categories are read from the collections path under the formatted assets url.
        return getAssetsApiEndpoint() + "/collections";
    }

//------------------------------------------------------------------------------------------------

    public static String getAssetsApiEndpoint() {
        // The API_ENDPOINT_ASSETS resource is a format template whose placeholder is filled with
        // the app id.
        return String.format(LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_ASSETS), LannelorApplication.APP_ID);
    }

//------------------------------------------------------------------------------------------------

    public static JsonResponse getUserInfo(Context context, String accessToken) {
        String userInfoApiEndpoint = getUserInfoApiEndpoint();

        HashMap<String, String> headers = new HashMap<>();
        // The access token travels as a bearer Authorization header over the unsecured GET, so the
        // app Token header is not sent.
        headers.put("Authorization", "Bearer " + accessToken);

        return LannelorApiUtil.getWithHeadersAndJsonResponseWithoutSecurity(context, userInfoApiEndpoint, headers);
    }

//------------------------------------------------------------------------------------------------

    public static String getUserInfoApiEndpoint() {return getOAuthApiEndpoint() + "/api/userhash";}

    public static String getEntitlementsEndpoint() {
        return LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_ENTITLEMENTS);
    }

    //------------------------------------------------------------------------------------------------

    public static String getOAuthApiEndpoint() {return LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_OAUTH);}

    public static String getOAuthSchema() {return "auth.vendor";}

//------------------------------------------------------------------------------------------------

    public static String getResourcesEndpoint() {
        return LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_RESOURCES);
    }

//------------------------------------------------------------------------------------------------

}

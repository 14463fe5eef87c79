/*
 * Stand-in for the vendor's API server (not served here): sign-in. AuthenticateUser (user name and
 * password, or a Google account), ForgotPassword, ExchangeToken and RenewAuthToken; and the OAuth
 * side: the sign-in page at /oauth/authorize that redirects to the app's scheme with a code, the
 * code exchange at /oauth/token (with PKCE), /api/userhash for the bearer's user, and a
 * registration page at /oauth/register that creates a user.
 */
package apistub;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class AuthApi extends Api {

    static final long CODE_LIFETIME_MS = 10L * 60L * 1000L;
    static final long ACCESS_TOKEN_LIFETIME_MS = 60L * 60L * 1000L;
    static final long TEMP_PASSWORD_LIFETIME_MS = 24L * 60L * 60L * 1000L;
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** The OAuth request parameters the pages carry from form to form. */
    static final String[] OAUTH_PARAMS = {
            "response_type", "client_id", "redirect_uri", "scope", "state",
            "code_challenge", "code_challenge_method", "provider", "nonce"
    };

    AuthApi(ApiStub stub) {
        super(stub);
    }

    @Override
    void register() {
        stub.on("GET", ApiStub.path(Routes.AUTH, "/AuthenticateUser"), this::authenticateUser);
        stub.on("GET,POST", ApiStub.path(Routes.AUTH, "/ForgotPassword"), this::forgotPassword);
        stub.on("POST", ApiStub.path(Routes.AUTH, "/ExchangeToken"), this::exchangeToken);
        stub.on("GET,POST", ApiStub.path(Routes.PROFILE, "/RenewAuthToken"), this::renewAuthToken);

        stub.on("GET,POST", ApiStub.path(Routes.OAUTH, "/oauth/authorize"), this::authorize);
        stub.on("POST", ApiStub.path(Routes.OAUTH, "/oauth/token"), this::token);
        stub.on("GET,POST", ApiStub.path(Routes.OAUTH, "/oauth/register"), this::registerUser);
        stub.on("GET", ApiStub.path(Routes.OAUTH, "/api/userhash"), this::userHash);
    }

    // API_ENDPOINT_AUTHENTICATION -----------------------------------------------------------------

    /**
     * provider LANNELOR: userId (user name or email) and password. provider GOOGLE: userId is the
     * Google account id and accessToken its server auth code; with an authToken of a signed-in
     * session the Google account is linked to that user first.
     */
    void authenticateUser(Call call) throws Exception {
        String provider = call.param("provider");
        provider = provider == null ? "LANNELOR" : provider.toUpperCase(Locale.ROOT);
        String login = call.param("userId");
        Store.User user;

        switch (provider) {
            case "LANNELOR": {
                String password = call.param("password");
                if (isBlank(login) || isBlank(password)) {
                    call.error(400, "Please enter your user name and password.");
                    return;
                }
                user = store.findUser(login);
                if (user == null || !store.checkPassword(user, password)) {
                    call.error(401, "The user name or password is incorrect.");
                    return;
                }
                break;
            }
            case "GOOGLE": {
                String serverAuthCode = call.param("accessToken");
                if (isBlank(login) || isBlank(serverAuthCode)) {
                    call.error(401, "Google sign-in did not return an account and a server auth code.");
                    return;
                }
                Store.User linked = store.findUserByGoogleId(login);
                Store.User current = store.userForSessionToken(call.param("authToken"));
                if (current != null) {
                    if (linked != null && linked.id != current.id) {
                        call.error(409, "This Google account is already linked to another user.");
                        return;
                    }
                    current.googleId = login;
                    user = current;
                } else if (linked != null) {
                    user = linked;
                } else {
                    call.error(401, "No account is linked to this Google account. Sign in with your user name and password first, then connect Google.");
                    return;
                }
                break;
            }
            default:
                call.error(400, "Unknown sign-in provider " + provider + ".");
                return;
        }

        String deviceId = call.param("deviceId");
        attachDevice(call.param("deviceToken"), user);
        Store.Session session = store.openSession(user, provider, deviceId);
        call.json(200, signInAnswer(user, session));
    }

    /** Sends (to the server's outbox) a temporary password for the account with that email. */
    void forgotPassword(Call call) throws Exception {
        String email = call.param("email");
        if (isBlank(email) || !EMAIL.matcher(email.trim()).matches()) {
            call.error(400, "Please enter a valid email address.");
            return;
        }
        Store.User user = store.findUser(email);
        if (user == null || !email.trim().equalsIgnoreCase(user.email)) {
            call.error(404, "There is no account with the email address " + email.trim() + ".");
            return;
        }
        String temporary = store.newToken().substring(0, 10);
        user.tempSalt = new byte[16];
        store.random.nextBytes(user.tempSalt);
        user.tempHash = Store.hash(temporary, user.tempSalt);
        user.tempExpiresAt = System.currentTimeMillis() + TEMP_PASSWORD_LIFETIME_MS;

        Store.Mail mail = new Store.Mail();
        mail.to = user.email;
        mail.subject = "Your new password";
        mail.body = "Hello " + user.username + ", your temporary password is " + temporary
                + ". It works for 24 hours beside your own password.";
        mail.at = System.currentTimeMillis();
        store.outbox.add(mail);

        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("message", "A new password has been sent to " + user.email + ".");
        call.json(200, answer);
    }

    /** Exchanges a token the server issued (a session token or an OAuth access token) for a new session. */
    void exchangeToken(Call call) throws Exception {
        String token = call.param("token");
        if (isBlank(token)) {
            call.error(400, "No token to exchange.");
            return;
        }
        Store.User user = store.userForSessionToken(token);
        if (user == null) {
            user = store.userForAccessToken(token);
        }
        if (user == null) {
            call.error(401, "The sign-in link has expired or is not valid.");
            return;
        }
        attachDevice(call.param("deviceToken"), user);
        String provider = call.param("provider");
        Store.Session session = store.openSession(user, provider == null ? "LANNELOR" : provider, call.param("deviceId"));
        call.json(200, signInAnswer(user, session));
    }

    // API_ENDPOINT_PROFILE ------------------------------------------------------------------------

    /** A new session token for the holder of a valid one. */
    void renewAuthToken(Call call) throws Exception {
        String token = call.param("authToken");
        if (isBlank(token)) {
            token = sessionToken(call);
        }
        Store.Session old = token == null ? null : store.sessions.get(token);
        Store.User user = old == null ? null : store.users.get(old.userId);
        if (user == null) {
            call.error(401, "Your session has ended. Please sign in again.");
            return;
        }
        Store.Session session = store.openSession(user, old.provider, old.deviceId);
        call.json(200, signInAnswer(user, session));
    }

    private void attachDevice(String deviceToken, Store.User user) {
        if (isBlank(deviceToken)) {
            return;
        }
        for (Store.Device device : store.devices.values()) {
            if (deviceToken.equals(device.token)) {
                device.userId = user.id;
                device.updatedAt = System.currentTimeMillis();
            }
        }
    }

    // OAuth ---------------------------------------------------------------------------------------

    /** Checks an authorization request; returns an error text or null. */
    private String checkAuthorizeRequest(Map<String, String> params) {
        if (!"code".equals(params.get("response_type"))) {
            return "Only response_type=code is supported.";
        }
        Store.OAuthClient client = store.client(params.get("client_id"));
        if (client == null) {
            return "Unknown client_id.";
        }
        String redirectUri = params.get("redirect_uri");
        if (redirectUri == null || !client.redirectUris.contains(redirectUri)) {
            return "The redirect_uri is not registered for this client.";
        }
        String method = params.get("code_challenge_method");
        if (params.get("code_challenge") != null && method != null && !method.equals("S256") && !method.equals("plain")) {
            return "Unsupported code_challenge_method.";
        }
        return null;
    }

    private Map<String, String> oauthParams(Call call) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String name : OAUTH_PARAMS) {
            String value = call.param(name);
            if (value != null) {
                params.put(name, value);
            }
        }
        return params;
    }

    /** GET shows the sign-in page; POST signs in and redirects to the app with a code. */
    void authorize(Call call) throws Exception {
        Map<String, String> params = oauthParams(call);
        String problem = checkAuthorizeRequest(params);
        if (problem != null) {
            call.html(400, Pages.error("Sign-in request refused", problem));
            return;
        }
        if (call.method.equals("GET")) {
            call.html(200, Pages.signIn(params, null, ""));
            return;
        }
        if (call.param("cancel") != null) {
            call.redirect(redirectWith(params, "error", "access_denied"));
            return;
        }
        String login = call.param("username");
        Store.User user = store.findUser(login);
        if (user == null || !store.checkPassword(user, call.param("password"))) {
            call.html(401, Pages.signIn(params, "The user name or password is incorrect.", login == null ? "" : login));
            return;
        }
        call.redirect(redirectWith(params, "code", issueCode(user, params)));
    }

    private String issueCode(Store.User user, Map<String, String> params) {
        Store.AuthCode code = new Store.AuthCode();
        code.code = store.newToken();
        code.userId = user.id;
        code.clientId = params.get("client_id");
        code.redirectUri = params.get("redirect_uri");
        code.scope = params.get("scope");
        code.challenge = params.get("code_challenge");
        code.challengeMethod = params.get("code_challenge_method") == null ? "plain" : params.get("code_challenge_method");
        code.expiresAt = System.currentTimeMillis() + CODE_LIFETIME_MS;
        store.authCodes.put(code.code, code);
        return code.code;
    }

    private static String redirectWith(Map<String, String> params, String key, String value) {
        String uri = params.get("redirect_uri");
        StringBuilder location = new StringBuilder(uri).append(uri.contains("?") ? '&' : '?')
                .append(key).append('=').append(encode(value));
        if (params.get("state") != null) {
            location.append("&state=").append(encode(params.get("state")));
        }
        return location.toString();
    }

    /** grant_type authorization_code (with PKCE when the request had a challenge) or refresh_token. */
    void token(Call call) throws Exception {
        String grantType = call.param("grant_type");
        if ("authorization_code".equals(grantType)) {
            Store.AuthCode code = store.authCodes.remove(call.param("code") == null ? "" : call.param("code"));
            if (code == null || code.expiresAt < System.currentTimeMillis()) {
                oauthError(call, "invalid_grant", "The authorization code is not valid or has expired.");
                return;
            }
            if (!code.redirectUri.equals(call.param("redirect_uri"))) {
                oauthError(call, "invalid_grant", "The redirect_uri does not match the authorization request.");
                return;
            }
            String clientId = call.param("client_id");
            if (clientId != null && !clientId.equals(code.clientId)) {
                oauthError(call, "invalid_client", "The client_id does not match the authorization request.");
                return;
            }
            if (code.challenge != null && !verifierMatches(code, call.param("code_verifier"))) {
                oauthError(call, "invalid_grant", "The code_verifier does not match the code_challenge.");
                return;
            }
            call.json(200, tokenAnswer(code.userId, code.clientId, code.scope));
        } else if ("refresh_token".equals(grantType)) {
            Store.AccessToken refresh = store.refreshTokens.remove(call.param("refresh_token") == null ? "" : call.param("refresh_token"));
            if (refresh == null) {
                oauthError(call, "invalid_grant", "The refresh token is not valid.");
                return;
            }
            call.json(200, tokenAnswer(refresh.userId, refresh.clientId, refresh.scope));
        } else {
            oauthError(call, "unsupported_grant_type", "Unsupported grant_type " + grantType + ".");
        }
    }

    private static boolean verifierMatches(Store.AuthCode code, String verifier) throws Exception {
        if (verifier == null) {
            return false;
        }
        if ("S256".equals(code.challengeMethod)) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(code.challenge);
        }
        return verifier.equals(code.challenge);
    }

    private JsonObject tokenAnswer(int userId, String clientId, String scope) {
        long now = System.currentTimeMillis();
        Store.AccessToken access = new Store.AccessToken();
        access.token = store.newToken();
        access.userId = userId;
        access.clientId = clientId;
        access.scope = scope;
        access.expiresAt = now + ACCESS_TOKEN_LIFETIME_MS;
        store.accessTokens.put(access.token, access);

        Store.AccessToken refresh = new Store.AccessToken();
        refresh.token = store.newToken();
        refresh.userId = userId;
        refresh.clientId = clientId;
        refresh.scope = scope;
        refresh.expiresAt = Long.MAX_VALUE;
        store.refreshTokens.put(refresh.token, refresh);

        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", access.token);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", ACCESS_TOKEN_LIFETIME_MS / 1000L);
        answer.addProperty("refresh_token", refresh.token);
        if (scope != null) {
            answer.addProperty("scope", scope);
        }
        return answer;
    }

    private static void oauthError(Call call, String error, String description) throws Exception {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        answer.addProperty("error_description", description);
        call.json(error.equals("invalid_client") ? 401 : 400, answer);
    }

    /** The bearer's user, with a new API session token, in the sign-in answer's form. */
    void userHash(Call call) throws Exception {
        String token = bearer(call);
        Store.User user = store.userForAccessToken(token);
        if (user == null) {
            call.error(401, "The access token is not valid or has expired.");
            return;
        }
        Store.Session session = store.openSession(user, "OAUTH", null);
        call.json(200, signInAnswer(user, session));
    }

    /**
     * GET shows the registration form; POST creates the user. With OAuth parameters the new user is
     * signed in and sent back to the app with a code; without them a page says the account is
     * ready. A JSON body gets a JSON answer.
     */
    void registerUser(Call call) throws Exception {
        Map<String, String> params = oauthParams(call);
        boolean oauth = !params.isEmpty() && checkAuthorizeRequest(params) == null;
        if (call.method.equals("GET")) {
            call.html(200, Pages.register(params, null, new LinkedHashMap<>()));
            return;
        }

        Map<String, String> fields = new LinkedHashMap<>();
        boolean json = call.isJson();
        JsonObject body = json ? call.jsonObject() : null;
        for (String name : new String[]{"email", "username", "given_name", "family_name", "password", "password_confirm"}) {
            String value = json ? (body != null && body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null)
                    : call.param(name);
            fields.put(name, value == null ? "" : value.trim());
        }
        if (json && fields.get("password_confirm").isEmpty()) {
            fields.put("password_confirm", fields.get("password"));
        }

        String problem = null;
        if (fields.get("email").isEmpty() || fields.get("username").isEmpty() || fields.get("given_name").isEmpty()
                || fields.get("password").isEmpty()) {
            problem = "Please fill in your email, user name, first name and password.";
        } else if (!EMAIL.matcher(fields.get("email")).matches()) {
            problem = "Please enter a valid email address.";
        } else if (fields.get("password").length() < 6) {
            problem = "The password needs at least 6 characters.";
        } else if (!fields.get("password").equals(fields.get("password_confirm"))) {
            problem = "The passwords do not match.";
        } else if (store.findUser(fields.get("username")) != null || store.findUser(fields.get("email")) != null) {
            problem = "An account with that user name or email already exists.";
        }
        if (problem != null) {
            if (json) {
                call.error(problem.startsWith("An account") ? 409 : 400, problem);
            } else {
                fields.remove("password");
                fields.remove("password_confirm");
                call.html(400, Pages.register(params, problem, fields));
            }
            return;
        }

        Store.User user = store.createUser(store.nextUserId(), fields.get("username"), fields.get("email"),
                fields.get("given_name"), fields.get("family_name").isEmpty() ? null : fields.get("family_name"),
                fields.get("password"));

        if (json) {
            JsonObject answer = new JsonObject();
            answer.addProperty("id", user.id);
            answer.addProperty("username", user.username);
            answer.addProperty("email", user.email);
            call.json(201, answer);
        } else if (oauth) {
            call.redirect(redirectWith(params, "code", issueCode(user, params)));
        } else {
            call.html(201, Pages.registered(user.username));
        }
    }

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}

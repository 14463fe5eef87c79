/*
 * Stand-in for the vendor's API server (not served here): the URL layout of the stand-in. Every
 * path prefix lives here, so the app's API_ENDPOINT_* settings and this server can be kept in step
 * in one place. The app's settings name http://127.0.0.1:<port> followed by these prefixes.
 */
package apistub;

final class Routes {

    /** API_ENDPOINT_AUTHENTICATION: AuthenticateUser, ForgotPassword, ExchangeToken. */
    static final String AUTH = "/auth";

    /** API_ENDPOINT_PROFILE: RenewAuthToken. */
    static final String PROFILE = "/profile";

    /**
     * API_ENDPOINT_CONTENT: device/register, library (list, archive, unarchive), track/event,
     * voucher/{appId}/redeem/{code}, applications/{appId}/highlights|notes|bookmarks|assets.
     */
    static final String CONTENT = "/content";

    /** API_ENDPOINT_ASSETS is a format string: this prefix + "/%s" (the app id), then /collections. */
    static final String ASSETS = "/assets";

    /** API_ENDPOINT_DRM: get-licence-key. */
    static final String DRM = "/drm";

    /** API_ENDPOINT_SNAPPBOX_DISCOVER: the whole discovery URL. */
    static final String SNAPPBOX_DISCOVER = "/snappbox/discover";

    /** The entitlements endpoint (paged library of the signed-in user). */
    static final String ENTITLEMENTS = "/v2/library";

    /** The resources endpoint (paged resources). */
    static final String RESOURCES = "/v2/resources";

    /**
     * The OAuth side: /oauth/authorize, /oauth/token, /oauth/register and /api/userhash hang off
     * the server root, so the OAuth API endpoint is http://127.0.0.1:<port> itself.
     */
    static final String OAUTH = "";

    /** The SnappBox side of the stand-in: the discovered box's address is host:port + this. */
    static final String BOX = "/box";

    /** Downloads: product files, covers and avatars. */
    static final String FILES = "/files";

    private Routes() {
    }
}

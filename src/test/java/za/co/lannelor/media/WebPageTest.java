/*
 * Checks the in-app web page in its two uses. Opened from the library, it loads the product's file
 * URL, shows the action bar with the product's title and lets in-page links load in the web view.
 * Started from the sign-in screen's web button, it hides the bar and loads the OAuth authorize
 * endpoint. On the redirect URI it finishes and passes the URL to AppAuth's
 * RedirectUriReceiverActivity.
 */
package za.co.lannelor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.Host;
import za.co.lannelor.R;
import za.co.lannelor.ui.auth.SignInActivity;
import za.co.lannelor.util.api.LannelorApiUtil;
import za.co.lannelor.util.helper.LannelorWebViewActivity;

/** The in-app web page: web links (1008) and images (1009) from the library, and the web sign-in page. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    @Test
    public void linksAndImagesOpenInTheWebViewWithTheirTitle() {
        Shelf shelf = new Shelf();
        LannelorWebViewActivity web = (LannelorWebViewActivity) shelf.open(1008);
        WebView view = web.findViewById(R.id.webview);
        // shadowOf reads Robolectric's record of the last URL loaded, so the address is checked
        // without any page being fetched.
        assertEquals("http://127.0.0.1:8765/files/1008/publisher-page.html", shadowOf(view).getLastLoadedUrl());
        assertEquals("Publisher's Page", web.getSupportActionBar().getTitle());
        assertTrue(web.getSupportActionBar().isShowing());
        // A link in the page is loaded by the web view itself.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:8765/files/1004/interactive-atlas.zip"));
        web.onBackPressed();
        shelf.host.idle();

        // 1009 is downloaded before it is opened, whereas 1008 was opened directly.
        shelf.download(1009);
        web = (LannelorWebViewActivity) shelf.open(1009);
        view = web.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1:8765/files/1009/map-poster.png", shadowOf(view).getLastLoadedUrl());
        assertEquals("Map Poster", web.getSupportActionBar().getTitle());
    }

    @Test
    public void theSignInPageRedirectIsHandedToAppAuth() {
        // Host.api() runs first, as in PdfLibrary.signIn, so the API is up before the sign-in
        // screen starts.
        Host.api();
        Host host = new Host(null);
        host.start(new Intent(host.app, SignInActivity.class));
        host.current().findViewById(R.id.web_sign_in_button).performClick();
        host.idle();
        LannelorWebViewActivity web = (LannelorWebViewActivity) host.current();
        assertFalse(web.getSupportActionBar().isShowing());
        WebView view = web.findViewById(R.id.webview);
        String authorize = shadowOf(view).getLastLoadedUrl();
        // Only the part up to '?' is fixed; the request parameters after it are not checked.
        assertTrue(authorize, authorize.startsWith(LannelorApiUtil.getOAuthAuthorizeEndpoint() + "?"));

        // The authorize page redirects back to the app.
        WebViewClient client = shadowOf(view).getWebViewClient();
        String redirect = LannelorApiUtil.getOAuthRedirectURI() + "?code=abc&state=xyz";
        // A true result means the client handles the URL itself instead of letting the web view
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(view, redirect));
        assertTrue(web.isFinishing());
        // getNextStartedActivity returns the intent the activity started, so the hand-over is
        // checked without AppAuth running.
        Intent handOver = shadowOf(web).getNextStartedActivity();
        assertNotNull(handOver);
        assertEquals(RedirectUriReceiverActivity.class.getName(), handOver.getComponent().getClassName());
        // The whole redirect, including code and state, must reach AppAuth unchanged.
        assertEquals(redirect, handOver.getDataString());
    }
}

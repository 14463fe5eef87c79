/*
 * Opens the HTML reader on product 1004, a zip of pages served over HTTP by the reader's own
 * server. Pages get the app's scripts before the closing body tag, shared scripts come from the
 * assets, and unknown paths give 404. The LauncherUI bridge toggles the toolbar on single taps.
 * The WebView client keeps the book's own links and sends web and mail links out of the app. The
 * second test covers finding the index in a product folder, and which files are left unchanged.
 */
package za.co.lannelor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.R;
import za.co.lannelor.ui.reader.ReaderHTMLActivity;

/** The SNAP reader (product 1004, a zip of HTML pages) as the library opens it. */
@RunWith(RobolectricTestRunner.class)
public class SnapReaderTest {

    /**
     * Returns the body as UTF-8, or only the status code as text when it is not 200, so a missing
     * file compares equal to "404".
     */
    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != 200) {
            return connection.getResponseCode() + "";
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesTheIndexWithTheAppScriptsTapTogglesToolbarLinksLeave() throws Exception {
        Shelf shelf = new Shelf();
        shelf.download(1004);
        ReaderHTMLActivity reader = (ReaderHTMLActivity) shelf.open(1004);
        WebView page = reader.findViewById(R.id.reader_ctrl);
        String base = reader.server.getBaseUri();

        // The WebView is pointed at the zip's index page, which the local server serves with the
        // app's scripts before </body>; the shared scripts come from the APK's assets.
        assertEquals(base + "index.html", shadowOf(page).getLastLoadedUrl());
        String index = get(base + "index.html");
        assertTrue(index, index.contains("<h1>Interactive Atlas</h1>"));
        assertTrue(index, index.contains("<script src='/android-shared-js/lannelor.snap.2.0.0.js'"));
        // The app script has to sit before the closing body tag, so it is inserted into the page
        // rather than appended after it.
        assertTrue(index.indexOf("lannelor.2.0.0.js") < index.indexOf("</body>"));
        assertTrue(get(base + "shared-js/jquery-3.5.0.min.js").startsWith("/*! jQuery v3.5.0"));
        assertTrue(get(base + "android-shared-js/lannelor.snap.2.0.0.js").contains("onSingleTapDocument"));
        assertEquals("404", get(base + "missing.html"));

        // A single tap on the page: its script calls LauncherUI.onSingleTapDocument.
        View toolbar = reader.findViewById(R.id.app_bar);
        assertEquals(View.GONE, toolbar.getVisibility());
        // The object registered as LauncherUI is the activity itself, so the test calls the method
        // directly, as the page's script would.
        ReaderHTMLActivity bridge = (ReaderHTMLActivity) shadowOf(page).getJavascriptInterface("LauncherUI");
        bridge.onSingleTapDocument("{\"x\":20,\"y\":30}");
        shelf.host.idle();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertTrue(shelf.host.screen().contains("Interactive Atlas"));
        bridge.onSingleTapDocument("{\"x\":20,\"y\":30}");
        shelf.host.idle();
        assertEquals(View.GONE, toolbar.getVisibility());

        // Links: the book's own pages stay in the WebView, web links go to the browser, mail
        // links to a mail app.
        WebViewClient client = shadowOf(page).getWebViewClient();
        // false keeps a link in the WebView; true means the app handled it. The two handled links
        // leave as intents in host.left: a VIEW for the web link and a CHOOSER for mail, while the
        // reader stays in front.
        assertFalse(client.shouldOverrideUrlLoading(page, base + "page1.html"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://example.org/atlas"));
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:maps@example.org"));
        shelf.host.idle();
        String left = shelf.host.left.toString();
        assertEquals(left, 2, shelf.host.left.size());
        assertTrue(left, left.contains("act=android.intent.action.VIEW dat=https://example.org/"));
        assertTrue(left, left.contains("act=android.intent.action.CHOOSER"));
        assertEquals(ReaderHTMLActivity.class, shelf.host.current().getClass());
    }

    @Test
    public void findsTheIndexInTheProductFolderAndInjectsOnlyIntoPagesWithABodyEnd() throws Exception {
        Shelf shelf = new Shelf();
        File file = shelf.download(1004).getFile();
        // The zip has no root index, only Index.htm in a folder named after the product. The
        // stylesheet contains </body> but must come back unchanged, as must a page without a
        // closing body tag.
        Shelf.zip(file,
                "9780000001004/style.css", "p { color: red; } </body>",
                "9780000001004/Index.htm", "<html><body><iframe src=\"map.html\"/></body></html>",
                "9780000001004/plain.html", "<p>No closing tag</p>");
        ReaderHTMLActivity reader = (ReaderHTMLActivity) shelf.open(1004);
        String base = reader.server.getBaseUri();
        WebView page = reader.findViewById(R.id.reader_ctrl);
        assertEquals(base + "9780000001004/Index.htm", shadowOf(page).getLastLoadedUrl());

        String index = get(base + "9780000001004/Index.htm");
        // The self-closed iframe comes back as an open and close pair, so the served page is
        // rewritten, not only spliced.
        assertTrue(index, index.startsWith("<html><body><iframe src=\"map.html\"></iframe>\n<script"));
        assertTrue(index, index.endsWith("lannelor.snap.2.0.0.js' type='text/javascript' charset='utf-8'></script>\n</body></html>"));
        assertEquals("<p>No closing tag</p>", get(base + "9780000001004/plain.html"));
        assertEquals("p { color: red; } </body>", get(base + "9780000001004/style.css"));
        reader.onBackPressed();
        shelf.host.idle();

        // No index at the root or in the product's folder: the reader says so.
        Shelf.zip(file, "pages/index.html", "<html><body></body></html>");
        shelf.open(1004);
        assertTrue(shelf.host.screen(), shelf.host.screen().contains("Could not find index file."));
    }
}

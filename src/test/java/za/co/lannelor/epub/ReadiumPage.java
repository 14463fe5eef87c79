package za.co.lannelor.epub;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import za.co.lannelor.epub.JSInterface.JavascriptListener;

/**
 * Plays the part of Readium's page (readium-shared-js/reader.html) for the tests: under Robolectric
 * a WebView runs no JavaScript, so this shadow keeps every URL and script the app sends, finishes
 * the page load when the test says the page has loaded, and gives the test the LauncherUI bridge
 * to call as the page would. Used through {@code @Config(shadows = ReadiumPage.class)}.
 */
@Implements(WebView.class)
public class ReadiumPage extends ShadowWebView {
    @RealObject
    WebView view;
    public final List<String> sent = new ArrayList<>();
    public ValueCallback<String> lastCallback;

    public static ReadiumPage of(WebView view) {
        return Shadow.extract(view);
    }

    @Implementation
    protected void loadUrl(String url) {
        sent.add(url);
        super.loadUrl(url);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        sent.add(script);
        lastCallback = callback;
        super.evaluateJavascript(script, callback);
    }

    /** The page asked for last (reader.html) has loaded: the WebView tells the app's client. */
    public void loaded() {
        getWebViewClient().onPageFinished(view, getLastLoadedUrl());
    }

    public JavascriptListener bridge() {
        return (JavascriptListener) getJavascriptInterface("LauncherUI");
    }

    /** The last script sent that contains text, or null. */
    public String last(String text) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).contains(text)) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** The argument of the last ReadiumSDK.reader.openBook call. */
    public JSONObject openBook() throws Exception {
        String script = last("ReadiumSDK.reader.openBook(");
        return new JSONObject(script.substring(script.indexOf("openBook(") + 9, script.lastIndexOf(");});")));
    }

    /** Readium reports the open page: page (of pages) of the spine item idref at index. */
    public void show(String idref, int index, int page, int pages) {
        bridge().onPaginationChanged("{\"isFixedLayout\":false,\"spineItemCount\":3,\"openPages\":[{\"idref\":\""
                + idref + "\",\"spineItemIndex\":" + index + ",\"spineItemPageIndex\":" + page
                + ",\"spineItemPageCount\":" + pages + "}]}");
    }
}

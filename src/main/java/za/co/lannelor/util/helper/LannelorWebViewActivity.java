/*
 * Shows a URL in an in-app WebView under a toolbar. Callers start it through launchURL or
 * getLaunchIntent, which store the address in "extra.url"; onCreate reads it, falls back to the
 * intent's data URI, and configures the WebView. An "auth" extra hides the toolbar and sets a
 * fixed user agent, and navigation to the OAuth redirect URI is handed to AppAuth's
 * RedirectUriReceiverActivity before the activity closes. When a title extra is present, single
 * taps toggle the toolbar through gestureDetector.
 */
package za.co.lannelor.util.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.openid.appauth.RedirectUriReceiverActivity;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.util.api.LannelorApiUtil;

public class LannelorWebViewActivity extends AppCompatActivity {

    /**
     * Created in onCreate only when mustTouch is true; onTouchEvent depends on that.
     */
    public GestureDetector gestureDetector;
    /**
     * Cleared in onCreate when no title extra is given, and decides whether taps toggle the action
     * bar.
     */
    public boolean mustTouch = true;
    public boolean isAuth = false;

    @BindView(R.id.app_bar)
    protected Toolbar mAppBar;

    public static void launchURL(String url, Context context) {
        context.startActivity(getLaunchIntent(url, context));
    }

    public static Intent getLaunchIntent(String url, Context context) {
        Intent intent = new Intent(context, LannelorWebViewActivity.class);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, since
        // there is no existing task to join.
        if (!(context instanceof Activity))
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra.url", url);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        ButterKnife.bind(this);

        setSupportActionBar(mAppBar);

        isAuth = getIntent().getBooleanExtra("auth", false);

        String url = getIntent().getStringExtra("extra.url");
        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);

        // Lets the activity open from an intent that carries the address as its data URI rather
        // than in the extra.
        if (url == null)
            url = getIntent().getDataString();

        if (title == null)
            mustTouch = false; // Without a title, touches don't toggle the action bar

        WebView webView = findViewById(R.id.webview);

        // Remote inspection of page contents is switched on only in debuggable builds.
        boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (isDebuggable)
            WebView.setWebContentsDebuggingEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the redirect itself; returning
                // false lets every other URL load inside the WebView.
                if (url.startsWith(LannelorApiUtil.getOAuthRedirectURI())) {
                    // hand the redirect to the AppAuth receiver and close this activity
                    Intent intent = new Intent(LannelorApplication.one().getApplicationContext(), RedirectUriReceiverActivity.class);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    finish();
                    return true;
                }
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        // Overview mode plus a wide viewport fit pages to the screen width, and pinch zoom works
        // without on-screen zoom buttons.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        if (isAuth) {
            // Auth pages are loaded with a fixed user agent
            webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.1; Lannelor) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");
        }

        if (title != null)
            setTitle(title);

        ActionBar actionBar = getSupportActionBar();
        // Auth pages keep the bar hidden; other pages show it with an Up arrow, which
        // onOptionsItemSelected handles.
        if (actionBar != null && !isAuth) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (isAuth)
            actionBar.hide();

        webView.loadUrl(url);

        if (mustTouch) {
            // A single tap toggles the action bar
            gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        if (actionBar.isShowing()) actionBar.hide();
                        else actionBar.show();
                    }
                    return true;
                }
            });

            // Touches go to the detector and are then passed on to the WebView.
            webView.setOnTouchListener((v, event) -> { gestureDetector.onTouchEvent(event); return false; });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gives the detector the first chance at the event and falls back to the default handling
        // when it does not consume it.
        if (mustTouch)
            return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow closes the activity instead of navigating to a parent screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

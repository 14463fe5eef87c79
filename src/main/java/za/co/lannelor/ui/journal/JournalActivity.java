/*
 * Shows a product's highlights in a WebView that loads a bundled journal HTML page. onCreate gets
 * the product from the intent or from saved state and registers ClickCatcher as the page's
 * "JSInterface" bridge. onStart loads the page, unless highlights were already shown. When the
 * page finishes loading, the title and cover are pushed into it and an AnnotationLoader is
 * started. The loader returns a cursor through contentLoaded, and populateHighlights turns each
 * row into JSON and hands the array to the page. A click on a highlight comes back through
 * highlightClickedWithID, which returns that highlight's location as the activity result and
 * closes the activity.
 */
package za.co.lannelor.ui.journal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;

import org.apache.commons.lang.StringEscapeUtils;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.HighlightRepo;
import za.co.lannelor.repository.LocationRepo;
import za.co.lannelor.repository.NoteRepo;
import za.co.lannelor.util.JsonMappingUtil;
import za.co.lannelor.util.TrackingUtil;
import za.co.lannelor.util.loader.AnnotationLoader;
import za.co.lannelor.util.loader.ContentLoader;

public class JournalActivity extends AppCompatActivity implements ContentLoader.ContentLoaderInterface, ClickCatcherInterface
{
    /**
     * Comes from the "product" extra or from saved state and can be null, so the methods that use
     * it check for null first.
     */
    public Product product;

    @BindView(R.id.journal)
    protected WebView journalWebView;

    @BindView(R.id.loading)
    protected FrameLayout loadingContent;

    @BindView(R.id.main_content)
    protected LinearLayout mainContent;

    /**
     * Set once the first cursor has been rendered. After that, onStart skips reloading and
     * populateHighlights ignores any later cursor.
     */
    public Boolean populated = false;

    /**
     * Created at most once, in loadAnnotations. The null check there stops a second page-finished
     * callback from starting another loader.
     */
    public AnnotationLoader annotationLoader;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_journal);

        //bind the layout to this activity
        ButterKnife.bind(this);

        // A null bundle means a fresh launch, so the product comes from the intent. Otherwise it
        // is restored from the copy written in onSaveInstanceState.
        if(savedInstanceState == null)
        {
            Intent intent = getIntent();

            // finish() does not return, so the rest of onCreate still runs. getSerializableExtra
            // then yields null, and the later null checks handle it.
            if (!intent.hasExtra("product"))
                finish();

            product = (Product)intent.getSerializableExtra("product");
        }
        else
        {
            product = (Product)savedInstanceState.getSerializable("product");
        }

        // The bridge is registered here, before onStart loads the page, so the loaded page script
        // can call highlightClickedWithID.
        journalWebView.addJavascriptInterface(new ClickCatcher(this), "JSInterface");

        if(null != product)
        {
            TrackingUtil.trackOpenJournal(String.valueOf(product.getEntityId()));
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        journalWebView.onPause();
        // pauseTimers is process-wide, so JavaScript timers pause for every WebView. onResume
        // restores them with resumeTimers.
        journalWebView.pauseTimers();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        journalWebView.onResume();
        journalWebView.resumeTimers();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Lets a recreated activity restore the product in onCreate without the intent.
        outState.putSerializable("product", product);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Once the highlights are shown, the page already in the WebView is kept.
        if(populated)
            return;

        // The loading view stays up until populateHighlights swaps it back.
        loadingContent.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.GONE);

        // Loading the template starts the chain: page finished, then document info, then the
        // loader, then contentLoaded.
        loadJournalTemplate();
    }

    @Override
    public void onDestroy()
    {
        journalWebView.removeAllViews();
        journalWebView.destroyDrawingCache();
        journalWebView.destroy();
        journalWebView = null;

        annotationLoader = null;

        super.onDestroy();
    }

    public final void loadJournalTemplate()
    {
        // A new client replaces any earlier one each time the template is loaded.
        journalWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // Document info is sent before annotations are requested, so the page has its
                // title and cover before the highlights arrive.
                populateDocumentInfo();

                loadAnnotations();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url)
            {
                // The MIME type is guessed from the URL's extension. For example, "cover.png"
                // gives "image/png" and takes the PNG branch, while "cover.gif" gives "image/gif"
                // and falls back to default loading. A URL without a known extension gives null.
                String contentType = URLConnection.guessContentTypeFromName(url);

                if (null != contentType && contentType.startsWith("image"))
                {
                    try
                    {
                        // shouldInterceptRequest runs off the main thread, where Picasso's
                        // blocking get() is allowed. The image is fetched through Picasso and
                        // re-encoded into memory.
                        Bitmap bitmap = Picasso.get().load(url).get();

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();

                        if (contentType.endsWith("jpeg"))
                        {
                            // Quality 100 applies to JPEG. PNG encoding ignores the quality value.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        }
                        else if (contentType.endsWith("png"))
                        {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        }
                        else
                        {
                            return super.shouldInterceptRequest(view, url);
                        }

                        ByteArrayInputStream inputStream = new ByteArrayInputStream(stream.toByteArray());

                        return new WebResourceResponse(contentType, "UTF-8", inputStream);
                    }
                    catch (IOException e)
                    {
                        // After a failed fetch, control falls through to default loading of the
                        // URL.
                        Timber.w(e, "Unable to load image");
                    }
                }

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                super.onReceivedError(view, request, error);
                Timber.w(error.getDescription().toString());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                super.onReceivedHttpError(view, request, errorResponse);
                Timber.w(errorResponse.toString());
            }
        });

        // Remote WebView debugging is switched on only when the app is built debuggable.
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
            WebView.setWebContentsDebuggingEnabled(true);
        //load the page
        final WebSettings webSettings = journalWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Loading this bundled asset fires onPageFinished, which drives the rest of the load.
        journalWebView.loadUrl("file:///android_asset/shared-js/journal/index.html");
    }

    public final void populateDocumentInfo()
    {
        if(null == product)
            return;

        String title = product.getLabel();
        String imageURL = product.getProductImageURL();

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("title", title);
        jsonObject.addProperty("coverImage", imageURL);

        // escapeJavaScript escapes quotes and backslashes so the JSON fits inside the
        // single-quoted literal below. For example, {"title":"Tom's"} becomes
        // {\"title\":\"Tom\'s\"}.
        String json = StringEscapeUtils.escapeJavaScript(jsonObject.toString());

        String url = "javascript:snapHighlights.populateDocumentInfo('"+ json +"');";
        journalWebView.loadUrl(url);
    }

    public final void loadAnnotations()
    {
        // The loader gets this activity as its callback, so its results arrive in contentLoaded.
        if(null == annotationLoader && null != product)
        {
            LoaderManager loaderManager = LoaderManager.getInstance(JournalActivity.this);

            annotationLoader = new AnnotationLoader(loaderManager, JournalActivity.this, product.getEntityId(), JournalActivity.this);
        }
    }

    @Override
    public void resetContent()
    {

    }

    @Override
    public void contentLoaded(Cursor data)
    {
        populateHighlights(data);
    }

    public final void populateHighlights(Cursor data)
    {
        // Only the first cursor delivered is rendered. Later deliveries return here and leave the
        // page unchanged.
        if(populated)
            return;

        populated = true;

        // Rewinding to before the first row lets the loop visit every row, even if the cursor was
        // read before. An empty cursor yields "[]".
        data.moveToPosition(-1);

        JsonArray jsonArray = new JsonArray();

        while(data.moveToNext())
        {
            Highlight highlight = LannelorContract.Highlights.fromCursor(data);

            // Each row costs a note lookup and a location lookup inside toJson.
            JsonObject jsonObject = toJson(highlight);

            jsonArray.add(jsonObject);
        }

        // Escaped the same way as in populateDocumentInfo, so the array survives the single-quoted
        // JavaScript argument.
        String escapedString = StringEscapeUtils.escapeJavaScript(jsonArray.toString());

        String url = "javascript:";

        String s = "snapHighlights.buildHighlights('"+ escapedString +"');";

        url += s;
        journalWebView.loadUrl(url);

        // The view swap comes only after the highlights call has been queued to the page.
        loadingContent.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);
    }

    public final JsonObject toJson(Highlight highlight)
    {
        Note note = NoteRepo.findOneByHighlightGuid(highlight.getGuid());

        // The location is attached to the highlight before mapping, so the JSON can include it
        // along with the note.
        Location location = LocationRepo.findOneLocationByGuid(highlight.getLocationId());
        highlight.setLocation(location);

        return JsonMappingUtil.toJournalJsonObject(highlight, note, null);
    }

    @Override
    public void highlightClickedWithID(String guid)
    {
        // The guid comes from the page through ClickCatcher and is used to look up the highlight's
        // stored location.
        Highlight highlight = HighlightRepo.findOneBy(guid);
        Location location = LocationRepo.findOneLocationByGuid(highlight.getLocationId());

        Bundle bundle = new Bundle();
        // The caller receives a bundle under "result" that holds the type "highlight" and the
        // Location under "result".
        bundle.putSerializable("type", "highlight");
        bundle.putSerializable("result", location);

        Intent result = new Intent();
        result.putExtra("result", bundle);
        // setResult must come before finish() so the result reaches the caller.
        setResult(Activity.RESULT_OK, result);

        finish();
    }
}

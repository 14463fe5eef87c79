/*
 * Shows a zipped HTML book in a WebView by serving it from a local HTTP server on 127.0.0.1. The
 * server asks fileResolver for each requested path, which reads the entry from the archive and
 * decrypts it through snapReader, or opens a bundled asset for shared-js paths. HTML pages then
 * pass through preProcessor, which injects the app's scripts. onCreate builds the server and sets
 * up the WebView, loadReader opens the archive, finds the index page and starts the server, and
 * onReaderLoaded points the WebView at that page. unloadReader stops the server, and onDestroy
 * closes the archive and tears down the WebView.
 */
package za.co.lannelor.ui.reader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;

import nl.siegmann.epublib.util.IOUtil;
import nl.siegmann.epublib.util.StringUtil;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.domain.Location;
import za.co.lannelor.drm.snap.EncryptedSnapReader;
import za.co.lannelor.epub.server.EpubFileDescriptor;
import za.co.lannelor.epub.server.EpubServer;
import za.co.lannelor.epub.ui.widget.EpubChromeClient;
import za.co.lannelor.epub.ui.widget.EpubWebView;
import za.co.lannelor.epub.ui.widget.EpubWebViewClient;
import za.co.lannelor.util.LicenceUtil;
import za.co.lannelor.util.MimeTypeUtil;
import za.co.lannelor.util.ZipUtil;
import za.co.lannelor.util.helper.UrlHelper;

public class ReaderHTMLActivity extends ReaderActivity {
    /**
     * Set by loadReader to the name of the index entry it found, or null if none matched;
     * onReaderLoaded appends it to the server base URI.
     */
    public String mIndexFilename;

    @BindView(R.id.app_bar) @Nullable protected Toolbar mAppBar;
    @BindView(R.id.reader_ctrl) EpubWebView epubWebView;

    public Unbinder butterKnifeUnbinder;
    /**
     * The open book archive. It is null before loadReader and after closeBookFile, and while it is
     * null fileResolver answers every request with null.
     */
    public ZipFile bookFile;
    /**
     * Reads entries of bookFile through the licence key cipher; it is created in loadReader and
     * used by fileResolver for every archive entry.
     */
    public EncryptedSnapReader snapReader;
    /**
     * Created in onCreate, started at the end of loadReader and stopped in unloadReader.
     */
    public EpubServer server;

    /**
     * Reads the whole page into a UTF-8 string, rewrites it and hands back a new stream. If
     * reading or rewriting throws, the warning is logged and the stream it was given is returned
     * instead.
     */
    public final EpubServer.EpubHtmlPreprocessor preProcessor = new EpubServer.EpubHtmlPreprocessor() {
        @Override
        public InputStream handle(EpubFileDescriptor epubFileDescriptor, String request_path) {

            InputStream inputStream = epubFileDescriptor.getInputStream();
            try {
                String pageHtml = "";
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                    pageHtml = new String(IOUtil.toByteArray(inputStream), StandardCharsets.UTF_8);
                else
                    pageHtml = new String(IOUtil.toByteArray(inputStream), StandardCharsets.UTF_8);

                String newPageHtml = preparePageHtml(pageHtml);
                inputStream = new ByteArrayInputStream(newPageHtml.getBytes());
            } catch (Exception e) {
                Timber.w(e, "Cannot convert inputStream into string");
            }

            return inputStream;
        }

        // The regex splits a self-closing iframe: for <iframe src="a.html"/>, group 1 backtracks
        // to <iframe src="a.html" and group 2 is />, so the output is <iframe
        // src="a.html"></iframe>. Scripts go in before every </body>, so a page without one gets
        // none. The jQuery line loads the bundled copy only when window.jQuery is undefined, and
        // <\/script> keeps the inner tag from closing the outer script element early.
        public final String preparePageHtml(String pageHtml) {
            String output = pageHtml
                    .replaceAll("(<iframe[^>]*)(\\s*/>)", "$1></iframe>") // expand self-closing iframes into open/close tags
                    .replace("</body>",
                            "\n<script type=\"text/javascript\">window.jQuery || " +
                                    "document.write('<script src=\"/shared-js/jquery-3.5.0.min.js\" type=\"text/javascript\"><\\/script>')</script>\n" +
                                    "<script src='/android-shared-js/lannelor.2.0.0.js' type='text/javascript' charset='utf-8'></script>\n" +
                                    "<script src='/android-shared-js/lannelor.snap.2.0.0.js' type='text/javascript' charset='utf-8'></script>\n" +
                                    "</body>");
            return output;
        }
    };

    /**
     * Only the URI path is looked up. An archive entry takes precedence; a missing entry whose
     * path contains shared-js/ comes from the app assets, which is how the injected script URLs
     * are served. Directories, other misses and any exception all yield null.
     */
    public final EpubServer.EpubFileResolver fileResolver = new EpubServer.EpubFileResolver() {
        @Override
        public EpubFileDescriptor handle(Uri uri) {
            String entryPath = uri.getPath();// only the path part of the uri is used
            ZipEntry zipEntry = null;
            EpubFileDescriptor fileDescriptor = null;
            InputStream inputStream = null;
            if (bookFile == null) return fileDescriptor;

            zipEntry = bookFile.getEntry(entryPath);

            try {
                if (zipEntry == null) {
                    if (entryPath != null && entryPath.contains("shared-js/")) {
                        inputStream = getAssets().open(entryPath);
                        String mimeType = MimeTypeUtil.getMimeTypeFromFilePath(entryPath);
                        // Asset size is taken from available() on the fresh stream.
                        fileDescriptor = new EpubFileDescriptor(inputStream, entryPath, mimeType, inputStream.available());
                    } else {
                        Timber.w("Unable to load file - " + entryPath);
                    }
                } else if (!zipEntry.isDirectory()) {
                    String mimeType = MimeTypeUtil.getMimeTypeFromFilePath(entryPath);
                    // Archive content is read through snapReader, while the reported length comes
                    // from the entry's uncompressed size.
                    inputStream = snapReader.getInputStream(entryPath);
                    fileDescriptor = new EpubFileDescriptor(inputStream, entryPath, mimeType, zipEntry.getSize());
                }
            } catch (Exception ex) {
                Timber.w(ex, "Could not create epub file descriptor.");
            }
            
            return fileDescriptor;
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set content
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_snap);
        butterKnifeUnbinder = ButterKnife.bind(this);
        setSupportActionBar(mAppBar);
        setFullscreen(true);

        // The server is bound to the loopback address but is only started later, in loadReader.
        server = EpubServer.createWebServer(fileResolver, "127.0.0.1", preProcessor);

		//Set Webview Defaults
		epubWebView.setupDefaults();

        // Debug
        boolean debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        // Remote WebView debugging is switched on only when the app is built debuggable.
        if (debuggable) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Bind interface methods
        epubWebView.addJavascriptInterface(this, "LauncherUI");

        epubWebView.setWebChromeClient(new EpubChromeClient());

        // Gesture controls
        epubWebView.setGestureListener(new EpubWebView.EpubGestureListener() {
            @Override
            public boolean onSwipeLeft() {
                return true;
            }

            @Override
            public boolean onSwipeRight() {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                return false;
            }
        });

        epubWebView.setWebViewClient(new EpubWebViewClient() {
            public final Context ctx = ReaderHTMLActivity.this;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A URL outside the server base URI goes to UrlHelper first, and if it reports it
				// handled, the WebView does not load it. Local pages fall through to the default
				// handling.
				if (!isLocalResource(url) && UrlHelper.handleExternalUrl(url, ctx)) return true;
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Timber.d("onPageFinished: %s", url);
			}
        });

        //disable longclick text selection
        epubWebView.setLongClickable(false);
        // Consuming every long press stops text selection from starting.
        epubWebView.setOnLongClickListener(v -> true);

        // Scale 1 with overview mode and a wide viewport makes the WebView zoom out so the page
        // width fits the screen.
        epubWebView.setInitialScale(1);
        epubWebView.getSettings().setLoadWithOverviewMode(true);
        epubWebView.getSettings().setUseWideViewPort(true);
        // JavaScript is needed by the injected scripts and by the LauncherUI bridge.
        epubWebView.getSettings().setJavaScriptEnabled(true);

        epubWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        epubWebView.setScrollbarFadingEnabled(false);

        //hide cab, then show main content
        hideCab();
        mainContent.setVisibility(View.VISIBLE);
        loadingContent.setVisibility(View.GONE);
    }

    /**
     * This is a plain prefix test against the server base URI, and it is false while no server
     * exists.
     */
    public final boolean isLocalResource(String urlString) {
        return server != null && urlString.startsWith(server.getBaseUri());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (epubWebView != null) epubWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (epubWebView != null) epubWebView.onResume();
    }

    /**
     * This only closes the activity; no position is stored.
     */
    @Override
    public void rememberLastPosition() {
        finish();
    }

    @Override
    public void applyCurrentPageHighlights() {
    }

    @Override
    public void navigateToLocation(Location location) {
    }
    
    /**
     * Candidate index names are tried in the listed order: root index.html, then index.htm, then
     * the same pair inside a folder named after the product (for a product named Bio101,
     * Bio101/index.html). Any throwable closes the archive and is rethrown unchanged through
     * sneakyThrow, so checked exceptions need no throws clause.
     */
    @Override
    public void loadReader() {
        try {
            bookFile = new ZipFile(file);

            List<String> possibleIndexFilenames = Arrays.asList(
                    "index.html",
                    "index.htm",
                    product.getName() + "/index.html",
                    product.getName() + "/index.htm");

            ZipEntry indexZipEntry = ZipUtil.findZipEntry(bookFile, possibleIndexFilenames);

            Cipher licenceKeyCipher = LicenceUtil.getLicenceKeyCipher(licenceKey);
            snapReader = new EncryptedSnapReader(licenceKeyCipher, bookFile);

            // A null value here makes onReaderLoaded show the crash dialog instead of loading a
            // page.
            mIndexFilename = (indexZipEntry != null) ? indexZipEntry.getName() : null;

            if (server != null) server.start();

        } catch (Throwable thr) {
            closeBookFile();
            throw sneakyThrow(thr);
        }
    }

    @Override
    public void onReaderLoaded() {
        // The checks run in order (index name, server, WebView), and only the first failure is
        // reported. On success the URL is the base URI followed by the entry name.
        if (StringUtil.isEmpty(mIndexFilename)) showReaderCrashDialog("Could not find index file.");
        else if (server == null) showReaderCrashDialog("Could not start server.");
        else if (epubWebView == null) showReaderCrashDialog("Could not load webview.");
        else epubWebView.loadUrl(server.getBaseUri() + mIndexFilename);
    }

    @Override
    public void onDestroy() {
        // Here the archive is closed, then the bridge is removed and the WebView destroyed. This
        // must happen before unbind, which sets epubWebView to null.
        super.onDestroy();
        closeBookFile();
        if (epubWebView != null) {
            epubWebView.removeJavascriptInterface("LauncherUI");
            epubWebView.destroy();
        }
        butterKnifeUnbinder.unbind();
    }

     @Override
     public void unloadReader() {
         // Only the server is stopped here; the archive stays open until onDestroy.
         if (server != null) server.stop();
     }

     // JavaScript interface methods
    @JavascriptInterface
    public void onSingleTapDocument(String str) {
       // Page script calls this on the WebView's bridge thread rather than the UI thread, so the
       // toolbar toggle is posted with runOnUiThread. The string argument is ignored.
       Timber.d("onSingleTapDocument");
       runOnUiThread(this::toggleToolbar);
    }

    /**
     * Calling this twice does no harm, and bookFile is cleared even when close throws.
     */
    private void closeBookFile() {
        if (bookFile == null) return;
        try {
            bookFile.close();
        } catch (IOException e) {
            Timber.w(e, "Could not close book file.");
        }
        bookFile = null;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

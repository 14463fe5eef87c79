/*
 * Receives calls from the reader's JavaScript through @JavascriptInterface methods and passes them
 * on to an EpubJavascriptEventsListener, turning JSON strings into Highlight or JSONObject values
 * on the way. Pagination events update paginationInfo, which later supplies the page number
 * stamped on built highlights. onContentLoaded is forwarded only once per instance. WebView runs
 * these methods on a background thread, so listener code that touches views must move that work to
 * the UI thread.
 */
package za.co.lannelor.epub.JSInterface;

import android.webkit.JavascriptInterface;

import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;

import org.json.JSONException;
import org.json.JSONObject;
import org.readium.sdk.android.launcher.model.Page;
import org.readium.sdk.android.launcher.model.PaginationInfo;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.epub.pagination.PaginationListener;

public class JavascriptListener {
    public final Book book;
    public final EpubJavascriptEventsListener eventsListener;
    public final PaginationListener paginationListener;
    public final String assetId;
    /**
     * Null until the first pagination event; replaced on each successful parse and left unchanged
     * when parsing fails.
     */
    public PaginationInfo paginationInfo;

    /**
     * Starts true and turns false after the first onContentLoaded, so later content loads are not
     * forwarded.
     */
    public boolean wasLoading = true;

    public JavascriptListener(Book book, String assetId, PaginationListener paginationListener, EpubJavascriptEventsListener eventsListener) {
        this.book = book;
        this.assetId = assetId;
        this.paginationListener = paginationListener;
        this.eventsListener = eventsListener;
    }

    @JavascriptInterface
    public void onPaginationChanged(String currentPagesInfo) {
        Timber.d("onPaginationChanged: %s", currentPagesInfo);

        try {
            paginationInfo = PaginationInfo.fromJson(currentPagesInfo);
            // The new info is stored before the listener runs, so getCurrentPageIndex already
            // reflects these pages during the callback.
            paginationListener.onChapterPaginated(paginationInfo);
        } catch (Exception e) {
            Timber.w(e, "Error updating pagination.");
        }
    }

    @JavascriptInterface
    public void onSettingsApplied() {
        Timber.d("onSettingsApplied");
    }

    @JavascriptInterface
    public void onReaderInitialized() {
        Timber.d("onReaderInitialized");
    }

    @JavascriptInterface
    public void onContentLoaded() {
        Timber.d("onContentLoaded");
        if (wasLoading) {
            if (eventsListener != null) {
                eventsListener.onContentLoaded();
            }
            wasLoading = false;
        }
    }

    @JavascriptInterface
    public void onIsMediaOverlayAvailable(String data) {
        // Only the exact string "true" counts as available; any other value, including "True", is
        // false.
        final boolean isAvailable = data.equals("true");

        if (eventsListener != null) {
            eventsListener.reloadMenu(isAvailable, false);
        }
    }

    @JavascriptInterface
    public void onMediaOverlayStatusChanged(String data) {

        boolean isPlaying = false;

        // The status is read by substring instead of being parsed: {"isPlaying":true} gives true,
        // while a missing key or any other spelling gives false. The overlay is reported as
        // available in every case.
        if (data.contains("isPlaying")) {
            isPlaying = data.contains("\"isPlaying\":true");
        }

        if (eventsListener != null) {
            eventsListener.reloadMenu(true, isPlaying);
        }
    }

    @JavascriptInterface
    public void getBookmarkData(String data) {
        if (eventsListener != null) {
            eventsListener.onBookmarkCreated(data);
        }
    }

    @JavascriptInterface
    public void onSingleTapDocument(String data) {
        if (eventsListener != null) {
            eventsListener.onSingleTapDocument(data);
        }
    }

    @JavascriptInterface
    public void onHighlightCreated(String json) {
        try {
            Timber.d("onHighlightCreated: %s", json);

            // Malformed JSON yields a null highlight, and nothing is forwarded; other failures are
            // caught and logged here.
            final Highlight highlight = buildHighlightFromJson(json);
            if (highlight != null) {
                eventsListener.onHighlightCreated(highlight);
            }
        } catch (Exception e) {
            Timber.w(e, "Error handling highlight.");
        }
    }

    /**
     * Every key read here is required. A missing key or bad JSON logs and returns null, while
     * exceptions other than JSONException reach the caller.
     */
    public final Highlight buildHighlightFromJson(String json) {
        Highlight highlight = null;

        try {
            final JSONObject jsonHighlight = new JSONObject(json);
            final JSONObject jsonLocation = jsonHighlight.getJSONObject("location");

            // The current user's id becomes both the numeric owner id and the string user id.
            final int userId = LannelorApplication.getAuthCredentials().getUserId();
            final int currentPageIndex = getCurrentPageIndex();

            // idref may be a manifest id or an href; the location stores the href of the resolved
            // resource.
            Resource epubResource = book.getResources().getByIdOrHref(jsonHighlight.getString("idref"));

            highlight = new Highlight();
            // A new highlight starts undeleted at version 1.
            highlight.setDeleted(false);
            highlight.setGuid(jsonHighlight.getString("id"));
            highlight.setColor(jsonHighlight.getString("color"));
            highlight.setVersion(1L);
            highlight.setOwnerId(userId);
            highlight.setUserId(String.valueOf(userId));
            highlight.setAssetId(assetId);
            // The location's id serves both as the highlight's location id and as the location's
            // own guid.
            highlight.setLocationId(jsonLocation.getString("id"));

            final Location location = new Location();
            location.setGuid(jsonLocation.getString("id"));
            location.setPosition(jsonLocation.getString("position"));
            location.setPage(currentPageIndex);
            location.setStart(jsonLocation.getInt("start"));
            location.setEnd(jsonLocation.getInt("end"));
            location.setFile(epubResource.getHref());
            location.setPreText(jsonLocation.getString("preText"));
            location.setPostText(jsonLocation.getString("postText"));
            location.setText(jsonLocation.getString("text"));
            location.setCfi(jsonLocation.getString("cfi"));

            highlight.setLocation(location);
        } catch (JSONException e) {
            Timber.w(e, "Could not create highlight");
        }

        return highlight;
    }

    public int getCurrentPageIndex() {
        // Page 1 is returned until pagination has been reported. After that only the first open
        // page counts; e.g. reflowable page index 4 of the current spine item gives 4.
        int currentPage = 1;

        // fixed layout uses the spine item index, reflowable the page index within the spine item
        if (paginationInfo != null) {
            final List<Page> openPages = paginationInfo.getOpenPages();
            final Page page = openPages.get(0);

            if (paginationInfo.isFixedLayout()) {
                currentPage = page.getSpineItemIndex();
            } else {
                currentPage = page.getSpineItemPageIndex();
            }
        }

        return currentPage;
    }

    @JavascriptInterface
    public void onSearchTextSelected(String data) {
        if (eventsListener != null) {
            eventsListener.onSearchTextSelected(data);
        }
    }

    @JavascriptInterface
    public void onTextSelectPrepared(String data, String selection) {
        // The listener is checked before parsing, so no highlight is built when nobody would
        // receive it.
        if (eventsListener != null) {
            final Highlight highlight = buildHighlightFromJson(data);
            if (highlight != null) {
                eventsListener.onTextSelectPrepared(highlight, selection);
            }
        }
    }

    @JavascriptInterface
    public void onSingleTapAnnotation(String json) {
        try {
            Timber.d("Tapped annotation. %s", json);
            final JSONObject jsonAnnotation = new JSONObject(json);

            // Invalid JSON is logged and not forwarded.
            eventsListener.onSingleTapAnnotation(jsonAnnotation);
        } catch (Exception e) {
            Timber.w(e, "Error selecting highlight.");
        }
    }

    @JavascriptInterface
    public void openContent(String data) {
        try {
            Timber.d("opening content %s", data);

            eventsListener.openContent(data);
        } catch (Exception e) {
            Timber.w(e, "Error opening content");
        }
    }

    @JavascriptInterface
    public void onInvalidAnnotation(String data) {
        // Invalid annotations are only logged; the events listener is not told.
        Timber.w("invalid annotation. %s", data);
    }

    @JavascriptInterface
    public void onHighlightUpdateCfi(String guid, String updatedCfi) {
        // The guid and new CFI are passed through unchanged.
        eventsListener.onHighlightUpdateCfi(guid, updatedCfi);
    }

    @JavascriptInterface
    public void onTextSelectionChanged(String textSelection) {
        Timber.d("onTextSelectionChanged: %s", textSelection);

        eventsListener.onTextSelectionChanged(textSelection);
    }
}

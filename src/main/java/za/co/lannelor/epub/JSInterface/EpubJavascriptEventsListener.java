/*
 * Callbacks that JavascriptListener forwards reader-page events to: content loading, text
 * selection, highlights and annotations, taps, bookmarks, search text, media-overlay menu state
 * and opening linked content.
 */
package za.co.lannelor.epub.JSInterface;

import org.json.JSONObject;

import za.co.lannelor.domain.Highlight;

public interface EpubJavascriptEventsListener {
    void onContentLoaded();

    void onTextSelectionChanged(String selectedText);

    void onTextSelectPrepared(Highlight highlight, String selectedText);

    void reloadMenu(boolean hasMediaOverlay, boolean isPlaying);

    void onSingleTapDocument(String data);

    void onSingleTapAnnotation(JSONObject annotation);

    void onBookmarkCreated(String bookmark);

    void onSearchTextSelected(String searchText);

    void onHighlightCreated(Highlight highlight);

    void openContent(String url);

    void onHighlightUpdateCfi(String guid, String cfi);
}

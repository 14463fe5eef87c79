/**
 * Stand-in for Readium SDK launcher's ReadiumJSApi (not served here), with the calls this reader
 * adds. Each call becomes a "javascript:(function(){...})()" URL handed to the JSLoader, which
 * loads it into the WebView holding readium-shared-js/reader.html. Readium's own calls go to
 * ReadiumSDK.reader (navigation and openBook wait for the document to be ready); the reader's own
 * calls go to the Lannelor object of its page script. Results come back through the LauncherUI
 * bridge (e.g. getBookmarkData, onTextSelectPrepared, onHighlightCreated).
 */
package org.readium.sdk.android.launcher.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import za.co.lannelor.epub.readium.model.Package;

public class ReadiumJSApi {

    public interface JSLoader {
        void loadJS(String javascript);
    }

    public final JSLoader jsLoader;

    public ReadiumJSApi(JSLoader jsLoader) {
        this.jsLoader = jsLoader;
    }

    public void openBook(Package aPackage, ViewerSettings viewerSettings, OpenPageRequest openPageRequest) {
        JSONObject openBookData = new JSONObject();
        try {
            openBookData.put("package", aPackage.toJSON());
            openBookData.put("settings", viewerSettings.toJSON());
            openBookData.put("openPageRequest", openPageRequest.toJSON());
        } catch (JSONException e) {
            Timber.w(e, "Could not build openBook data");
        }
        loadJSOnReady("ReadiumSDK.reader.openBook(" + openBookData + ");");
    }

    public void updateSettings(ViewerSettings viewerSettings) {
        loadJSOnReady("ReadiumSDK.reader.updateSettings(" + viewerSettings.toJSON() + ");");
    }

    public void openPageLeft() {
        loadJS("ReadiumSDK.reader.openPageLeft();");
    }

    public void openPageRight() {
        loadJS("ReadiumSDK.reader.openPageRight();");
    }

    public void openSpineItemPage(String idref, int pageIndex) {
        loadJSOnReady("ReadiumSDK.reader.openSpineItemPage(" + quote(idref) + ", " + pageIndex + ");");
    }

    public void openSpineItemElementCfi(String idref, String elementCfi) {
        loadJSOnReady("ReadiumSDK.reader.openSpineItemElementCfi(" + quote(idref) + ", " + quote(elementCfi) + ");");
    }

    public void openSpineItemElementId(String idref, String elementId) {
        loadJSOnReady("ReadiumSDK.reader.openSpineItemElementId(" + quote(idref) + ", " + quote(elementId) + ");");
    }

    /**
     * The bookmark data comes back through LauncherUI.getBookmarkData.
     */
    public void bookmarkCurrentPage() {
        loadJS("window.LauncherUI.getBookmarkData(ReadiumSDK.reader.bookmarkCurrentPage());");
    }

    public void nextMediaOverlay() {
        loadJSOnReady("ReadiumSDK.reader.nextMediaOverlay();");
    }

    public void previousMediaOverlay() {
        loadJSOnReady("ReadiumSDK.reader.previousMediaOverlay();");
    }

    public void toggleMediaOverlay() {
        loadJSOnReady("ReadiumSDK.reader.toggleMediaOverlay();");
    }

    /**
     * highlights: one map per highlight (ID, COLOR, TEXT, POSITION, CFI, START, END, NOTE, LINK or
     * RESOURCE, IDREF, HREF), sent as a JSON array.
     */
    public void applyHighlights(List highlights) {
        loadJS("Lannelor.applyHighlights(" + new JSONArray(highlights) + ");");
    }

    public void removeHighlight(String id) {
        loadJS("Lannelor.removeHighlight(" + quote(id) + ");");
    }

    /**
     * Highlights the selection in color; the page reports it through LauncherUI.onHighlightCreated.
     */
    public void highlightSelected(String color) {
        loadJS("Lannelor.highlightSelected(" + quote(color) + ");");
    }

    /**
     * Like highlightSelected, but the page answers through LauncherUI.onTextSelectPrepared with the
     * highlight and type (TEXT, LINK or RESOURCE).
     */
    public void prepareSelectedText(String color, String type) {
        loadJS("Lannelor.prepareSelectedText(" + quote(color) + ", " + quote(type) + ");");
    }

    public void highlightSearchResult(String term, int indexInChapter) {
        loadJS("Lannelor.highlightSearchResult(" + quote(term) + ", " + indexInChapter + ");");
    }

    public void clearSearchResult() {
        loadJS("Lannelor.clearSearchResult();");
    }

    public void configureSelection() {
        loadJS("Lannelor.configureSelection();");
    }

    public void preventScroll() {
        loadJS("Lannelor.preventScroll();");
    }

    /**
     * The page reports selection changes to LauncherUI.onTextSelectionChanged, which forwards them
     * to eventsListener.
     */
    public void setupTextSelectListener(Object eventsListener) {
        loadJS("Lannelor.setupTextSelectListener();");
    }

    public void setLightMode(boolean lightMode) {
        loadJS("Lannelor.setLightMode(" + lightMode + ");");
    }

    public void setFontName(String fontName) {
        loadJS("Lannelor.setFontName(" + quote(fontName) + ");");
    }

    public void pauseAllVideos() {
        loadJS("Lannelor.pauseAllVideos();");
    }

    /**
     * orientation: Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2).
     */
    public void orientationChanged(int orientation) {
        loadJS("Lannelor.orientationChanged(" + orientation + ");");
    }

    public static String quote(String value) {
        return JSONObject.quote(value);
    }

    public final void loadJSOnReady(String script) {
        loadJS("$(document).ready(function () {" + script + "});");
    }

    public final void loadJS(String script) {
        jsLoader.loadJS("javascript:(function(){" + script + "})()");
    }
}

/*
 * Builds a JSON description of an epublib Book. toJSON writes the root URLs and the book-wide
 * rendition layout, then nests the spine from getSpine and the media-overlay block from
 * getMediaOverlay. All three read the same Book held in the book field. The root URLs come from
 * setRootUrls, which must be called before toJSON for them to appear. JSON errors are logged, and
 * the partly filled object is still returned.
 */
package za.co.lannelor.epub.readium.model;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Metadata;
import nl.siegmann.epublib.domain.RenditionLayout;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.epub.SmilParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Package {

    public Book book;

    /**
     * Base URLs written into the JSON; _rootUrlMO is optional and is emitted only when it is not
     * null.
     */
    public String _rootUrl;
    public String _rootUrlMO;

    public Package(Book b) {
        book = b;
    }

    public void setRootUrls(String rootUrl, String rootUrlMO) {
        _rootUrl = rootUrl;
        _rootUrlMO = rootUrlMO;
    }

    /**
     * A JSONException stops the filling at the step that failed, but everything put so far is
     * still returned.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        try {
            Metadata metadata = book.getMetadata();
            // The book-wide layout is read once here and passed into getSpine, so every spine item
            // repeats these same four values rather than carrying its own.
            RenditionLayout renditionLayout = metadata.getRenditionLayout();

            result.put("rootUrl", _rootUrl);
            if(_rootUrlMO != null) {
                result.put("rootUrlMO", _rootUrlMO);
            }

            result.put("rendition_layout", renditionLayout.getLayout());
            result.put("rendition_flow", renditionLayout.getFlow());
            result.put("rendition_orientation", renditionLayout.getOrientation());
            result.put("rendition_spread", renditionLayout.getSpread());


            // -- Spine --
            result.put("spine", getSpine(renditionLayout));

            // -- Media Overlays --
            result.put("media_overlay", getMediaOverlay(metadata));

        } catch (JSONException ex) {
            Timber.w(ex);
        }

        return result;
    }

    /**
     * Emits one item per spine reference, in spine order, and always sets direction to "ltr". Each
     * item holds the resource's id, href, title and media type, the linear flag as "yes" or "no",
     * and its media overlay id. For a spine of two chapters, items has two entries, and each
     * copies the layout passed in.
     */
    public final JSONObject getSpine(RenditionLayout renditionLayout) {
        JSONObject spine = new JSONObject();
        try {
            Spine spineRefs = book.getSpine();
            JSONArray elements = new JSONArray();

            for(SpineReference spineReference : (List<SpineReference>) spineRefs.getSpineReferences()) {
                Resource r = spineReference.getResource();
                JSONObject item = new JSONObject();
                item.put("title", r.getTitle());
                item.put("idref", r.getId());
                item.put("href", r.getHref());
                // getMediaType() is dereferenced here, so every spine resource needs a media type.
                item.put("media_type", r.getMediaType().toString());
                // With org.json, putting a null value removes the key, so items carry no
                // page_spread entry.
                item.put("page_spread", null);
                item.put("rendition_layout", renditionLayout.getLayout());
                item.put("rendition_flow", renditionLayout.getFlow());
                item.put("rendition_orientation", renditionLayout.getOrientation());
                item.put("rendition_spread", renditionLayout.getSpread());

                item.put("linear", spineReference.isLinear() ? "yes" : "no");

                item.put("media_overlay_id", r.getMediaOverlay());

                elements.put(item);
            }

            spine.put("items", elements);
            spine.put("direction", "ltr");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return spine;
    }

    /**
     * Builds the media_overlay block. Duration and active class come from the metadata's extra
     * properties, keyed by media: QNames. SMIL models are parsed from the book's resources and
     * media items, and two fixed lists of structural names are added.
     */
    public final JSONObject getMediaOverlay(Metadata metadata) {
        JSONObject media_overlay = new JSONObject();
        Resources resources = book.getResources();
        List mediaMetadata = metadata.getMediaItems();

        // -- Media Overlays --
        try {
            // Fixed list sent as skippables; it is the same for every book.
            JSONArray jSkippables = new JSONArray(Arrays.asList(
                    "sidebar",
                    "practice",
                    "marginalia",
                    "annotation",
                    "help",
                    "note",
                    "footnote",
                    "rearnote",
                    "table",
                    "table-row",
                    "table-cell",
                    "list",
                    "list-item",
                    "pagebreak")
            );

            // Fixed list sent as escapables, also the same for every book; many names here also
            // appear in the skippables list.
            JSONArray jEscapables = new JSONArray(Arrays.asList(
                    "sidebar",
                    "bibliography",
                    "toc",
                    "loi",
                    "appendix",
                    "landmarks",
                    "lot",
                    "index",
                    "colophon",
                    "epigraph",
                    "conclusion",
                    "afterword",
                    "warning",
                    "epilogue",
                    "foreword",
                    "introduction",
                    "prologue",
                    "preface",
                    "preamble",
                    "notice",
                    "errata",
                    "copyright-page",
                    "acknowledgments",
                    "other-credits",
                    "titlepage",
                    "imprimatur",
                    "contributors",
                    "halftitlepage",
                    "dedication",
                    "help",
                    "annotation",
                    "marginalia",
                    "practice",
                    "note",
                    "footnote",
                    "rearnote",
                    "footnotes",
                    "rearnotes",
                    "bridgehead",
                    "page-list",
                    "table",
                    "table-row",
                    "table-cell",
                    "list",
                    "list-item",
                    "glossary")
            );


            Map props = metadata.getOtherProperties();

            // A property missing from the map yields null, which org.json drops, so duration or
            // playbackActiveClass may be absent from the output.
            media_overlay.put("duration", props.get(new QName("media:duration")));
            media_overlay.put("playbackActiveClass", props.get(new QName("media:active-class")));
            media_overlay.put("smil_models", SmilParser.parseSMILModels(resources, mediaMetadata));
            media_overlay.put("skippables", jSkippables);
            media_overlay.put("escapables", jEscapables);
        } catch (JSONException ex){
            Timber.w(ex);
        }
        return media_overlay;
    }

}

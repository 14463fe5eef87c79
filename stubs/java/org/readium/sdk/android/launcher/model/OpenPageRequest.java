/**
 * Stand-in for Readium SDK launcher's OpenPageRequest (not served here): where openBook opens,
 * sent as openPageRequest. fromJSON also reads the bookmark data readium returns from
 * bookmarkCurrentPage ({"idref":..,"contentCFI":..}), which the reader stores as its position.
 */
package org.readium.sdk.android.launcher.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenPageRequest {
    public final String idref;
    public final Integer spineItemPageIndex;
    public final String elementCfi;
    public final String elementId;

    public OpenPageRequest(String idref, Integer spineItemPageIndex, String elementCfi, String elementId) {
        this.idref = idref;
        this.spineItemPageIndex = spineItemPageIndex;
        this.elementCfi = elementCfi;
        this.elementId = elementId;
    }

    public static OpenPageRequest fromIdref(String idref) {
        return new OpenPageRequest(idref, 0, null, null);
    }

    public static OpenPageRequest fromJSON(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Integer spineItemPageIndex = object.has("spineItemPageIndex") ? object.getInt("spineItemPageIndex") : null;
        String cfi = object.optString("elementCfi", object.optString("contentCFI", object.optString("cfi", null)));
        return new OpenPageRequest(object.optString("idref", null), spineItemPageIndex, cfi,
                object.optString("elementId", null));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("idref", idref);
        object.put("spineItemPageIndex", spineItemPageIndex);
        object.put("elementCfi", elementCfi);
        object.put("elementId", elementId);
        return object;
    }
}

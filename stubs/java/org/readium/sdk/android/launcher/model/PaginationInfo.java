/**
 * Stand-in for Readium SDK launcher's PaginationInfo (not served here): the paginationInfo JSON
 * readium passes to LauncherUI.onPaginationChanged, e.g.
 * {"isFixedLayout":false,"spineItemCount":3,"openPages":[{"idref":"ch1","spineItemIndex":1,
 * "spineItemPageIndex":0,"spineItemPageCount":4}]}.
 */
package org.readium.sdk.android.launcher.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaginationInfo {
    public final boolean fixedLayout;
    public final int spineItemCount;
    public final List<Page> openPages = new ArrayList<>();

    public PaginationInfo(boolean fixedLayout, int spineItemCount) {
        this.fixedLayout = fixedLayout;
        this.spineItemCount = spineItemCount;
    }

    public static PaginationInfo fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        PaginationInfo paginationInfo = new PaginationInfo(object.optBoolean("isFixedLayout"), object.optInt("spineItemCount"));
        JSONArray pages = object.optJSONArray("openPages");
        if (pages != null) {
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                paginationInfo.openPages.add(new Page(page.optInt("spineItemPageIndex"), page.optInt("spineItemPageCount"),
                        page.optString("idref", null), page.optInt("spineItemIndex")));
            }
        }
        return paginationInfo;
    }

    public List<Page> getOpenPages() {
        return openPages;
    }

    public boolean isFixedLayout() {
        return fixedLayout;
    }
}

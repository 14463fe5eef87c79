/*
 * Holds reader display options that cannot change after construction: spread, scroll, font size,
 * column gap, light mode, font name and pagination. toJSON maps each enum to a fixed string and
 * writes every setting except the pagination mode, which is exposed only through its getter and
 * toString.
 */
package org.readium.sdk.android.launcher.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewerSettings {
    public enum SyntheticSpreadMode {
        AUTO, DOUBLE, SINGLE
    }

    public enum ScrollMode {
        AUTO, DOCUMENT, CONTINUOUS
    }

    public enum PaginationMode {
        DIGITAL, PRINT
    }

    public final SyntheticSpreadMode mSyntheticSpreadMode;
    public final ScrollMode mScrollMode;
    public final int mFontSize;
    public final int mColumnGap;
    public final boolean mLightMode;
    public final String mFontName;
    public final PaginationMode mPaginationMode;

    /**
     * No argument is checked. A null spread or scroll mode makes the switch in toJSON throw
     * NullPointerException.
     */
    public ViewerSettings(SyntheticSpreadMode syntheticSpreadMode, ScrollMode scrollMode, int fontSize, int columnGap,boolean lightMode, String fontName, PaginationMode paginationMode) {
        this.mSyntheticSpreadMode = syntheticSpreadMode;
        this.mScrollMode = scrollMode;
        this.mFontSize = fontSize;
        this.mColumnGap = columnGap;
        this.mLightMode = lightMode;
        this.mFontName=fontName;
        this.mPaginationMode = paginationMode;
    }

    public ScrollMode getScrollMode() {
        return mScrollMode;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public boolean isLightMode() {
        return mLightMode;
    }

    public String getFontName() {
        return mFontName;
    }

    public JSONObject toJSON() {
        JSONObject viewerSettingsJsonObject = new JSONObject();
        String spread;
        // Every constant has a case, so the default branch is reached only if constants are added
        // without a matching case here.
        switch (mSyntheticSpreadMode) {
            case AUTO:
                spread = "auto";
                break;
            case SINGLE:
                spread = "single";
                break;
            case DOUBLE:
                spread = "double";
                break;
            default:
                spread = "";
        }
        try {
            viewerSettingsJsonObject.put("syntheticSpread", spread);
            String scroll;
            // CONTINUOUS is written as "scroll-continuous" and DOCUMENT as "scroll-doc"; only AUTO
            // keeps its lower-case name.
            switch (mScrollMode) {
                case AUTO:
                    scroll = "auto";
                    break;
                case CONTINUOUS:
                    scroll = "scroll-continuous";
                    break;
                case DOCUMENT:
                    scroll = "scroll-doc";
                    break;
                default:
                    scroll = "";
            }
            viewerSettingsJsonObject.put("scroll", scroll);
            // Numbers and the flag are written as given, with no range checks; a null font name
            // leaves the key out, because JSONObject.put with a null value removes the key.
            viewerSettingsJsonObject.put("fontSize", mFontSize);
            viewerSettingsJsonObject.put("columnGap", mColumnGap);
            viewerSettingsJsonObject.put("lightMode", mLightMode);
            viewerSettingsJsonObject.put("fontName", mFontName);

        } catch (JSONException je) {
            // JSONException is a checked exception; sneakyThrow rethrows the same object without
            // wrapping it, so callers may receive a JSONException that toJSON does not declare.
            // The leading throw only tells the compiler that this path ends here, because
            // sneakyThrow never returns.
            throw ViewerSettings.<RuntimeException>sneakyThrow(je);
        }

        return viewerSettingsJsonObject;
    }

    @Override
    public String toString() {
        return "ViewerSettings{" +
                "mSyntheticSpreadMode=" + mSyntheticSpreadMode +
                ", mScrollMode=" + mScrollMode +
                ", mFontSize=" + mFontSize +
                ", mColumnGap=" + mColumnGap +
                ", mLightMode=" + mLightMode +
                ", mFontName=" + mFontName +
                ", mPaginationMode=" + mPaginationMode +
                '}';
    }

    public PaginationMode getPaginationMode() {
        return mPaginationMode;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is unchecked and erased at runtime, so it cannot fail. T is inferred as
        // RuntimeException at the call site, which is why no throws clause is required.
        throw (T) throwable;
    }

}

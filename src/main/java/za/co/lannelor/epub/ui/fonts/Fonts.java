/*
 * Keeps a lazily built, shared list of the offered fonts, with Default first, and looks fonts up
 * by their font name.
 */
package za.co.lannelor.epub.ui.fonts;

import java.util.ArrayList;

public abstract class Fonts {

    public static ArrayList mFonts;

    public static ArrayList fonts() {
        // The list is built on the first call only; later calls return the same instance.
        if (mFonts == null) {
            mFonts = new ArrayList<>();
            mFonts.add(new EPubFont("Default", "Default"));
            mFonts.add(new EPubFont("Avenir Book", "Avenir-Book"));
            mFonts.add(new EPubFont("Baskerville", "Baskerville"));
            mFonts.add(new EPubFont("Georgia", "Georgia"));
            mFonts.add(new EPubFont("Gill Sans", "GillSans"));
            mFonts.add(new EPubFont("Helvetica", "Helvetica"));
            mFonts.add(new EPubFont("Helvetica Neue", "HelveticaNeue"));
            mFonts.add(new EPubFont("Iowan Old Style - Roman", "IowanOldStyle-Roman"));
            mFonts.add(new EPubFont("Open Dyslexic", "OpenDyslexicAlta-Regular"));
            mFonts.add(new EPubFont("Palatino", "Palatino-Roman"));
            mFonts.add(new EPubFont("Times New Roman PSMT", "TimesNewRomanPSMT"));
            mFonts.add(new EPubFont("Verdana", "Verdana"));
        }
        return mFonts;
    }

    /**
     * Returns the whole entry, not only its label, by a linear search on fontName. For
     * "Palatino-Roman" it gives the Palatino entry; for an unknown name or null it gives the
     * Default entry at index 0.
     */
    public static EPubFont getDisplayName(String fontName) {
        for (int i = 0; i < fonts().size(); i++) {
            EPubFont font = (EPubFont) fonts().get(i);
            if (font.fontName.equals(fontName)) {
                return font;
            }
        }
        // Unknown font name: fall back to the 1st font 'Default'
        return (EPubFont) fonts().get(0);
    }
}

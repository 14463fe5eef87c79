/*
 * Pairs a font's label for display with the font name it maps to.
 */
package za.co.lannelor.epub.ui.fonts;

public class EPubFont {

    public String displayName;
    public String fontName;

    public EPubFont(String displayName, String fontName) {
        this.displayName = displayName;
        this.fontName = fontName;
    }
}

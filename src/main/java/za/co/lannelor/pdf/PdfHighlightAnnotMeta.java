/*
 * Turns a highlight annotation into four plain strings: the selected text, the id, the quad
 * coordinates and the RGB colour. Each getter catches library errors instead of propagating them.
 * The constructor first wraps the annotation as text markup. If that fails, all fields are set to
 * empty; otherwise each getter fills one field. isValid then reports whether quads, colour and
 * selection are all non-empty.
 */
package za.co.lannelor.pdf;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.ColorPt;
import com.soldebex.pdf.QuadPoint;
import com.soldebex.pdf.annots.TextMarkup;
import com.soldebex.pdf.utils.Utils;
import com.soldebex.sdf.Obj;

import org.apache.commons.lang.StringUtils;

public class PdfHighlightAnnotMeta {

    public String color;
    public String quads;
    public String selection;
    public String highlightId;

    public PdfHighlightAnnotMeta(Annot highlight) {

        TextMarkup annotation = null;
        try {
            annotation = new TextMarkup(highlight);
        } catch (Exception e) {
            //not interested in logging
        }

        // If wrapping threw, all four fields are empty, so isValid returns false.
        if (annotation == null) {
            quads = "";
            color = "";
            selection = "";
            highlightId = "";
        } else {
            selection = getText(annotation);
            highlightId = getID(highlight);
            quads = getQuads(annotation);
            color = getColor(annotation);
        }
    }

    public final String getText(TextMarkup annotation) {
        String text = "";
        try {
            String contents = annotation.getContents();
            if (!contents.equals("")) {
                text = contents;
            } else { // fall back to the selection stored in the annotation's metadata
                text = getMetaValue(annotation.getSDFObj(), "sel");
            }
        } catch (Exception e) {
            //not interested in logging
        }
        return text;
    }

    public final String getQuads(TextMarkup annotation) {
        String quads = "";
        try {
            for (int j = 0, l = annotation.getQuadPointCount(); j < l; j++) {
                QuadPoint quadPoint = annotation.getQuadPoint(j);
                // Each quad adds its four corners as x,y pairs, each value prefixed by a comma, so
                // one quad contributes eight numbers.
                quads = quads + "," + quadPoint.p1.x + "," + quadPoint.p1.y;
                quads = quads + "," + quadPoint.p2.x + "," + quadPoint.p2.y;
                quads = quads + "," + quadPoint.p3.x + "," + quadPoint.p3.y;
                quads = quads + "," + quadPoint.p4.x + "," + quadPoint.p4.y;
            }
            // With no quads the string is empty and substring(1) throws, so the catch returns an
            // empty string.
            quads = quads.substring(1);  // remove first comma
        } catch (Exception e) {
            //not interested in logging
            return "";
        }
        return quads;
    }

    public final String getColor(Annot annotation) {
        String color = "";
        try {
            ColorPt colorPt = annotation.getColorAsRGB();
            int colorInRgba = Utils.colorPt2color(colorPt);
            // For a value whose top byte is ff, such as 0xff3366cc, the hex is ff3366cc, and
            // dropping two characters leaves 3366cc.
            color = Integer.toHexString(colorInRgba).substring(2);
            //note: if we need alpha value, we can substring from 0, currently discarding
        } catch (Exception e) {
            //not interested in logging
        }
        return color;
    }

    public final String getID(Annot annotation){
        String highlightId = "";

        try {

            Obj uniqueStr = annotation.getUniqueID();

            try {
                highlightId = uniqueStr.toString();
            }catch (Exception e) { }

            // An empty unique id, or a failed toString, falls back to the highlightId name stored
            // in the annotation's dictionary.
            if (highlightId.equals("")) {
                highlightId = getMetaValue(annotation.getSDFObj(), "highlightId");
            }

        } catch (Exception e) {
            //not interested in logging
        }
        return highlightId;
    }

    public final String getMetaValue(Obj obj, String key){
        String value = null;

        try {
            // Any failure here leaves value as null, so getText and getID can pass back null
            // rather than an empty string.
            value = obj.findObj(key).getName();
        }catch (Exception e){
            //not interested in logging
        }

        return value;
    }

    public boolean isValid(){
        // StringUtils.isEmpty treats null and empty alike, so a null selection from getText also
        // makes the meta invalid.
        return ! (StringUtils.isEmpty(quads) || StringUtils.isEmpty(color) || StringUtils.isEmpty(selection));
    }

}

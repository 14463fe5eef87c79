/*
 * Stand-in for the PDF SDK (not served here): colour conversions between Android colour ints
 * (ARGB) and ColorPt (RGB components 0..1).
 */
package com.soldebex.pdf.utils;

import com.soldebex.pdf.ColorPt;

public class Utils {

    /** An opaque ARGB colour int for the RGB colour. */
    public static int colorPt2color(ColorPt colorPt) {
        int r = (int) Math.round(colorPt.get(0) * 255);
        int g = (int) Math.round(colorPt.get(1) * 255);
        int b = (int) Math.round(colorPt.get(2) * 255);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /** The RGB part of the colour int; alpha is dropped. */
    public static ColorPt color2ColorPt(int color) {
        return new ColorPt(((color >> 16) & 0xff) / 255d, ((color >> 8) & 0xff) / 255d, (color & 0xff) / 255d);
    }
}

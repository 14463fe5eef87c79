/*
 * Stand-in for the PDF SDK (not served here): a colour value of up to four components, each 0..1
 * (RGB uses the first three).
 */
package com.soldebex.pdf;

public class ColorPt {

    private final double[] c;

    public ColorPt(double x, double y, double z) {
        this(x, y, z, 0);
    }

    public ColorPt(double x, double y, double z, double w) {
        c = new double[]{x, y, z, w};
    }

    /** Component 0..3. */
    public double get(int colorantIndex) {
        return c[colorantIndex];
    }
}

/*
 * Stand-in for the PDF SDK (not served here): a point in PDF page space (points, y upwards).
 */
package com.soldebex.pdf;

public class Point {

    public double x;
    public double y;

    public Point() {
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}

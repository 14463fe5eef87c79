/*
 * Stand-in for the PDF SDK (not served here): four corners of a text-markup quad in page space,
 * p1 lower left, p2 lower right, p3 upper right, p4 upper left.
 */
package com.soldebex.pdf;

public class QuadPoint {

    public Point p1;
    public Point p2;
    public Point p3;
    public Point p4;

    public QuadPoint(Point p1, Point p2, Point p3, Point p4) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
    }
}

package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which only Nokia phones carry: the one drawing
 * call that PolygonFill makes, done with plain MIDP Graphics (see DirectUtils).
 */
public interface DirectGraphics {

    /** Fills a polygon in an ARGB colour: alpha 0 draws nothing, 255 is opaque. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
            int argbColor);
}

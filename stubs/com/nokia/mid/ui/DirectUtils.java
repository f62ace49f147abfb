/*
 * Each call returns a new DirectGraphics tied to the given Graphics, so that Graphics' clip and
 * translation apply to every fill, and the opaque path puts back the colour it found.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for Nokia's UI API (com.nokia.mid.ui): hands out a DirectGraphics that draws with the
 * given MIDP Graphics. Opaque polygons are filled as a triangle fan; translucent ones are blended
 * row by row with drawRGB over the polygon's scanline spans.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
                int alpha = (argb >>> 24) & 0xFF;
                if (alpha == 0 || n < 3) {
                    return;
                }
                if (alpha == 0xFF) {
                    int old = g.getColor();
                    g.setColor(argb & 0xFFFFFF);
                    for (int i = 1; i < n - 1; i++) {
                        g.fillTriangle(xs[xOff], ys[yOff], xs[xOff + i], ys[yOff + i],
                                xs[xOff + i + 1], ys[yOff + i + 1]);
                    }
                    g.setColor(old);
                    return;
                }
                int top = Integer.MAX_VALUE;
                int bottom = Integer.MIN_VALUE;
                for (int i = 0; i < n; i++) {
                    top = Math.min(top, ys[yOff + i]);
                    bottom = Math.max(bottom, ys[yOff + i]);
                }
                int[] crossings = new int[n];
                for (int y = top; y < bottom; y++) {
                    // Even-odd scanline fill through the pixel centres of row y.
                    int count = 0;
                    for (int i = 0; i < n; i++) {
                        int x1 = xs[xOff + i], y1 = ys[yOff + i];
                        int x2 = xs[xOff + (i + 1) % n], y2 = ys[yOff + (i + 1) % n];
                        if ((y1 <= y && y < y2) || (y2 <= y && y < y1)) {
                            crossings[count++] = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
                        }
                    }
                    for (int i = 1; i < count; i++) {
                        for (int j = i; j > 0 && crossings[j - 1] > crossings[j]; j--) {
                            int t = crossings[j];
                            crossings[j] = crossings[j - 1];
                            crossings[j - 1] = t;
                        }
                    }
                    for (int i = 0; i + 1 < count; i += 2) {
                        int w = crossings[i + 1] - crossings[i];
                        if (w > 0) {
                            int[] row = new int[w];
                            for (int k = 0; k < w; k++) {
                                row[k] = argb;
                            }
                            g.drawRGB(row, 0, w, crossings[i], y, w, 1, true);
                        }
                    }
                }
            }
        };
    }
}

/*
 * Background that fills its whole rectangle with one ARGB colour through Nokia's DirectGraphics
 * and reuses the corner arrays between paints.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class PolygonFill extends Background {
    private int color;
    private int[] xs;
    private int[] ys;

    public PolygonFill(int color) {
        this.color = color;
        this.xs = new int[4];
        // Integer.MIN_VALUE marks the arrays as unset so that the first paint fills them in.
        this.xs[0] = Integer.MIN_VALUE;
        this.ys = new int[4];
        this.ys[0] = Integer.MIN_VALUE;
    }

    public void paint(int x, int y, int width, int height, Graphics graphics) {
        DirectGraphics dgr = DirectUtils.getDirectGraphics(graphics);

        // Corners are rewritten only when the left or right edge changes, and below only when the
        // top or bottom edge changes. They run clockwise from the top-left.
        if (this.xs[0] != x || this.xs[1] != x + width) {
            this.xs[0] = x;
            this.xs[1] = x + width;
            this.xs[2] = x + width;
            this.xs[3] = x;
        }

        if (this.ys[0] != y || this.ys[2] != y + height) {
            this.ys[0] = y;
            this.ys[1] = y;
            this.ys[2] = y + height;
            this.ys[3] = y + height;
        }

        dgr.fillPolygon(this.xs, 0, this.ys, 0, 4, color);
    }

    public void clearState() {
    }

    public PolygonFill() {
        this(0);
    }
}

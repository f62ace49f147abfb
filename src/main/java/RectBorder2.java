/*
 * Background that fills a rectangle and strokes an outline lineWidth pixels thick, growing inward.
 * The two colors are read from their ColorRefs on the first paint and kept as ints. The references
 * are then dropped, so later color changes are not seen.
 */
import javax.microedition.lcdui.Graphics;

public class RectBorder2 extends Background {
    private int fillColor;
    private ColorRef fillSource;
    private int strokeColor;
    private ColorRef strokeSource;
    private boolean initialized;

    public RectBorder2(ColorRef fill, ColorRef stroke, int strokeWidth) {
        fillSource = fill;
        strokeSource = stroke;
        lineWidth = strokeWidth;
        initialized = false;
    }

    public void paint(int x, int y, int w, int h, Graphics graphics) {
        if (!initialized) {
            fillColor = fillSource.getColor();
            strokeColor = strokeSource.getColor();
            initialized = true;
            fillSource = null;
            strokeSource = null;
        }
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w, h);
        // drawRect covers w + 1 by h + 1 pixels, so one is taken off to keep the outline inside
        // the filled area.
        w--;
        h--;
        graphics.setColor(strokeColor);
        graphics.drawRect(x, y, w, h);
        if (lineWidth > 1) {
            int i = lineWidth - 1;
            while (i > 0) {
                // Each pass insets the outline by i on every side. For example, lineWidth 3 draws
                // outlines at insets 0, 2 and 1.
                graphics.drawRect(x + i, y + i, w - (i << 1), h - (i << 1));
                i--;
            }
        }
    }

    public RectBorder2() {
    }
}

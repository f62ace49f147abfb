/*
 * Background that fills a rounded rectangle and strokes an outline lineWidth pixels thick, growing
 * inward, with fixed colors and arc sizes.
 */
import javax.microedition.lcdui.Graphics;

public class RoundedBorder extends Background {
    private int fillColor;
    private int arcWidth;
    private int arcHeight;
    private int strokeColor;

    public RoundedBorder(int fillColor, int arcWidth, int arcHeight, int strokeColor, int strokeWidth) {
        this.fillColor = fillColor;
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
        this.strokeColor = strokeColor;
        lineWidth = strokeWidth;
    }

    public void paint(int x, int y, int w, int h, Graphics graphics) {
        graphics.setColor(fillColor);
        graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
        // drawRoundRect covers one more pixel than its size, so one is taken off to keep the
        // stroke inside the fill.
        w--;
        h--;
        graphics.setColor(strokeColor);
        graphics.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
        if (lineWidth > 1) {
            int i = lineWidth - 1;
            while (i > 0) {
                // Inner outlines keep the same arcs, each inset one pixel more.
                graphics.drawRoundRect(x + i, y + i, w - (2 * i), h - (2 * i), arcWidth, arcHeight);
                i--;
            }
        }
    }

    public RoundedBorder() {
    }
}

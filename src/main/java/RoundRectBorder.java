/*
 * Draws a rounded rectangular outline in one colour, thickened inward by lineWidth nested rounded
 * rectangles one pixel apart, all with the same arc sizes.
 */
import javax.microedition.lcdui.Graphics;

public class RoundRectBorder extends Painter {

    public int color;
    private int arcWidth;
    private int arcHeight;

    public RoundRectBorder(int color, int lineWidth, int arcWidth, int arcHeight) {
        this.color = color;
        this.lineWidth = lineWidth;
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
    }

    public void paint(int x, int y, int width, int height, Graphics g) {
        g.setColor(color);
        // drawRoundRect covers width + 1 pixels, so one is taken off to stay inside the box.
        width--;
        height--;
        g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
        if (lineWidth > 1) {
            for (int k = lineWidth - 1; k > 0; k--) {
                // Each inner ring is inset by k on every side, so its size shrinks by 2k.
                g.drawRoundRect(x + k, y + k, width - 2 * k, height - 2 * k,
                        arcWidth, arcHeight);
            }
        }
    }

    public RoundRectBorder() {
    }

}

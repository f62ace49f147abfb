/*
 * Draws a solid rectangular outline in one colour, thickened inward by lineWidth nested
 * rectangles, each one pixel inside the last.
 */
import javax.microedition.lcdui.Graphics;

public class RectBorder extends Painter {

    public int color;

    public RectBorder(int color, int lineWidth) {
        this.color = color;
        this.lineWidth = lineWidth;
    }

    public void paint(int x, int y, int width, int height, Graphics g) {
        // drawRect covers width + 1 pixels, so shrinking by one keeps the outline inside the box.
        width--;
        height--;
        g.setColor(color);
        g.drawRect(x, y, width, height);
        if (lineWidth > 1) {
            for (int k = lineWidth - 1; k > 0; k--) {
                g.drawRect(x + k, y + k, width - (k << 1), height - (k << 1));
            }
        }
    }

    public RectBorder() {
    }

}

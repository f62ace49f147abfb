/*
 * Background that fills its rectangle with one color taken from a ColorRef.
 */
import javax.microedition.lcdui.Graphics;

public class SolidBackground extends Background {
    private ColorRef colorSource;
    private int color;
    private boolean colorResolved;

    public SolidBackground(ColorRef source) {
        colorSource = source;
        colorResolved = false;
    }

    public void paint(int x, int y, int width, int height, Graphics g) {
        // The color is read on the first paint and the source is then dropped, so later changes to
        // the source are not seen.
        if (!colorResolved) {
            color = colorSource.getColor();
            colorResolved = true;
            colorSource = null;
        }

        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public SolidBackground() {
    }
}

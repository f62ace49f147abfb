/*
 * Abstract painter for a rectangle's background; not selectable by default, and reset does
 * nothing.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Background {

    public int lineWidth = 0;

    public boolean isSelectable() {
        return false;
    }

    public abstract void paint(int x, int y, int width, int height, Graphics g);

    public void reset() {
    }

}

/*
 * Base for rectangle painters; isTransparent reports opaque unless a subclass overrides it.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Painter {
	public int lineWidth = 1;

	public abstract void paint(int x, int y, int width, int height, Graphics graphics);

	public boolean isTransparent() {
		return false;
	}
}

import javax.microedition.lcdui.Graphics;

/**
 * A screen drawn on DisplayUtil's shared canvas, which forwards its lifecycle, key, size and paint
 * events to the active one.
 */
public interface Screen {

    void showNotify();

    void hideNotify();

    void keyPressed(int keyCode);

    void keyRepeated(int keyCode);

    void keyReleased(int keyCode);

    /**
     * Receives the canvas's new size in pixels, as Canvas reports it.
     */
    void sizeChanged(int width, int height);

    void paint(Graphics g);
}

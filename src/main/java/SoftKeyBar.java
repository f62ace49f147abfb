import javax.microedition.lcdui.Graphics;

/**
 * Scrolling single-line text that wraps around its view.
 */
public class SoftKeyBar extends BaseItem {
    // Member variables --------------------------------------------------------

    private int offset;

    private int speed;

    private int textWidth;

    public SoftKeyBar(String text, Localizer style) {
        super(text, null, style);
    }

    // Public methods ----------------------------------------------------------

    public void initContent(int width, int height) {
        // Laid out unbounded so contentWidth measures the full text width, which is kept in
        // textWidth.
        super.initContent(Integer.MAX_VALUE, Integer.MAX_VALUE);
        textWidth = contentWidth;
        contentWidth = height;
        // Starting at -contentWidth makes the text enter from the right edge.
        offset = -contentWidth;
    }

    public void paintContent(int x, int y, int left, int right, Graphics g) {
        int cx = g.getClipX(), cy = g.getClipY(), ch = g.getClipHeight(), cw = g.getClipWidth();
        int width = right - left;
        g.clipRect(x, cy, width, ch);
        int newX = x - offset;
        super.paintContent(newX, y, left, right, g);

        // Paint a second copy so the text wraps around
        if (newX < left && newX + (textWidth + gap) < right)
            super.paintContent(((textWidth > width) ? (newX + (textWidth + gap)) : (right + (newX - left))),
                    y,
                    left,
                    right,
                    g);
        // Restores the clip that clipRect narrowed.
        g.setClip(cx, cy, cw, ch);
    }

    public String getDefaultStyleName() {
        return "ticker";
    }

    public void applyStyle(Localizer style) {
        font = style.font;
        color = style.getFontColor();
        super.applyStyle(style);
    }

    public boolean animateBackground() {
        // Returns false when there is no text, so nothing needs repainting.
        if (textWidth == 0)
            return false;

        // After passing the text width, offset jumps back by one text-plus-gap period. Subtracting
        // speed keeps each step equal to speed.
        if (offset < textWidth)
            offset += speed;

        else if (textWidth > contentWidth)
            offset -= textWidth + gap - speed;

        else
            offset -= contentWidth - speed;

        return true;
    }

    /**
     * Unregisters the ticker from the update thread.
     */
    public void hideNotify() {
        super.hideNotify();
        UpdateThread.unregister(this);
    }

    /**
     * Registers the ticker with the update thread.
     */
    public void showNotify() {
        super.showNotify();
        UpdateThread.register(this);
    }
}

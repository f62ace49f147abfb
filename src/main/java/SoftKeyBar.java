import javax.microedition.lcdui.Graphics;

/**
 * Scrolling single-line text that wraps around its view.
 */
public class SoftKeyBar extends BaseItem {
    // Member variables --------------------------------------------------------

    private int offset;

    private int speed;

    private int textWidth;

    // Public methods ----------------------------------------------------------

    public void layout(int width, int height) {
        // Laid out unbounded so viewWidth measures the full text width, which is kept in
        // textWidth.
        super.layout(Integer.MAX_VALUE, Integer.MAX_VALUE);
        textWidth = viewWidth;
        viewWidth = height;
        // Starting at -viewWidth makes the text enter from the right edge.
        offset = -viewWidth;
    }

    public void paint(int x, int y, int left, int right, Graphics g) {
        int cx = g.getClipX(), cy = g.getClipY(), ch = g.getClipHeight(), cw = g.getClipWidth();
        int width = right - left;
        g.clipRect(x, cy, width, ch);
        int newX = x - offset;
        super.paint(newX, y, left, right, g);

        // Paint a second copy so the text wraps around
        if (newX < left && newX + (textWidth + gap) < right)
            super.paint(((textWidth > width) ? (newX + (textWidth + gap)) : (right + (newX - left))),
                    y,
                    left,
                    right,
                    g);
        // Restores the clip that clipRect narrowed.
        g.setClip(cx, cy, cw, ch);
    }

    public String getKind() {
        return "ticker";
    }

    public void applyStyle(Localizer style) {
        font = style.font;
        fontSize = style.getFontSize();
        super.applyStyle(style);
    }

    public boolean advanceScroll() {
        // Returns false when there is no text, so nothing needs repainting.
        if (textWidth == 0)
            return false;

        // After passing the text width, offset jumps back by one text-plus-gap period. Subtracting
        // speed keeps each step equal to speed.
        if (offset < textWidth)
            offset += speed;

        else if (textWidth > viewWidth)
            offset -= textWidth + gap - speed;

        else
            offset -= viewWidth - speed;

        return true;
    }

    /**
     * Unregisters the ticker from the update thread.
     */
    public void unlockPaint() {
        super.unlockPaint();
        UpdateThread.unregister(this);
    }

    /**
     * Registers the ticker with the update thread.
     */
    public void lockPaint() {
        super.lockPaint();
        UpdateThread.register(this);
    }
}

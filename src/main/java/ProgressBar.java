/*
 * Progress bar drawn inside a 1-pixel border over a filled background. In normal mode, the fill
 * grows with progress read as a percent. In indeterminate mode, five blocks spaced two widths
 * apart slide with progress. applyStyle reads width and height from style keys. setValue stores
 * the value and repaints. setIndeterminate only changes the mode for the next paint.
 */
import javax.microedition.lcdui.Graphics;

public class ProgressBar extends BaseCustomItem {
    private int borderColor;
    private int backgroundColor;
    private int barColor;
    private int progress;
    private int height;
    private int width;
    private boolean indeterminate;

    public ProgressBar(String label) {
        super(label);
        borderColor = -879616;
        // -1 sets every bit, so setColor draws white.
        backgroundColor = -1;
        barColor = -879616;
        indeterminate = false;
    }

    public int computeWidth(int available) {
        return width;
    }

    public int computeHeight(int available) {
        return height;
    }

    public void paintContent(Graphics graphics, int w, int h) {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, w, h);
        graphics.setColor(borderColor);
        graphics.drawRect(0, 0, w - 1, h - 1);
        graphics.setColor(barColor);
        if (indeterminate) {
            int blockWidth = w / 8;
            // blockWidth is w / 8, and the offset runs from -blockWidth at 0 to +blockWidth at
            // 100. For example, w 160 and progress 75 give -20 + 30 = 10.
            int offset = -blockWidth + (int) ((blockWidth << 1) * (progress / 100.0d));
            int blocks = 5;
            for (int block = 0; block < blocks; block++) {
                graphics.fillRect(offset + ((block * blockWidth) * 2), 2, blockWidth, h - 4);
            }
            // White lines at x 1 and w - 2 cover the ends of blocks that run into the gap inside
            // the border.
            graphics.setColor(-1);
            graphics.drawLine(1, 1, 1, h - 3);
            graphics.drawLine(w - 2, 1, w - 2, h - 3);
            return;
        }
        // The fill covers the share of the inner width given by progress. For example, w 104 and
        // progress 25 give 25 pixels.
        graphics.fillRect(2, 2, (int) ((w - 4) * (progress / 100.0d)), h - 4);
    }

    /**
     * The value is used without a range check.
     */
    public void setValue(int progress) {
        this.progress = progress;
        // Repaints the bar on every update, with height plus the vertical padding.
        repaint(0, 0, width, height + paddingTop + paddingBottom);
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    public void applyStyle(Localizer lg) {
        System.out.println("setStyle");
        super.applyStyle(lg);
        Integer width2 = lg.getInteger(59);
        if (width2 != null) {
            width = width2.intValue();
        }
        Integer height2 = lg.getInteger(145);
        if (height2 != null) {
            height = height2.intValue();
        }
    }
}

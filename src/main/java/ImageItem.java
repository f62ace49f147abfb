import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows an image, or its alternative text when there is no image; the alternative text is drawn
 * only when the image is null.
 */
public class ImageItem extends Component {
    private Image image;
    private String text;
    private int textColor;
    private Font font;
    private int verticalOffset;
    private int fixedHeight = -1;

    public ImageItem(String label, Image image, int layout, String altText, Localizer lg) {
        this(label, image, layout, altText, 0, lg);
    }

    public ImageItem(String label, Image image, int layout, String altText, int appearance, Localizer lg) {
        super(label, layout, appearance, lg);
        this.image = image;
        text = altText;
    }

    public Image getImage() {
        return image;
    }

    /**
     * Invalidates and lays out again so the item's size follows the new image.
     */
    public void setImage(Image image) {
        this.image = image;
        invalidate();
    }

    public void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics graphics) {
        if (image != null) {
            int imageY = y + verticalOffset;
            if (expand) {
                if (centered) {
                    graphics.drawImage(image, x + (rightBorder - x) / 2, imageY, Graphics.TOP | Graphics.HCENTER);
                } else if (rightAligned) {
                    graphics.drawImage(image, rightBorder, imageY, Graphics.TOP | Graphics.RIGHT);
                } else {
                    graphics.drawImage(image, x, imageY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.drawImage(image, x, imageY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (text != null) {
            graphics.setColor(textColor);
            graphics.setFont(font);
            graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Size comes from the image, else from the text in font, else 0 by 0. A fixedHeight other
     * than -1 always overrides the measured height.
     */
    public void initContent(int firstLineWidth, int lineWidth) {
        if (image != null) {
            contentHeight = image.getHeight();
            contentWidth = image.getWidth();
        } else if (text != null) {
            // font is still null if applyStyle has not run or the style has no font, so the
            // default font is used to measure the text.
            if (font == null) {
                font = Font.getDefaultFont();
            }
            contentHeight = font.getHeight();
            contentWidth = font.stringWidth(text);
        } else {
            contentHeight = 0;
            contentWidth = 0;
        }
        if (fixedHeight != -1) {
            contentHeight = fixedHeight;
        }
    }

    public String getDefaultStyleName() {
        return "img";
    }

    public void applyStyle(Localizer lg) {
        super.applyStyle(lg);
        // The text color is taken from the style's getFontColor value.
        textColor = lg.getFontColor();
        font = lg.font;
    }
}

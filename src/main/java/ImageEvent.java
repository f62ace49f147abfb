/*
 * Holds encoded image bytes and decodes them on request into an Image, which can be rotated by 90
 * degrees and scaled to fit a box. Each call decodes the bytes again. A null array gives a null
 * image, and toScaledImage then returns null too.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImageEvent {

    private byte[] data = null;

    private int offset = 0;

    /**
     * Constructor
     * 
     * @param data
     */
    public ImageEvent(byte[] data) {
        this.data = data;
    }

    /**
     * @return Image
     */
    public Image toImage() {
        if (data != null) {
            return Image.createImage(data, 0, data.length);
        }

        return null;
    }

    /**
     * @param max_width
     * @param max_height
     * @param rotate
     * @return Image
     */
    public Image toScaledImage(int max_width, int max_height, boolean rotate) {
        Image imgScaled = null;
        Image img = toImage();

        if (img != null) {
            int imgWidth = img.getWidth(), imgHeight = img.getHeight();

            // Rotation happens only when the orientations differ: a wider image into a taller box,
            // or a taller or square image into a wider box.
            if (rotate) {
                // rotate the image so that its orientation matches the target area
                if (imgWidth > imgHeight) {
                    if (max_width < max_height)
                        img = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT90);
                } else {
                    if (max_width > max_height)
                        img = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT90);
                }
                // refresh
                imgWidth = img.getWidth();
                imgHeight = img.getHeight();
            }

            // First tries fitting the width, and uses the height ratio if that leaves the image
            // too tall. Example: 400x300 into 200x200 gives ratio 0.5 and a height of 150, which
            // is under 200, so the image is scaled by 0.5.
            float ratio = (float) max_width / (float) imgWidth;
            if (((int) (ratio * imgHeight)) < max_height)
                imgScaled = ImageUtils.scaleImage(img, ratio);
            else
                imgScaled = ImageUtils.scaleImage(img, (float) max_height / imgHeight);
        }
        return imgScaled;

    }
}

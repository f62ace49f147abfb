import javax.microedition.lcdui.Image;

/**
 * A photo held in memory: setData decodes the file's bytes (JPEG) once, getRGB then reads any
 * window of it as 0xRRGGBB, white where the window lies outside the image.
 */
public class ByteBuffer2 {
    private Image image;

    public void setData(byte[] data) {
        // Must run before any other method: image is null until then.
        image = Image.createImage(data, 0, data.length);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public void getRGB(int[] buf, int offset, int scanlength, int x, int y, int w, int h) {
        int x0 = Math.max(x, 0);
        int y0 = Math.max(y, 0);
        int x1 = Math.min(x + w, image.getWidth());
        int y1 = Math.min(y + h, image.getHeight());
        // First the whole w by h window is filled white, then the part inside the image is copied
        // over it. For example, x = -4, w = 10 on a 100-wide image gives x0 = 0, x1 = 6, and
        // copying starts 4 columns into each row.
        for (int row = 0; row < h; row++) {
            for (int i = offset + row * scanlength, end = i + w; i < end; i++) {
                buf[i] = 0xFFFFFF;
            }
        }
        if (x0 < x1 && y0 < y1) {
            int start = offset + (y0 - y) * scanlength + (x0 - x);
            image.getRGB(buf, start, scanlength, x0, y0, x1 - x0, y1 - y0);
            for (int row = 0; row < y1 - y0; row++) {
                for (int i = start + row * scanlength, end = i + x1 - x0; i < end; i++) {
                    // getRGB returns ARGB; dropping alpha leaves 0xRRGGBB like the white fill.
                    buf[i] &= 0xFFFFFF;
                }
            }
        }
    }
}

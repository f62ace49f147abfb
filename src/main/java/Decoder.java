import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Decodes a photo (JPEG, or any format the phone's Image reads) and hands its pixels to a
 * ViewCallback in raster order. Width and height are cut to multiples of 8, as the ditherers and
 * BitmapData need.
 */
public class Decoder {

    /**
     * Reads the photo to its end, then calls sink.setSize(width, height) once and
     * sink.setPixel(x, y, value) for every pixel, row by row: value is 0xRRGGBB when colour
     * is set (ColorDither), else the grey level 0-255 (ErrorDiffusionDither). Progress goes to the
     * task in percent; once task.isDone() says it is cancelled, this throws InterruptedException.
     */
    public void decode(BufferedByteReader in, ViewCallback sink, Stoppable task, boolean colour)
            throws IOException, InterruptedException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is read into memory before decoding. The byte buffers are released below,
        // so only the decoded Image stays reachable during the pixel loop.
        for (int b = in.readByte(); b != -1; b = in.readByte()) {
            bytes.write(b);
        }
        byte[] data = bytes.toByteArray();
        bytes = null;
        Image image = Image.createImage(data, 0, data.length);
        data = null;
        // Right and bottom edges are dropped: a 1023 by 767 photo gives 1016 by 760.
        int width = image.getWidth() & ~7;
        int height = image.getHeight() & ~7;
        sink.setSize(width, height);
        // Pixels are fetched 16 rows at a time: each getRGB call has a cost of its own that grows
        // with the photo, so one call per row makes a large photo take minutes.
        int[] band = new int[width * 16];
        // With a height of 0 the loop never runs, so the progress division below never divides by
        // zero.
        for (int y = 0; y < height; y++) {
            if ((y & 15) == 0) {
                if (task.isDone()) {
                    throw new InterruptedException("Canceled");
                }
                // Cancellation is seen only at the start of each 16-row band.
                task.setProgress(y * 100 / height);
                // The last band may be shorter: a height of 40 fetches 16, 16, then 8 rows.
                image.getRGB(band, 0, width, 0, y, width, Math.min(16, height - y));
            }
            int row = (y & 15) * width;
            for (int x = 0; x < width; x++) {
                int rgb = band[row + x] & 0xFFFFFF;
                if (!colour) {
                    // The weights add up to 256, so white stays 255: 255 * 256 >> 8 = 255.
                    rgb = (((rgb >> 16) & 0xFF) * 77 + ((rgb >> 8) & 0xFF) * 151 + (rgb & 0xFF) * 28) >> 8;
                }
                sink.setPixel(x, y, rgb);
            }
        }
        task.setProgress(100);
        task.onFinish();
    }
}

/**
 * Default implementation of a bitmap source.
 */
public class BitmapData implements Bitmap {

    /**
     * Pixels are packed one bit each, row after row, with each row taking bytesPerRow bytes.
     */
    private byte pixelData[];

    private int width;

    private int height;

    private int bytesPerRow;

    private int photometric = 0;

    public BitmapData(int w, int h, byte[] data) {
        width = w;
        height = h;
        // Rows are padded to whole bytes, so a width of 10 gives 2 bytes per row.
        bytesPerRow = (w + 7) / 8;
        pixelData = data;
        setPhotometric(0);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getPixelData() {
        return pixelData;
    }

    public String toString() {
        return "width: " + width + ", height: " + height + ", photometricInterpretation: " + getPhotometric();
    }

    /**
     * Gets the RGB values of this bitmap.
     */
    public void getRGB(int rgbData[], int offset, int scanlength, int x, int y, int w, int h) {
        // Writes the w by h window at x,y into rgbData, starting each output row at offset plus
        // the row number times scanlength.
        int idxData = offset;
        int maxY = y + h;
        int maxX = x + w;
        int color[] = new int[2];
        // With photometric 0, clear bits become white and set bits become black. Any other value
        // swaps the two colors.
        if (photometric == 0) {
            color[0] = 0x00FFFFFF;
            color[1] = 0x00000000;
        } else {
            color[0] = 0x00000000;
            color[1] = 0x00FFFFFF;
        }
        for (int Y = y; Y < maxY; Y++) {
            int rowIndex = Y * bytesPerRow;
            idxData = offset + (Y - y) * scanlength;
            // When a row lies past the pixel data, everything from here to the end of rgbData gets
            // the clear color and the method returns.
            if (rowIndex >= pixelData.length) {
                for (; idxData < rgbData.length; ++idxData) {
                    rgbData[idxData] = color[0];
                }
                return;
            }
            for (int X = x; X < maxX; X++) {
                int indexPixel = rowIndex + (X >> 3); // divide by 8
                // Bit 7 of each byte is the leftmost pixel. Right of the bitmap, pixels get the
                // background color.
                int bit = 1 << (7 - (X % 8));
                if (X >= width || (pixelData[indexPixel] & bit) == 0)
                    rgbData[idxData++] = color[0];
                else
                    rgbData[idxData++] = color[1];
            }
        }
    }

    public int getPhotometric() {
        return photometric;
    }

    public void setPhotometric(int i) {
        photometric = i;
    }

    /**
     * Builds a new array with width and height swapped, then updates bytesPerRow to match. The
     * pixel at column X, row Y ends up at row X, column height-1-Y. Example: with height 10, pixel
     * (3, 0) moves to row 3, column 9.
     */
    public void transpose() {
        // we transpose into a new array
        int trwidth = (height + 7) / 8; // bytes per transposed row
        // The new bitmap has width rows of trwidth bytes each.
        byte trimage[] = new byte[width * trwidth]; // new array
        int inwidth = (width + 7) / 8;
        int incolgroup = 0;
        int intrindex = 0;
        for (int outrow = 0; outrow < inwidth; outrow++) {
            int trrow = outrow * trwidth * 8;
            for (int incol = height - 1; incol >= 0; incol--) {
                byte bit = pixelData[outrow + inwidth * incol];
                for (int colgroup = 0; colgroup < 8 && outrow * 8 + colgroup < width; colgroup++) {
                    byte mask = (byte) (((byte) ((bit & 1 << 7 - colgroup) << colgroup) & 0xff) >>> (height - 1 - incol) % 8);
                    trimage[trrow + colgroup * trwidth] |= mask;
                }
                // After every eighth source row is read, bottom to top, output moves on to the
                // next byte of each output row.
                if ((height - 1 - incol) % 8 == 7)
                    trrow++;
            }
        }
        int tmpheight = height;
        height = width;
        width = tmpheight;
        bytesPerRow = (width + 7) / 8;
        pixelData = trimage;
    }
}

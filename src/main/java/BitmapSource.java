/*
 * Supplies the pixels of a one-bit-per-pixel bitmap whose set bits each carry a palette index. The
 * bits are packed row by row, and indexedColors holds one entry for each set bit, in row-major
 * order. The constructor counts, for each row, how many set bits come before it, so getRGB can
 * find the first index of any row without scanning the rows above. getRGB turns indexes 1, 2 and 3
 * into red, green and blue, any other index into black, and clear bits into white. getPalette
 * returns a fixed table of eight three-byte colors.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Default implementation of a bitmap source.
 */
public class BitmapSource implements Bitmap {

    private byte imageDataBW[];

    public int[] indexBitCount;

    private int width;

    private int height;

    private int bytesPerRow;

    private byte indexedColors[];

    public BitmapSource(int w, int h, byte[] data, byte colors[]) {
        width = w;
        height = h;
        bytesPerRow = (w + 7) / 8;
        imageDataBW = data;
        indexedColors = colors;
        // indexBitCount[r] holds the number of set bits in rows 0 to r-1, and entry 0 stays 0.
        // Example: if the first two rows have 3 and 2 set bits, the first three entries are 0, 3
        // and 5.
        indexBitCount = new int[h];
        for (int cntRow = 1; cntRow < h; ++cntRow) {
            indexBitCount[cntRow] = indexBitCount[cntRow - 1];
            int rowIndex = bytesPerRow * (cntRow - 1);
            for (int j = 0; j < bytesPerRow; ++j) {
                int byteData = data[rowIndex + j];
                if (byteData != 0)
                    for (int bit = 0; bit < 8; ++bit)
                        if ((byteData & (1 << (7 - bit))) != 0)
                            ++indexBitCount[cntRow];
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Gets RGB values. Set bits take their color from the palette indexes,
     * clear bits are white.
     */
    public void getRGB(int rgbData[], int offset, int scanlength, int x, int y, int width, int height) {
        int idxData = offset;
        int currentPosition = 0;
        int indexBegin = x / 8;
        // indexEnd rounds up, so a partial last byte of the window is still read. Example: x 3 and
        // width 10 read bytes 0 and 1.
        int indexEnd = (x + width + 7) / 8;
        for (int cntRow = y; cntRow < y + height; ++cntRow) {
            int rowIndex = cntRow * bytesPerRow;
            idxData = offset + (cntRow - y) * scanlength;
            // When a row lies past the pixel data, the rest of rgbData is filled with white and
            // the method returns.
            if (rowIndex >= imageDataBW.length) {
                for (; idxData < rgbData.length; ++idxData)
                    rgbData[idxData] = 0x00FFFFFF;
                return;
            }
            int indexIndexedColors = 0;
            for (int j = 0; j < indexBegin; ++j) {
                int b = imageDataBW[rowIndex + j];
                for (int bit = 0; bit < 8; ++bit)
                    if ((b & (1 << (7 - bit))) != 0)
                        ++indexIndexedColors;
            }
            // currentPosition is the palette index for the first set bit of this row that is read.
            // It equals the set bits in earlier rows plus the set bits in the whole bytes left of
            // x/8.
            currentPosition = indexIndexedColors + indexBitCount[cntRow];

            // Works in whole bytes from x/8 to (x+width+7)/8, producing the pixels from x to
            // x+width-1.
            for (int j = indexBegin; j < indexEnd; ++j) {
                // Right of the bitmap, pixels are white.
                int byteData = j < bytesPerRow ? imageDataBW[rowIndex + j] : 0;

                for (int bit = 0; bit < 8; ++bit) {
                    if (j * 8 + bit < x || j * 8 + bit >= x + width) {
                        // Outside the window; a set bit still takes its palette entry.
                        if ((byteData & (1 << (7 - bit))) != 0)
                            ++currentPosition;
                        continue;
                    }
                    if ((byteData & (1 << (7 - bit))) != 0) {
                        // The index byte is read as unsigned before it is matched against 1, 2 and
                        // 3.
                        switch (indexedColors[currentPosition++] & 0xFF) {
                            case 1:
                                rgbData[idxData++] = 0x00FF0000;
                                break;
                            case 2:
                                rgbData[idxData++] = 0x0000FF00;
                                break;
                            case 3:
                                rgbData[idxData++] = 0x000000FF;
                                break;
                            default:
                                rgbData[idxData++] = 0x00000000;
                        }
                    } else
                        rgbData[idxData++] = 0x00FFFFFF;
                }
            }
        }
    }

    public byte[] getPixelData() {
        return imageDataBW;
    }

    public byte[] getPixelIndices() {
        return indexedColors;
    }

    /**
     * Gets a fixed palette of 8 RGB colors.
     */
    public byte[] getPalette() {
        System.out.println("getIndexedColors");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Adds White
        baos.write(0xFF);
        baos.write(0xFF);
        baos.write(0xFF);
        // Adds Black
        baos.write(0x00);
        baos.write(0x00);
        baos.write(0x00);
        // Adds Red
        baos.write(0xFF);
        baos.write(0x00);
        baos.write(0x00);
        // Adds Green
        baos.write(0x00);
        baos.write(0xFF);
        baos.write(0x00);
        // Adds Blue
        baos.write(0x00);
        baos.write(0x00);
        baos.write(0xFF);
        // Adds Black
        baos.write(0x00);
        baos.write(0x00);
        baos.write(0x00);
        // Adds Black
        baos.write(0x00);
        baos.write(0x00);
        baos.write(0x00);
        // Adds Black
        baos.write(0x00);
        baos.write(0x00);
        baos.write(0x00);
        // The result is 24 bytes: eight RGB triples in the order they were written.
        byte[] colors = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {

        }
        return colors;
    }

    /**
     * Matches the eight triples returned by getPalette.
     */
    public int getPaletteSize() {
        return 8;
    }
}

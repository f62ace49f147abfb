/**
 * Caches the origin of the last request, so a following getRGB call with the same window size can
 * shift the pixels already in the buffer and read only the strips the move uncovered.
 */
public class DecodedImage implements Bitmap {
    public int width;
    public int height;
    public int[] scanBuffer = null;
    private ByteBuffer2 source;
    private int lastX = -1;
    private int lastY = -1;

    public DecodedImage(ByteBuffer2 source) {
        setSource(source);
    }

    public void setSource(ByteBuffer2 source) {
        this.source = source;
        width = source.getWidth();
        height = source.getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The buffer must still hold the previous window with the same scanlength, w and h. The first
     * call, and a move by a whole window or more, reads the whole window. Exceptions from the
     * source are printed and swallowed, which leaves the old pixels in place.
     */
    public void getRGB(int[] buffer, int offset, int scanlength, int x, int y, int w, int h) {
        Log.log(new StringBuffer().append("getRGB: ").append(x).append(", ").append(y).append(", ").append(w).append(", ").append(h).toString());
        Log.log(new StringBuffer().append("scanlength: ").append(scanlength).toString());
        if ((lastX == -1 && lastY == -1) || Math.abs(y - lastY) >= h || Math.abs(x - lastX) >= w) {
            try {
                source.getRGB(buffer, offset, scanlength, x, y, w, h);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Shift the previously read pixels and only fetch the rows and columns uncovered by the move.
            int ddy = y - lastY;
            if (ddy < 0) {
                int rows = Math.abs(ddy);
                int shift = rows * scanlength;
                // Moving up by 2 rows with scanlength 100 shifts the contents 200 ints toward the
                // end. The 2 new top rows are then read at the new y and the old x, as the
                // horizontal pass below shifts them with the rest.
                System.arraycopy(buffer, 0, buffer, shift, buffer.length - shift);
                try {
                    source.getRGB(buffer, offset, scanlength, lastX, y, w, rows);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } else if (ddy > 0) {
                int shift = ddy * scanlength;
                System.arraycopy(buffer, shift, buffer, 0, buffer.length - shift);
                try {
                    // New bottom rows go into the tail of the buffer. The row is clamped so the
                    // strip ends at the image height.
                    source.getRGB(buffer, buffer.length - shift, scanlength, lastX, Math.min(y + h, height) - ddy, w, ddy);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
            int ddx = x - lastX;
            if (ddx < 0) {
                int cols = Math.abs(ddx);
                // The strip buffer is reallocated only when the strip size changes.
                if (scanBuffer == null || scanBuffer.length != cols * h) {
                    scanBuffer = new int[cols * h];
                }
                try {
                    source.getRGB(scanBuffer, 0, cols, x, y, cols, h);
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
                int copyWidth = scanlength - cols;
                int stripPos = 0;
                int rowStart = 0;
                // System.arraycopy copies overlapping ranges correctly, so each row can shift
                // right in place before the new left columns are written.
                while (rowStart < buffer.length) {
                    System.arraycopy(buffer, rowStart, buffer, rowStart + cols, copyWidth);
                    System.arraycopy(scanBuffer, stripPos, buffer, rowStart, cols);
                    rowStart += scanlength;
                    stripPos += cols;
                }
            } else if (ddx > 0) {
                int copyWidth = scanlength - ddx;
                if (scanBuffer == null || scanBuffer.length != ddx * h) {
                    scanBuffer = new int[ddx * h];
                }
                try {
                    source.getRGB(scanBuffer, 0, ddx, Math.min(x + w, width) - ddx, y, ddx, h);
                } catch (Exception e5) {
                    e5.printStackTrace();
                }
                int stripPos = 0;
                int rowStart = 0;
                while (rowStart < buffer.length) {
                    System.arraycopy(buffer, rowStart + ddx, buffer, rowStart, copyWidth);
                    System.arraycopy(scanBuffer, stripPos, buffer, rowStart + copyWidth, ddx);
                    rowStart += scanlength;
                    stripPos += ddx;
                }
            }
        }
        // A diagonal move runs the vertical pass at the old x, then the horizontal pass.
        lastX = x;
        lastY = y;
    }
}

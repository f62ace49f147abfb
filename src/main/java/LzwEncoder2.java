import java.io.IOException;
import java.io.OutputStream;

/**
 * CCITT fax coder for the TIFF pages (compression 4: T.6 / Group 4; compression 3: T.4). The
 * pixels are 1 bit each, most significant bit first, a set bit black. FaxDecoder reads what it
 * writes, with the same code tables.
 */
public class LzwEncoder2 {

    /** T.4 code words: white runs 0 to 63, then the make-up runs 64, 128, ... 1728. */
    private static final String WHITE = ""
        + "00110101 000111 0111 1000 1011 1100 1110 1111 "
        + "10011 10100 00111 01000 001000 000011 110100 110101 "
        + "101010 101011 0100111 0001100 0001000 0010111 0000011 0000100 "
        + "0101000 0101011 0010011 0100100 0011000 00000010 00000011 00011010 "
        + "00011011 00010010 00010011 00010100 00010101 00010110 00010111 00101000 "
        + "00101001 00101010 00101011 00101100 00101101 00000100 00000101 00001010 "
        + "00001011 01010010 01010011 01010100 01010101 00100100 00100101 01011000 "
        + "01011001 01011010 01011011 01001010 01001011 00110010 00110011 00110100 "
        + "11011 10010 010111 0110111 00110110 00110111 01100100 01100101 "
        + "01101000 01100111 011001100 011001101 011010010 011010011 011010100 011010101 "
        + "011010110 011010111 011011000 011011001 011011010 011011011 010011000 010011001 "
        + "010011010 011000 010011011 ";

    /** T.4 code words: black runs 0 to 63, then the make-up runs 64, 128, ... 1728. */
    private static final String BLACK = ""
        + "0000110111 010 11 10 011 0011 0010 "
        + "00011 000101 000100 0000100 0000101 0000111 00000100 "
        + "00000111 000011000 0000010111 0000011000 0000001000 00001100111 00001101000 "
        + "00001101100 00000110111 00000101000 00000010111 00000011000 000011001010 000011001011 "
        + "000011001100 000011001101 000001101000 000001101001 000001101010 000001101011 000011010010 "
        + "000011010011 000011010100 000011010101 000011010110 000011010111 000001101100 000001101101 "
        + "000011011010 000011011011 000001010100 000001010101 000001010110 000001010111 000001100100 "
        + "000001100101 000001010010 000001010011 000000100100 000000110111 000000111000 000000100111 "
        + "000000101000 000001011000 000001011001 000000101011 000000101100 000001011010 000001100110 "
        + "000001100111 0000001111 000011001000 000011001001 000001011011 000000110011 000000110100 "
        + "000000110101 0000001101100 0000001101101 0000001001010 0000001001011 0000001001100 0000001001101 "
        + "0000001110010 0000001110011 0000001110100 0000001110101 0000001110110 0000001110111 0000001010010 "
        + "0000001010011 0000001010100 0000001010101 0000001011010 0000001011011 0000001100100 0000001100101 ";

    /** Make-up runs 1792, 1856, ... 2560, the same for both colours. */
    private static final String EXTENDED = ""
        + "00000001000 00000001100 00000001101 000000010010 000000010011 000000010100 000000010101 "
        + "000000010110 000000010111 000000011100 000000011101 000000011110 000000011111 ";

    /** Pass, horizontal, then vertical mode for a1 - b1 = -3 to 3. */
    private static final String MODES = "0001 001 0000010 000010 010 1 011 000011 0000011";

    /** [colour][i], colour 0 white: i is the run for 0 to 63, else 63 + run / 64. */
    static final int[][] CODES = new int[2][104];
    static final int[][] LENGTHS = new int[2][104];
    static final int[] MODE_CODES = new int[9];
    static final int[] MODE_LENGTHS = new int[9];

    static {
        // Both colours share the extended make-up codes, which fill indexes 91 to 103.
        parse(WHITE + EXTENDED, CODES[0], LENGTHS[0]);
        parse(BLACK + EXTENDED, CODES[1], LENGTHS[1]);
        // Index 0 is pass, 1 horizontal, and 2 to 8 the vertical modes for a1 - b1 = -3 to 3.
        parse(MODES, MODE_CODES, MODE_LENGTHS);
    }

    private final boolean reverse;
    private OutputStream out;
    private int bits;
    private int bitCount;
    private int written;

    /**
     * @param reverse true writes each byte least significant bit first (TIFF FillOrder 2)
     */
    public LzwEncoder2(boolean reverse) {
        this.reverse = reverse;
    }

    /**
     * Encodes the rows in T.6 (Group 4): every row 2-D coded against the row above, the first
     * against a white row, then EOFB, padded to a byte. colOffset is the first pixel's bit in a row.
     *
     * @return the number of bytes written
     */
    public int encode(byte[] data, int lineStride, int colOffset, int width, int height, OutputStream out)
            throws IOException {
        start(out);
        // width + 3 entries hold up to width changes plus the three sentinels that changes writes.
        int[] ref = new int[width + 3];
        int[] cur = new int[width + 3];
        // The first row is coded against an all-white row, which has no changes.
        ref[0] = ref[1] = ref[2] = width;
        for (int y = 0; y < height; y++) {
            changes(data, y * lineStride, colOffset, width, cur);
            code2D(ref, cur, width);
            int[] t = ref; ref = cur; cur = t;
        }
        // Two EOLs form EOFB.
        put(1, 12);
        put(1, 12);
        return finish();
    }

    /**
     * Encodes the rows in T.4: each row starts with EOL, fill bits before it end the EOL on a byte
     * boundary. With oneD every row is 1-D coded, else (TIFF T4Options 1) a tag bit follows the
     * EOL and the rows after the first are 2-D coded. RTC ends the data.
     *
     * @return the number of bytes written
     */
    public int encode(boolean oneD, boolean fillBits, byte[] data, int lineStride, int colOffset,
            int width, int height, OutputStream out) throws IOException {
        start(out);
        int[] ref = new int[width + 3];
        int[] cur = new int[width + 3];
        for (int y = 0; y < height; y++) {
            if (fillBits) {
                // The pad ends the EOL that follows on a byte boundary. bitCount is always below 8
                // here: at 0 the pad is 4 bits, at 5 it is 7, so 5 + 7 + 12 = 24.
                put(0, (4 - bitCount) & 7);
            }
            put(1, 12);
            int n = changes(data, y * lineStride, colOffset, width, cur);
            if (oneD || y == 0) {
                if (!oneD) {
                    // A tag bit of 1 marks a 1-D row, 0 a 2-D row.
                    put(1, 1);
                }
                int a0 = 0;
                // n + 1 runs, alternately white and black, the last one ending at width. A row
                // starting black begins with a white run of 0.
                for (int i = 0; i <= n; i++) {
                    run(cur[i] - a0, i & 1);
                    a0 = cur[i];
                }
            } else {
                put(0, 1);
                code2D(ref, cur, width);
            }
            // The row just coded becomes the reference for the next one.
            int[] t = ref; ref = cur; cur = t;
        }
        // RTC is six EOLs, each with a tag bit of 1 when the rows carry tags.
        for (int i = 0; i < 6; i++) {
            put(1, 12);
            if (!oneD) {
                put(1, 1);
            }
        }
        return finish();
    }

    /**
     * Fills ch with the columns where the colour changes (the first change is to black) and three
     * times width after them; returns the number of changes.
     */
    private static int changes(byte[] data, int rowStart, int colOffset, int width, int[] ch) {
        int n = 0;
        // Rows start white, so even indexes are changes to black.
        int colour = 0;
        for (int x = 0; x < width; x++) {
            int bit = colOffset + x;
            if (((data[rowStart + (bit >> 3)] >> (7 - (bit & 7))) & 1) != colour) {
                ch[n++] = x;
                colour ^= 1;
            }
        }
        // The sentinels let code2D read b2 and a2 past the last change. They also stop its loop at
        // width.
        ch[n] = ch[n + 1] = ch[n + 2] = width;
        return n;
    }

    /** Codes one row against the reference row, both as change lists. */
    private void code2D(int[] ref, int[] cur, int width) throws IOException {
        // a0 starts at -1, an imaginary white pixel before the row.
        int a0 = -1;
        int colour = 0;
        int i = 0;
        int k = 0;
        while (a0 < width) {
            while (cur[i] <= a0) {
                i++;
            }
            while (ref[k] <= a0) {
                k++;
            }
            // b1 is the first change on the reference row to the colour opposite a0's
            int b = ((k & 1) != colour) ? k + 1 : k;
            int a1 = cur[i];
            int b1 = ref[b];
            // Pass mode: b2 lies left of a1. a0 moves under b2 and the colour stays the same.
            if (ref[b + 1] < a1) {
                put(MODE_CODES[0], MODE_LENGTHS[0]);
                a0 = ref[b + 1];
            } else if (a1 - b1 <= 3 && b1 - a1 <= 3) {
                // The +5 maps -3 to index 2 and 0 to index 5.
                put(MODE_CODES[a1 - b1 + 5], MODE_LENGTHS[a1 - b1 + 5]);
                a0 = a1;
                colour ^= 1;
            } else {
                put(MODE_CODES[1], MODE_LENGTHS[1]);
                // max keeps the first run from a0 = -1 starting at column 0.
                run(a1 - Math.max(a0, 0), colour);
                run(cur[i + 1] - a1, colour ^ 1);
                a0 = cur[i + 1];
            }
        }
    }

    private void run(int length, int colour) throws IOException {
        // Index 103 is 63 + 2560 / 64, the longest make-up. A run of 3000 is written as 2560, then
        // 384 (index 69), then 56.
        for (; length >= 2560; length -= 2560) {
            put(CODES[colour][103], LENGTHS[colour][103]);
        }
        if (length >= 64) {
            put(CODES[colour][63 + (length >> 6)], LENGTHS[colour][63 + (length >> 6)]);
            length &= 63;
        }
        put(CODES[colour][length], LENGTHS[colour][length]);
    }

    private void start(OutputStream out) {
        this.out = out;
        bits = 0;
        bitCount = 0;
        written = 0;
    }

    private void put(int code, int length) throws IOException {
        // At most 7 pending bits plus a 13-bit code, so the int never overflows.
        bits = (bits << length) | code;
        bitCount += length;
        while (bitCount >= 8) {
            bitCount -= 8;
            int b = (bits >> bitCount) & 0xFF;
            if (reverse) {
                int r = 0;
                for (int i = 0; i < 8; i++) {
                    // Mirrors the byte for least-significant-bit-first output.
                    r = (r << 1) | ((b >> i) & 1);
                }
                b = r;
            }
            out.write(b);
            written++;
        }
        // Only the bits not yet written are kept.
        bits &= (1 << bitCount) - 1;
    }

    private int finish() throws IOException {
        if (bitCount > 0) {
            // Zero bits pad the last byte.
            put(0, 8 - bitCount);
        }
        return written;
    }

    private static void parse(String s, int[] codes, int[] lengths) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                n++;
            } else {
                // Each code's bits are read most significant first; a space ends a code.
                codes[n] = (codes[n] << 1) | (c - '0');
                lengths[n]++;
            }
        }
    }
}

/**
 * Decodes CCITT fax data (TIFF compression 4: T.6, compression 3: T.4) with the code tables of
 * LzwEncoder2. Rows are written as (startX + width + 7) / 8 bytes, most significant bit first, a
 * set bit black. Reading past the end of the data, or a code that is not in the tables, throws
 * ArrayIndexOutOfBoundsException; the rows decoded so far stay in the output.
 */
public class FaxDecoder {

    /** [(1 << length) | code] = index in LzwEncoder2's tables + 1, 0 for no code. */
    private static final short[][] RUNS = {
        table(LzwEncoder2.CODES[0], LzwEncoder2.LENGTHS[0], 1 << 14),
        table(LzwEncoder2.CODES[1], LzwEncoder2.LENGTHS[1], 1 << 14) };
    /**
     * Keys are (1 << length) | code; the leading 1 keeps codes of different lengths apart. Code
     * 011 (length 3) is key 11, code 0011 (length 4) is key 19.
     */
    private static final short[] MODES = table(LzwEncoder2.MODE_CODES, LzwEncoder2.MODE_LENGTHS, 1 << 8);

    private final int fillOrder;
    private final int width;
    private byte[] data;
    private int pos;

    /**
     * @param fillOrder TIFF FillOrder: 1 most significant bit first, 2 least significant first
     * @param height not needed: each call says how many rows it decodes
     */
    public FaxDecoder(int fillOrder, int width, int height) {
        this.fillOrder = fillOrder;
        this.width = width;
    }

    /** Decodes rows of T.6 (Group 4) data; options are TIFF's T6Options. */
    public void decodeT6(byte[] out, byte[] compressed, int startX, int rows, long options) {
        // options are ignored for T.6.
        decode(out, compressed, startX, rows, false, false);
    }

    /** Decodes rows of T.4 data; options are TIFF's T4Options (bit 0: 2-D coding). */
    public void decodeT4(byte[] out, byte[] compressed, int startX, int rows, long options) {
        decode(out, compressed, startX, rows, true, (options & 1) != 0);
    }

    private void decode(byte[] out, byte[] compressed, int startX, int rows, boolean t4, boolean twoD) {
        data = compressed;
        pos = 0;
        int stride = (startX + width + 7) >> 3;
        // Room for the change list plus three sentinels equal to width.
        int[] ref = new int[width + 3];
        int[] cur = new int[width + 3];
        // The first reference row is all white: no changes, only sentinels.
        ref[0] = ref[1] = ref[2] = width;
        for (int y = 0; y < rows; y++) {
            int n;
            if (t4) {
                // an EOL (at least 11 zeros, then 1) may start the row
                int mark = pos;
                int zeros = 0;
                // Reading past the data's end here throws as well.
                while (bit() == 0) {
                    zeros++;
                }
                if (zeros < 11) {
                    pos = mark;
                }
            }
            // T.6 rows are always 2-D. In 2-D T.4 a tag bit precedes each row: 1 for 1-D, 0 for
            // 2-D.
            if (!t4 || (twoD && bit() == 0)) {
                n = decode2D(ref, cur);
            } else {
                n = 0;
                // Runs alternate starting with white, so a row that starts black begins with a
                // white run of length 0.
                for (int a0 = 0, colour = 0; a0 < width; colour ^= 1) {
                    a0 += readRun(colour);
                    if (a0 < width) {
                        cur[n++] = a0;
                    }
                }
                cur[n] = cur[n + 1] = cur[n + 2] = width;
            }
            int j = 0;
            int colour = 0;
            for (int x = 0; x < width; x++) {
                while (j < n && cur[j] == x) {
                    colour ^= 1;
                    j++;
                }
                int b = startX + x;
                int i = y * stride + (b >> 3);
                int mask = 0x80 >> (b & 7);
                // Every pixel of the row is set or cleared, so earlier contents of out do not
                // matter. Bits before startX are left alone.
                out[i] = (byte) (colour != 0 ? out[i] | mask : out[i] & ~mask);
            }
            // The decoded row becomes the reference for the next one.
            int[] t = ref; ref = cur; cur = t;
        }
    }

    /** Decodes one 2-D coded row against the reference row into change lists; returns the count. */
    private int decode2D(int[] ref, int[] cur) {
        // a0 starts on an imaginary white pixel before the row.
        int a0 = -1;
        int colour = 0;
        int k = 0;
        int n = 0;
        while (a0 < width) {
            while (ref[k] <= a0) {
                k++;
            }
            // b1 must be a change to the colour opposite a0's. Even entries of ref are changes to
            // black, so on a parity mismatch the next entry is taken.
            int b = ((k & 1) != colour) ? k + 1 : k;
            int mode = readCode(MODES);
            if (mode == 0) {
                // Pass mode: a0 moves to b2 and the colour stays.
                a0 = ref[b + 1];
            } else if (mode == 1) {
                // Horizontal mode: two runs, a0's colour first. max() turns the starting -1 into
                // 0.
                int a1 = Math.max(a0, 0) + readRun(colour);
                a0 = a1 + readRun(colour ^ 1);
                if (a1 < width) {
                    cur[n++] = a1;
                }
                if (a0 < width) {
                    cur[n++] = a0;
                }
            } else {
                // Modes 2 to 8 put a1 at b1 - 3 to b1 + 3; mode 5 is directly below b1.
                a0 = ref[b] + mode - 5;
                colour ^= 1;
                if (a0 < width) {
                    cur[n++] = a0;
                }
            }
        }
        cur[n] = cur[n + 1] = cur[n + 2] = width;
        return n;
    }

    /** Reads make-up codes and the terminating code of one run. */
    private int readRun(int colour) {
        int run = 0;
        int code;
        // Entries from 64 up are make-up codes of (code - 63) * 64 pixels. For example, entry 65
        // followed by entry 10 gives 128 + 10 = 138.
        while ((code = readCode(RUNS[colour])) >= 64) {
            run += (code - 63) << 6;
        }
        return run + code;
    }

    private int readCode(short[] table) {
        int code = 1;
        // The key grows by one bit per read and gives up once it passes the table's size: after 13
        // bits for runs and 7 for modes.
        while (code < table.length) {
            code = (code << 1) | bit();
            if (code < table.length && table[code] != 0) {
                return table[code] - 1;
            }
        }
        throw new ArrayIndexOutOfBoundsException("no fax code at bit " + pos);
    }

    private int bit() {
        int b = data[pos >> 3];
        int shift = pos++ & 7;
        // FillOrder 2 takes bits from the least significant end of each byte.
        return (fillOrder == 2 ? b >> shift : b >> (7 - shift)) & 1;
    }

    private static short[] table(int[] codes, int[] lengths, int size) {
        short[] t = new short[size];
        for (int i = 0; i < codes.length; i++) {
            t[(1 << lengths[i]) | codes[i]] = (short) (i + 1);
        }
        return t;
    }
}

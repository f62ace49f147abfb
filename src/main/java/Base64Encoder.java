/**
 * BASE64 Encoder.
 */
public class Base64Encoder {
    // Static ------------------------------------------------------------------

    /** Base64 alphabet. */
    public static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Appends the Base64 text of length bytes, starting at offset, to sb and returns sb. A null sb
     * gets a new buffer sized from the whole array.
     */
    public static StringBuffer encode(byte[] data, int offset, int length, StringBuffer sb) {
        if (sb == null)
            sb = new StringBuffer(data.length * 3 / 2);

        // end is the last index where a full three-byte group can still start. Example: offset 0
        // and length 7 give end 4, so groups start at 0 and 3, and i leaves the loop at 6 with one
        // byte left over.
        int end = offset + length - 3;
        int i = offset;
        int n = 0;

        while (i <= end) {
            int d =
                    ((((int) data[i]) & 0x0ff) << 16) | ((((int) data[i + 1]) & 0x0ff) << 8)
                            | (((int) data[i + 2]) & 0x0ff);

            sb.append(ALPHABET[(d >> 18) & 63]);
            sb.append(ALPHABET[(d >> 12) & 63]);
            sb.append(ALPHABET[(d >> 6) & 63]);
            sb.append(ALPHABET[d & 63]);

            i += 3;

            // n counts the groups on the current line, so a CRLF follows every 15 groups (60
            // characters).
            if (n++ >= 14) {
                n = 0;
                sb.append("\r\n");
            }
        }

        // Encode the remaining bytes with padding
        if (i == offset + length - 2) {
            // Two leftover bytes give three characters and one '='. One leftover byte, in the next
            // branch, gives two characters and "==".
            int d = ((((int) data[i]) & 0x0ff) << 16) | ((((int) data[i + 1]) & 255) << 8);

            sb.append(ALPHABET[(d >> 18) & 63]);
            sb.append(ALPHABET[(d >> 12) & 63]);
            sb.append(ALPHABET[(d >> 6) & 63]);
            sb.append("=");
        } else if (i == offset + length - 1) {
            int d = ((((int) data[i]) & 0x0ff) << 16);
            sb.append(ALPHABET[(d >> 18) & 63]);
            sb.append(ALPHABET[(d >> 12) & 63]);
            sb.append("==");
        }

        return sb;
    }
}

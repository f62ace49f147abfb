import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the Exif segment (APP1) of a JPEG file into an ImageInfo: the JPEG thumbnail, the date the
 * photo was taken, its size, orientation and the thumbnail's compression. It keeps no state, so
 * one instance serves every thread.
 */
public class ExifParser {

    /**
     * Reads the stream up to the Exif segment.
     *
     * @return the Exif data, or null when the stream is not a JPEG with a readable Exif segment
     */
    public ImageInfo parse(InputStream in) throws IOException {
        // A JPEG starts with the SOI marker FF D8.
        if (in.read() != 0xFF || in.read() != 0xD8) {
            return null;
        }
        // the segments before the image data: FF, marker, 2 bytes length (itself included)
        while (in.read() == 0xFF) {
            int marker = in.read();
            // At the end of the stream read() gives -1, so length comes out as (-1 << 8 | -1) - 2
            // = -3 and the check below returns null.
            int length = (in.read() << 8 | in.read()) - 2;
            // 0xDA starts the image data, after which no more segments follow. marker < 0 means
            // the stream ended.
            if (marker == 0xDA || marker < 0 || length < 0) {
                return null;
            }
            byte[] segment = new byte[length];
            if (FileUtils.readFully(in, segment) < length) {
                return null;
            }
            // "Exif" is followed by two zero bytes, so the TIFF header starts at 6. length > 14
            // ensures its 8 bytes fit.
            if (marker == 0xE1 && length > 14 && new String(segment, 0, 4).equals("Exif")) {
                try {
                    return parseTiff(segment, 6);
                } catch (ArrayIndexOutOfBoundsException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Reads IFD0 (with its Exif IFD) and IFD1 (the thumbnail) of the TIFF structure at base. */
    private ImageInfo parseTiff(byte[] b, int base) {
        // 'M' ("MM") means big-endian; anything else is read as little-endian ("II").
        boolean bigEndian = b[base] == 'M';
        ImageInfo info = new ImageInfo();
        // The word at base + 4 is IFD0's offset. All offsets in the structure are relative to
        // base.
        int next = readIfd(b, base, readInt(b, base + 4, bigEndian), bigEndian, info, true);
        if (next != 0) {
            // IFD1 is read after IFD0, so its compression (the thumbnail's) replaces IFD0's.
            readIfd(b, base, next, bigEndian, info, false);
        }
        return info;
    }

    /** Reads one IFD at base + offset into info; returns the offset of the next IFD. */
    private int readIfd(byte[] b, int base, int offset, boolean be, ImageInfo info, boolean ifd0) {
        int pos = base + offset;
        int count = readShort(b, pos, be);
        int thumbnailOffset = 0;
        for (int i = 0; i < count; i++) {
            int e = pos + 2 + 12 * i;
            int tag = readShort(b, e, be);
            // A SHORT (type 3) sits in the first two bytes of the 4-byte field. For other types
            // the 4 bytes are read whole, which for a string is its offset.
            int value = readShort(b, e + 2, be) == 3 ? readShort(b, e + 8, be) : readInt(b, e + 8, be);
            switch (tag) {
                case 0x0103:
                    info.compression = value;
                    break;
                case 0x0112:
                    info.orientation = value;
                    break;
                case 0x0132: // DateTime, then DateTimeOriginal (Exif IFD) replaces it
                case 0x9003:
                    // 19 characters, "YYYY:MM:DD HH:MM:SS", without the terminating zero.
                    info.dateTime = new String(copy(b, base + value, 19));
                    break;
                // Tags come in ascending order, so the offset (0x0201) is set before the length
                // (0x0202) uses it. Otherwise offset 0 would be used.
                case 0x0201:
                    thumbnailOffset = value;
                    break;
                case 0x0202:
                    info.setThumbnail(copy(b, base + thumbnailOffset, value));
                    break;
                case 0x8769:
                    // Only IFD0 follows the Exif pointer, so the descent is one level deep.
                    if (ifd0) {
                        readIfd(b, base, value, be, info, false);
                    }
                    break;
                case 0xA002:
                    info.width = value;
                    break;
                case 0xA003:
                    info.height = value;
                    break;
                default:
                    break;
            }
        }
        // The next IFD's offset follows the entries; 0 means there is none.
        return readInt(b, pos + 2 + 12 * count, be);
    }

    private static byte[] copy(byte[] b, int from, int length) {
        check(b, from, length);
        byte[] result = new byte[length];
        System.arraycopy(b, from, result, 0, length);
        return result;
    }

    private static int readShort(byte[] b, int i, boolean be) {
        check(b, i, 2);
        return be ? (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF) : (b[i + 1] & 0xFF) << 8 | (b[i] & 0xFF);
    }

    private static int readInt(byte[] b, int i, boolean be) {
        // A value of 2^31 or more comes out negative.
        return be ? readShort(b, i, be) << 16 | readShort(b, i + 2, be)
                : readShort(b, i + 2, be) << 16 | readShort(b, i, be);
    }

    private static void check(byte[] b, int i, int length) {
        // Written as i > b.length - length so that i + length cannot overflow.
        if (i < 0 || length < 0 || i > b.length - length) {
            throw new ArrayIndexOutOfBoundsException("outside of the exif segment: " + i);
        }
    }
}

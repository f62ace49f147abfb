/*
 * Writes a one-bit-per-pixel image ((width + 7) / 8 bytes a row) as a big-endian TIFF: an 8-byte
 * header, a single image file directory, then the pixel bytes. writeTo is the only entry and runs
 * header, directory and pixels in that order. writeIfd builds the strips, raw or compressed by
 * LzwEncoder2, before writing the strip tags, because strip offsets depend on the directory size.
 * close drops the pixel data after writing, so each instance writes one file.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TiffEncoder {
    private int width;
    private int height;
    private int compression = 1;
    private int photometric = 1;
    private long[] stripOffsets;
    private int rowsPerStrip;
    private int stripCount;
    private long[] stripByteCounts;
    private byte[] pixelData;
    private OutputStream out;
    private boolean bigEndian;
    private int headerSize = 8;
    private int entryCount = 7;

    public TiffEncoder(BitmapData data) {
        this.width = data.getWidth();
        this.height = data.getHeight();
        this.pixelData = data.getPixelData();
        this.photometric = data.getPhotometric() == 0 ? 0 : 1;
        // One strip covers the whole image, so stripCount is 1 and all pixel bytes form one strip.
        this.rowsPerStrip = this.height;
        this.stripCount = this.height / this.rowsPerStrip;
    }

    public void setCompression(int type) {
        this.compression = type;
    }

    /**
     * Encodes each strip into one buffer for compression 3 or 4, records each strip's encoded
     * length, and replaces pixelData with the encoded bytes. Offsets start right after header and
     * directory.
     */
    public void compressStrips() throws IOException {
        LzwEncoder2 encoder = new LzwEncoder2(false);
        
        // Bytes per packed strip; example: width 100, 10 rows gives 13 * 10 = 130.
        int stripLength = (this.width + 7) / 8 * this.rowsPerStrip;
        this.stripByteCounts = new long[this.stripCount];
        this.stripOffsets = new long[this.stripCount];
        byte[] stripData;
        if (this.stripCount == 1) {
            stripData = this.pixelData;
        } else {
            stripData = new byte[stripLength];
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int i = 0; i < this.stripCount; i++) {
            int byteCount = 0;
            if (i > 0) {
                // Strip i starts i strip lengths into the packed pixel data.
                System.arraycopy(this.pixelData, i * stripData.length, stripData, 0, stripData.length);
            }
            if (this.compression == 3) {
                byteCount = encoder.encode(false, 
                    false, 
                    stripData, 
                    (this.width + 7) / 8, 
                    0, 
                    this.width, 
                    this.rowsPerStrip, 
                    baos);
            } else if (this.compression == 4) {
                byteCount = encoder.encode(stripData, 
                    (this.width + 7) / 8, 
                    0, 
                    this.width, 
                    this.rowsPerStrip, 
                    baos);
            }
            stripByteCounts[i] = byteCount;
        }
        this.pixelData = baos.toByteArray();
        baos.close();
        
        // Strips follow one another, so each offset is the previous offset plus the previous
        // strip's byte count.
        stripOffsets[0] = headerSize + computeIfdSize();
        for (int i = 1; i < this.stripCount; i++) {
            stripOffsets[i] = stripOffsets[i - 1] + stripByteCounts[i - 1];
        }
    }
    
    /**
     * Raw strips keep the packed pixels as they are, so each strip is bytes per row times rows per
     * strip.
     */
    private void uncompressedStrips() {
        stripByteCounts = new long[stripCount];
        stripOffsets = new long[stripCount];
        for (int i = 0; i < stripCount; i++) {
            stripByteCounts[i] = (width + 7) / 8 * rowsPerStrip;
        }
        stripOffsets[0] = headerSize + computeIfdSize();
        for (int i = 1; i < stripCount; i++) {
            stripOffsets[i] = stripOffsets[i - 1] + stripByteCounts[i - 1];
        }
    }

    public void writeTo(OutputStream os) throws IOException {
        this.out = os;
        writeHeader();
        writeIfd();
        writePixels();
        close();
    }

    /**
     * "MM" selects big-endian for every later write; 42 is the TIFF magic number and 8 is where
     * the directory starts.
     */
    private void writeHeader() throws IOException {
        this.setByteOrder("MM");
        this.out.write(77);
        this.out.write(77);
        this.out.write(0);
        this.out.write(42);
        this.writeInt(headerSize);
    }

    private void writeIfd() throws IOException {
        // A T.4 image gets one more entry for its options tag; this must happen before arrayOffset
        // and computeIfdSize read entryCount.
        if (compression == 3) {
            entryCount++;
        }
        this.writeShort(entryCount);
        // offset of the data stored after this IFD (strip offset and byte
        // count arrays, only used with more than one strip)
        long arrayOffset = headerSize + 2 + 12 * entryCount + 4;
        this.writeTag(256, 4,
                1); writeInt(width);
        writeTag(257, 4, 1);
        writeInt(height);
        // A SHORT value sits in the first half of the 4-byte value field, so a zero short pads the
        // rest.
        writeTag(259, 3, 1);
        writeShort(compression);
        writeShort(0);
        writeTag(262,
                3, 1);
        writeShort(photometric);
        writeShort(0);
        if (compression != 1) {
            compressStrips();
        } else {
            uncompressedStrips();
        }
        
        writeTag(273, 4,
                stripOffsets.length);
        // A single value fits in the entry itself; several values are stored after the directory
        // and the entry holds their offset.
        if (stripOffsets.length > 1) {
            writeInt(arrayOffset);
            arrayOffset += 4 * stripOffsets.length;
        } else {
            writeInt(stripOffsets[0]);
        }
        writeTag(278, 4,
                1);
        writeInt(rowsPerStrip);
        writeTag(279, 4,
                stripByteCounts.length);
        if (stripByteCounts.length > 1) {
            writeInt(arrayOffset);
            arrayOffset += 4 * stripOffsets.length;
        } else {
            writeInt(stripByteCounts[0]);
        }
        if (compression == 3) {
            writeTag(292, 4, 1);
            writeInt(1);
        }
        // end of this IFD
        writeInt(0);
        if (stripOffsets.length > 1) {
            for (int i = 0; i < stripOffsets.length; i++) {
                writeInt(stripOffsets[i]);
            }
        }
        if (stripByteCounts.length > 1) {
            for (int i = 0; i < stripByteCounts.length; i++) {
                writeInt(stripByteCounts[i]);
            }
        }
    }

    private void writeTag(int tag, int type, int count) throws IOException {
        this.writeShort(tag);
        this.writeShort(type);
        this.writeInt(count);
    }

    private void writePixels() throws IOException {
        if (this.pixelData != null) {
            this.out.write(pixelData);
        }
    }

    public void close() {
        stripOffsets = null;
        stripByteCounts = null;
        pixelData = null;
        out = null;
    }

    /**
     * Writes the low 16 bits in the chosen byte order.
     */
    private void writeShort(int i) throws IOException {
        if (bigEndian) {
            out.write((i&0xFF00) >>> 8); // most significant
            out.write(i&0xFF);
        } else {
            out.write(i&0xFF);
            out.write((i&0xFF00) >>> 8);
        }
    }

    private void writeInt(long i) throws IOException {
        if (bigEndian) {
            out.write((int)((i&0xFF000000) >>> 24));
            out.write((int)((i&0xFF0000) >>> 16));
            out.write((int)((i&0xFF00) >>> 8));
            out.write((int)i&0xFF);
        } else {
            out.write((int)i&0xFF);
            out.write((int)((i&0xFF00) >>> 8));
            out.write((int)((i&0xFF0000) >>> 16));
            out.write((int)((i&0xFF000000) >>> 24));
        }
    }

    private boolean setByteOrder(String ri) {
        if ("MM".equals(ri)) {
            bigEndian = true;
        } else if ("II".equals(ri)) {
            bigEndian = false;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Must match what writeIfd writes: count, entries, next-directory offset, plus the offset and
     * byte-count arrays when there are several strips.
     */
    private int computeIfdSize() {
        int size = 2 + entryCount * 12 + 4;
        if (stripOffsets.length > 1) {
            size += 4 * stripOffsets.length;
        }
        if (stripByteCounts.length > 1) {
            size += 4 * stripByteCounts.length;
        }
        return size;
    }
}

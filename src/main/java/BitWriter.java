import java.io.IOException;
import java.io.OutputStream;

/**
 * Packs variable-length codes, lowest bits first, into blocks of at most 255 bytes.
 * Each block is written to the stream preceded by its length.
 */
public final class BitWriter {

    public OutputStream out;
    public byte[] buffer;
    public int bufferPos;

    public int freeBits;

    /**
     * Constructor.
     *
     * @param output receives the packed data
     */
    public BitWriter(OutputStream output) {
        this.out = output;
        // Holds one block of at most 255 bytes. The extra slot lets bufferPos reach 255 before the
        // full check runs.
        buffer = new byte[256];
        bufferPos = 0;
        freeBits = 8; // free bits in the current byte
    }

    /**
     * Flush any bits still remaining in the current byte
     * together with the bytes already packed, as one length-prefixed block.
     *
     * @throws IOException if writing to the stream goes wrong
     */
    public void flush() throws IOException {
        // Example: 3 full bytes plus 2 bits gives a block length of 4. With nothing written, no
        // block is output.
        int bufSize = bufferPos + ((freeBits == 8) ? 0 : 1); // count the partly used byte

        // write size of the block to stream, then the block
        if (bufSize > 0) {
            out.write(bufSize);
            out.write(buffer, 0, bufSize);
            buffer[0] = 0;
            bufferPos = 0;
            freeBits = 8;
        }
    }

    /**
     * Append the lowest nbBits bits of code to the buffer,
     * writing a full block to the output stream when the buffer is full.
     *
     * @param code
     * @param nbBits
     * @throws IOException
     */
    public void write(int code, int nbBits) throws IOException {
        do {
            // Full means index 254 has no free bits left, or the index has moved past 254. Either
            // way exactly 255 bytes are written.
            if ((bufferPos == 0xfe && freeBits == 0) || (bufferPos > 0xFE)) {
                // buffer is full
                // write size of the block to stream
                out.write(0xff);
                // write buffer
                out.write(buffer, 0, 0xff);
                buffer[0] = 0;
                bufferPos = 0;
                freeBits = 8;
            }

            // Bits fill each byte from its lowest free bit upward, and a code is split across byte
            // boundaries as needed.
            if (nbBits <= freeBits) {
                buffer[bufferPos] |= (code & ((1 << nbBits) - 1)) << (8 - freeBits);
                freeBits -= nbBits;
                nbBits = 0;
            } else {
                // use the rest bits free
                buffer[bufferPos] |= (code & ((1 << freeBits) - 1) ) << (8 - freeBits);
                code = code >> freeBits;
                nbBits -= freeBits;
                bufferPos++;
                freeBits = 8;
                // The next byte is zeroed before use because bits are ORed in.
                buffer[bufferPos] = 0;
            }
        } while (nbBits != 0 );
    }

}

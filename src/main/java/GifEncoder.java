/*
 * Writes a single-frame GIF87a image from a BitmapSource to a stream. The constructor copies the
 * width, height, palette and palette size. encode writes the header, the screen descriptor, the
 * palette as the global colour table, an image descriptor, the LZW minimum code size, the pixels
 * compressed by LzwEncoder and a zero block terminator.
 */
import java.io.IOException;
import java.io.OutputStream;

public class GifEncoder {
	public short width;
	public short height;
	public int paletteSize;
	public byte[] palette;
	public BitmapSource image;


	public GifEncoder(BitmapSource image) throws Exception {
		this.width = (short)image.getWidth();
		this.height = (short)image.getHeight();
		this.palette = image.getPalette();
		this.paletteSize = image.getPaletteSize();
		this.image = image;
	}

    public void encode(OutputStream out) throws IOException {

        byte minSize;

        writeString(out, "GIF87a");
        writeScreenDescriptor(out);
        out.write(palette, 0, palette.length);

        writeBlock(width, height, ',', out);


        // GIF needs an LZW minimum code size of at least 2, so a two-colour palette, which needs 1
        // bit, is raised to 2.
        minSize = bitsFor(paletteSize);

        if(minSize == 1) {
            minSize++;
        }

        out.write(minSize);

        LzwEncoder.encode(out, minSize, image);

        out.write(0);

        // write GIF file terminator
        writeBlock((short) 0, (short) 0, ';', out);

        out.flush();
    }




	private void writeScreenDescriptor(OutputStream out) throws IOException {
		int paletteBits = bitsFor(paletteSize);
		int bgIndex = 0;
		int aspect = 0;


		int flags = 0;
		flags |= 0x80;
		// The packed byte sets the global table flag, a colour resolution of 8 bits (0x70) and a
		// size field of bits-1. For 256 colours bits is 8, so the field is 7 and announces 2^(7+1)
		// = 256 entries, which the palette bytes written next must match.
		flags |= ((paletteBits - 1) & 0x07);
		flags |= (0 & 0x08);
		// colour resolution
		flags |= 0x70;


		writeShort(out, width);
		writeShort(out, height);

		out.write((byte)flags);
		out.write((byte)bgIndex);
		out.write((byte)aspect);
	}

	private void writeBlock(short width, short height, char separator, OutputStream out) throws IOException {
		int left = 0;
		int top = 0;
		int interlace = 0;
		int sort = 0;
		int reserved = 0;

		int flags = 0;
		flags |= (reserved & 0x18);
		flags |= (sort & 0x20);
		flags |= (interlace & 0x40);

		out.write((byte)separator);

		writeShort(out, (short)left);
		writeShort(out, (short)top);
		writeShort(out, width);
		writeShort(out, height);

		out.write((byte)flags);
	}

	/**
	 * Bits needed to index the given number of colours: 0 gives 0, 1 and 2 give 1, 16 gives 4, 17
	 * gives 5, 256 gives 8.
	 */
	private static byte bitsFor(int colors) {
		byte bits = 1;


		int def = colors - 1;

		if(colors == 0) {
			return 0;
		}

		while((def >>= 1) != 0) {
			bits++;
		}

		return bits;
	}

	/**
	 * Little-endian, as GIF requires. The masking writes sizes up to 65535 correctly even though
	 * they wrap negative as a short, e.g. 40000 is written as 0x40 then 0x9C.
	 */
	private static void writeShort(OutputStream out, short value) throws IOException {
		int lsb = value & 0xFF;
		int msb = (value >> 8) & 0xFF;

		out.write(lsb);
		out.write(msb);
	}

	private static void writeString(OutputStream out, String s) throws IOException {
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			out.write((byte)c);
		}
	}



}

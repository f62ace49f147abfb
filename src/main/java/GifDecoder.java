import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Liest eine GIF-Datei und liefert Breite, Höhe, eine 1-Bit-Pixelmaske und die Farbindizes der gesetzten Pixel.
 */
public class GifDecoder
{

	/**
	 * Eingabestrom
	 */
	private InputStream in = null;

	// Lesestatus: 0 = ok, 1 = Fehler beim Dekodieren, 2 = Quelle nicht lesbar
	private int status;
	private int[] colorTable; // active color table
	private int frameCount;
	private int width; // full image width
	private int height; // full image height
	private boolean hasGlobalTable; // global color table used
	private int globalColorCount; // size of global color table
	public int bgColorIndex; // background color index
	public int backgroundColor; // background color
	public int pixelAspect; // pixel aspect ratio
	public int frameLeft;
	public int frameTop;
	public int frameWidth;
	public int frameHeight;
	public boolean interlace; // frame rows come in four passes

	// LZW decoder working arrays
	public short[] prefix;
	public byte[] suffix;
	public byte[] pixelStack;
	public byte[] pixels;

    private ByteArrayOutputStream dataOut = null;
	public ByteArrayOutputStream output = null;
	private byte[] block = null;
	public byte[] blockBuffer = new byte[256];
	public int blockSize = 0;

	/**
	 * Liest aus einem Filesystem
	 */
	public  BitmapSource decodeFile(String path)
		throws IOException,  SecurityException
	{
		FileConnection con = null;
		InputStream stream = null;
		BitmapSource image = null;

		try
		{
            
			con = (FileConnection) Connector.open(path.startsWith("file:")?path:path.startsWith("/")?"file://"+path:"file:///"+path, Connector.READ);
			// A missing file returns null without raising an error.
			if (con.exists())
			{
				stream = con.openInputStream();
				image = decode(stream);
			}
		}
		finally
		{
			try
			{
				if (stream != null)
				{
					stream.close();
				}
				if (con != null)
				{
					con.close();
				}
			}
			catch (IOException ignore)
			{
			}
		}
		return image;
	}

	public BitmapSource decode(InputStream is)
		throws IOException
	{
		reset();
		if (is != null)
		{
			in = is;
			readHeader();
			if (!hasError())
			{
				readFrames();
				if (frameCount == 0)
				{
					status = 1;
				}
			}
		}
		else
		{
			status = 2;
		}
		if (!hasError())
		{
			// Contains only the last frame's mask and colors, because decodeLzw reallocates both
			// buffers for every frame.
			return new BitmapSource(width, height, pixels, dataOut.toByteArray());
		}
		else
		{
			return null;
		}
	}

	/**
	 * Bereite Decoder für einen neuen Stream vor
	 */
	private void reset()
	{
		status = 0;
		frameCount = 0;
		colorTable = null;
	}

	private boolean hasError()
	{
		return status != 0;
	}

	/**
	 * Liest Gif-Header und LSD
	 * 
	 * @throws IOException
	 */
	private void readHeader()
		throws IOException
	{
		String id = ""; //$NON-NLS-1$
		for (int i = 0; i < 6; i++)
		{
			id += (char) read();
		}
		// Only "GIF" is checked. The three version bytes are read and ignored.
		if (!id.startsWith("GIF")) //$NON-NLS-1$
		{
			status = 1;
			return;
		}
		readLogicalScreen();
		if (hasGlobalTable && !hasError())
		{
			colorTable = readColorTable(globalColorCount);
			if (!hasError())
			{
				// Any background index up to 255 is in range, because the table always has 256
				// entries.
				backgroundColor = colorTable[bgColorIndex];
			}
		}
	}

	/**
	 * Lese Screen Descriptor
	 * 
	 * @throws IOException
	 */
	public void readLogicalScreen()
		throws IOException
	{
		width = readShort(); // 16bit
		height = readShort(); // 16bit
		// The low three bits n give 2 << n entries; for example, 7 gives 256.
		int packed = read();
		hasGlobalTable = (packed & 0x80) != 0; // 1 : global color
												// table flag
		globalColorCount = 2 << (packed & 7); // 6-8 : gct size
		bgColorIndex = read(); // background color index
		pixelAspect = read(); // pixel aspect ratio
	}

	/**
	 * Liest die Farbtabelle als ARGB-Werte
	 */
	public int[] readColorTable(int elementCount)
	{
		int nbytes = 3 * elementCount;
		int[] tab = null;
		byte[] c = new byte[nbytes];
		int n = 0;
		try
		{
			// A single read must deliver the whole table. Fewer bytes mark the stream as bad.
			n = in.read(c);
		}
		catch (IOException e)
		{
		}
		if (n < nbytes)
		{
			status = 1;
		}
		else
		{
			// Always 256 entries, so any byte-sized index stays in range whatever the table size.
			tab = new int[256]; // max size to avoid bounds checks
			int i = 0;
			int j = 0;
			while (i < elementCount)
			{
				int r = c[j++] & 0xff;
				int g = c[j++] & 0xff;
				int b = c[j++] & 0xff;
				tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return tab;
	}

	/**
	 * Haupt-Schleife Lese Frames bis EOF
	 * 
	 * @throws IOException
	 */
	public void readFrames()
		throws IOException
	{
		boolean eofReached = false;
		while (!eofReached && !hasError())
		{
			int code = read();
			switch (code)
			{
				// Zero bytes between blocks are skipped. Any unknown byte, including -1 at end of
				// stream, is an error.
				case 0:
					break;
				case 0x2C: // image separator
					readFrame();
					break;
				case 0x21: // extension: label, then data blocks
					// The extension label is discarded and the extension's blocks are skipped
					// unread.
					read();
					skipBlocks();
					break;
				case 0x3B: // end
					eofReached = true;
					break;
				default:
					status = 1;
			}
		}
	}

	/**
	 * Decodiere mit LZW Dekoder
	 * 
	 * @throws IOException
	 */
	public void readFrame()
		throws IOException
	{
		frameLeft = readShort(); // (sub)image position & size
		frameTop = readShort();
		frameWidth = readShort();
		frameHeight = readShort();
		int flags = read();
		interlace = (flags & 0x40) != 0;
		// The local table is read only to move past it; colorTable is not changed.
		if ((flags & 0x80) != 0)
		{
			// Lokale Farbtabelle überspringen: die Pixel behalten ihre Indizes
			readColorTable(2 << (flags & 7));
		}
		// Keeps every pixel index within the mask, which covers the whole logical screen.
		if (frameLeft + frameWidth > width || frameTop + frameHeight > height)
		{
			// Frame muss innerhalb des logischen Bildschirms liegen
			status = 1;
		}
		if (!hasError())
		{
			decodeLzw();
			skipBlocks();
			if (!hasError())
			{
				frameCount++;
			}
		}
	}

	/**
	 * LZW Algorithmus, nimmt Breite und Höhe vorraus.
	 */
	public void decodeLzw()
		throws IOException
	{
		int MaxStackSize = 4096;
		int NullCode = -1;
		int npix = frameWidth * frameHeight;
		int available;
		int clear;
		int code_mask;
		int code_size;
		int end_of_information;
		int in_code;
		int old_code;
		int bits;
		int code;
		int count;
		int i;
		int datum;
		int data_size;
		int first;
		int top;
		int bi;
		int pi;

		if (this.prefix == null)
		{
			this.prefix = new short[MaxStackSize];
		}
		if (suffix == null)
		{
			suffix = new byte[MaxStackSize];
		}
		if (pixelStack == null)
		{
			pixelStack = new byte[MaxStackSize + 1];
		}

		// Initialize GIF data stream decoder.
		data_size = read();
		// A maximum of 11 keeps the clear code at 2048 or below and the starting code size at 12
		// bits or below, within the 4096-entry tables.
		if (data_size < 0 || data_size > 11)
		{
			// Ungültige LZW-Mindestcodegröße
			status = 1;
			return;
		}
		// 1-Bit-Maske: ein Bit pro Pixel des logischen Bildschirms, der Frame an seiner Position
		pixels = new byte[((width + 7) / 8 * height)];
		// The mask rows are (width + 7) / 8 bytes each; width 10 and height 3 give 6 bytes.
		// rowCount counts the set pixels of each frame row.
		int[] rowCount = new int[frameHeight];
		// New buffers for every frame, so earlier frames' colors are dropped.
		this.dataOut = new ByteArrayOutputStream();
		this.block = new byte[1024];
		// With data_size 2, clear is 4, end is 5, the first free code is 6 and codes start at 3
		// bits.
		clear = 1 << data_size;
		end_of_information = clear + 1;
		available = clear + 2; // next unused code
		old_code = NullCode;
		code_size = data_size + 1; // Größe in Bits eines Codes
		code_mask = (1 << code_size) - 1;
		for (code = 0; code < clear; code++)
		{
			// hat immer 0 als prefix, erzeugt wieder Originaldaten
			this.prefix[code] = 0;
			this.suffix[code] = (byte) code;
		}
		// Decode GIF pixel stream.
		datum = bits = 0;
		count = 0;
		first = 0;
		top = 0;
		pi = 0;
		bi = 0;
		int lenBMP = 0;
		for (i = 0; i < npix;)
		{
			if (top == 0)
			{
				// Bytes are added above the bits already held, so codes are taken from the low end
				// (LSB first).
				if (bits < code_size)
				{
					// Daten in Block-Lese Puffer?
					if (count == 0)
					{
						count = readBlock();
						// When the data ends early, the loop stops and the remaining pixels stay
						// unset.
						if (count <= 0)
						{
							break;
						}
						bi = 0; // erstes Element
					}
					datum += (this.blockBuffer[bi++] & 0xff) << bits;
					bits += 8;
					count--;
					continue;
				}
				code = datum & code_mask;
				datum >>= code_size;
				bits -= code_size;
				// A code beyond the next free one cannot be valid, so decoding stops.
				if ((code > available) || (code == end_of_information))
				{
					break;
				}
				if (code == clear)
				{
					// Clear-Code: Decoder zurücksetzen
					code_size = data_size + 1;
					code_mask = (1 << code_size) - 1;
					available = clear + 2;
					old_code = NullCode;
					continue;
				}
				if (old_code == NullCode)
				{
					// The first code after a clear is output directly and adds no table entry.
					this.pixelStack[top++] = this.suffix[code]; // Merken, aber direkt weitergeben
					old_code = code;
					first = code;
					continue;
				}
				in_code = code;
				// The code is not yet in the table: its string is old_code's string followed by
				// that string's first byte.
				if (code == available)
				{
					this.pixelStack[top++] = (byte)first;
					code = old_code;
				}
				// Walks the prefix chain and pushes the suffixes. They come out in reverse, and
				// popping from top restores the order.
				while (code > clear)
				{
					if (top >= MaxStackSize)
					{
						status = 1;
						break;
					}
					// suffix und final byte einfügen
					this.pixelStack[top++] = this.suffix[code];
					code = this.prefix[code];
				}
				if (hasError())
				{
					break;
				}
				first = this.suffix[code] & 0xff;
				// Once the table is full at 4096 codes, decoding stops.
				if (available >= MaxStackSize)
				{
					break;
				}
				this.pixelStack[top++] = (byte)first;
				this.prefix[available] = (short)old_code;
				this.suffix[available] = (byte)first;
				available++;
				// With code_size 3 and mask 7, reaching available 8 gives code_size 4 and mask 7 +
				// 8 = 15. Growth stops at 12 bits.
				if (((available & code_mask) == 0) && (available < MaxStackSize))
				{
					// Zahlen zu groß -> Nötige bitsize wächst
					code_size++;
					code_mask += available;
				}
				old_code = in_code;
			}
			// Zurückschreiben in Stack-Reihenfolge
			top--;
			// Verarbeite als Bitmap
			int row = interlace ? interlacedRow(pi / frameWidth) : pi / frameWidth;
			// Each pass of the loop pops one pixel and places it at the frame's offset on the
			// screen.
			int x = frameLeft + pi % frameWidth;
			// Bits are stored MSB first. With width 20, each row has 3 bytes, and x = 10 lands in
			// byte 1 at bit 5.
			int index = (frameTop + row) * ((width + 7) / 8) + x / 8;
			int bit = 7 - (x % 8);
			int bval = this.pixelStack[top] & 0xff;
			// Index 0 counts as unset. Set pixels store their index minus 1, so indices 1 to 255
			// become 0 to 254.
			if (bval>0)
			{
				pixels[index] |= (1 << bit);
				rowCount[row]++;
				// The 1024-byte block is flushed only when full; the rest is written after the
				// loop.
				if (lenBMP==block.length)
				{
					dataOut.write(block, 0, lenBMP);
					lenBMP = 0;
				}
				// Farbe(n) speichern
				block[lenBMP++] = (byte)(bval-1);
			}
			pi++;
			i++;
		}
		if (lenBMP>0)
		{
			dataOut.write(block, 0, lenBMP);
		}
		if (interlace)
		{
			// Die Farben kamen in Durchgangsreihenfolge, die Maske liest sie Zeile für Zeile
			byte[] codes = dataOut.toByteArray();
			// Rows are walked in stream order to find where each row's colors start, then written
			// out from top to bottom.
			int[] start = new int[frameHeight];
			for (int r = 0, pos = 0; r < frameHeight; r++)
			{
				int row = interlacedRow(r);
				start[row] = pos;
				pos += rowCount[row];
			}
			dataOut = new ByteArrayOutputStream();
			for (int r = 0; r < frameHeight; r++)
			{
				dataOut.write(codes, start[r], rowCount[r]);
			}
		}
	}

	/**
	 * Zeile des Frames zur n-ten gelesenen Zeile: Zeilen 0, 8, ..., dann 4, 12, ..., dann 2, 6, ...,
	 * dann 1, 3, ...
	 */
	private int interlacedRow(int n)
	{
		// Pass sizes are (h+7)/8, (h+3)/8, (h+1)/4 and the rest. For h = 10 that is 2, 1, 2 and 5
		// rows: 0,8 / 4 / 2,6 / 1,3,5,7,9.
		int pass = (frameHeight + 7) / 8;
		if (n < pass)
		{
			return n * 8;
		}
		n -= pass;
		pass = (frameHeight + 3) / 8;
		if (n < pass)
		{
			return n * 8 + 4;
		}
		n -= pass;
		pass = (frameHeight + 1) / 4;
		if (n < pass)
		{
			return n * 4 + 2;
		}
		return (n - pass) * 2 + 1;
	}

	/**
	 * ReadBlock. Lese einen Input-Block ein.
	 */
	public int readBlock()
		throws IOException
	{
		// Blockgröße lesen
		blockSize = read();
		// A block size of 0 ends a sequence. At end of stream, read gives -1; both return 0.
		int n = 0;
		if (blockSize > 0)
		{
			int count = 0;
			try
			{
				// Reads until the block is full. If the stream ends first, the stream is marked
				// bad.
				while (n < blockSize)
				{
					count = in.read(blockBuffer, n, blockSize - n);
					if (count == -1)
					{
						break;
					}
					n += count;
				}
			}
			catch (IOException e)
			{
			}
			if (n < blockSize)
			{
				status = 1;
			}
		}
		return n;
	}

	/**
	 * Finde ende des Datenstreams
	 */
	public void skipBlocks()
		throws IOException
	{
		do
		{
			readBlock();
		}
		while ((blockSize > 0) && !hasError());
	}

	/**
	 * Lese 1 Byte Zeichen ein.
	 */
	private int read()
		throws IOException
	{
		// Returns -1 at end of stream; callers treat that as an ordinary value.
		return this.in.read();
	}

	/**
	 * Lese 16 bit value, LSB zuerst.
	 */
	private int readShort()
		throws IOException
	{
		// Little-endian: the bytes 0x40, 0x01 give 320.
		return read() | (read() << 8);
	}

}

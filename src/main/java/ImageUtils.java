import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Utility class for images, EXIF metadata and strings.
 * 
 */
public final class ImageUtils
{
	/** The single EXIF parser instance used by every read in this class. */
	private static ExifParser _exifParser;
	
	/**
	 * Loads an image from the given file.
	 * 
	 * @param filename
	 *            The file to load.
	 * @return The loaded Bitmap, or <code>null</code> if the format is not
	 *         supported.
	 * @throws IOException
	 * @throws SecurityException
	 */
	public static Bitmap loadImage(String filename) throws IOException, SecurityException
	{
		// Only the ".tiff" and ".gif" suffixes are recognised, and the match is case-sensitive, so
		// ".TIFF", ".tif" and every other name return null without the file being opened.
		Bitmap t_bitmap = null;
		if (filename.endsWith(".tiff"))
		{
			t_bitmap = TiffReader.readFile(filename);
		}
		else if (filename.endsWith(".gif"))
		{
			GifDecoder decoderGif = new GifDecoder();
			t_bitmap = decoderGif.decodeFile(filename);
		}
		return t_bitmap;
	}
	
	/**
	 * Formats a time in milliseconds as a string (dd.mm.yy).
	 * 
	 * @param timeInMillis
	 *            the time in milliseconds
	 * @return the formated time (dd.mm.yy)
	 */
	public static String formatDate(long timeInMillis)
	{
		// Ten chars of capacity covers the eight-char "dd.mm.yy" result.
		StringBuffer buffer = new StringBuffer(10);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(timeInMillis));
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based (January is 0), which is why the padding test below is "<
		// 9" and the value is incremented before it is appended.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		// Append day
		if (day < 10)
		{
			buffer.append('0');
		}
		buffer.append(day);
		buffer.append(".");
		
		// Append month
		if (month < 9)
		{
			buffer.append('0');
		}
		// The pre-increment turns the zero-based month into 1..12, so February (1) is written as
		// "02".
		buffer.append(++month);
		buffer.append(".");
		
		// Append year
		buffer.append(Integer.toString(year).substring(2));
		
		return buffer.toString();
	}
	
	/**
	 * Loads the thumbnail embedded in the EXIF section. If no thumbnail is
	 * present in the EXIF (or if the file has no EXIF section), then this
	 * method returns <code>null</code>.
	 * 
	 * @param thumbnailFilename
	 *            The file to use to get the thumbnail.
	 * @return The loaded thumbnail, or <code>null</code> if no thumbnail is
	 *         embedded in this image.
	 * @throws IOException
	 * @throws SecurityException
	 */
	public static ImageEvent loadThumbnail(String thumbnailFilename) throws IOException, SecurityException
	{
		// Read the exif
		ImageInfo exif = readMetadata(thumbnailFilename);
		// Stays null when the file has no EXIF section or the section has no thumbnail bytes.
		ImageEvent t_thumbnail = null;
		if (exif != null && exif.hasThumbnail())
		{
			t_thumbnail = new ImageEvent(exif.getThumbnail());
		}
		return t_thumbnail;
	}
	
	/**
	 * Reads the EXIF metadata stored in the given JFIF file. If no EXIF section
	 * was present, or if this isn't a JFIF file, then this method returns
	 * <code>null</code>.
	 * 
	 * @param fileName
	 *            The name of the file to read the EXIF information from. This
	 *            file is closed before the method returns.
	 * @return The read information, or <code>null</code> if this file is not a
	 *         JFIF file or no EXIF section was present.
	 * @throws IOException
	 * @throws SecurityException
	 */
	public static ImageInfo readMetadata(final String fileName) throws IOException, SecurityException
	{
		// Both handles start as null so the finally block can close only what was actually opened
		// before any failure.
		FileConnection connecter = null;
		InputStream is = null;
		
		try
		{
			// Prepare obtaining a stream for the given file
			connecter = FileUtils.openForRead(fileName);
			is = connecter.openInputStream();
			
			// Parse it
			if (_exifParser == null)
			{
				_exifParser = new ExifParser();
			}
			final ImageInfo exifData = _exifParser.parse(is);
			// fileSize is filled in only when parsing produced a result; the parser itself does
			// not set it here.
			if (exifData != null)
			{
				exifData.fileSize = connecter.fileSize();
			}
			return exifData;
		}
		finally
		{
			// Clean-up after ourselves
			try
			{
				// The stream is closed before its connection, and an IOException from either close
				// is swallowed so it cannot replace the result or an exception already thrown from
				// the try block.
				if (is != null)
				{
					is.close();
				}
				if (connecter != null)
				{
					connecter.close();
				}
			}
			catch (final IOException e)
			{
				// simply ignore it
			}
		}
	}
	
	/**
	 * Scale an image by given rateScale
	 * 
	 * @param image
	 *            the image
	 * @param scale
	 *            the scale rate
	 * @return the scaled image
	 */
	public final static Image scaleImage(Image image, float scale)
	{
		// The new size is truncated toward zero, so a scale of 0.5 on a 101-pixel-wide image gives
		// 50 columns; a scale small enough to give zero width or height makes createImage fail.
		int newWidth = (int) (scale * image.getWidth());
		int newHeight = (int) (scale * image.getHeight());
		Image scaledImage = Image.createImage(newWidth, newHeight);
		Graphics g = scaledImage.getGraphics();
		for (int i = 0; i < newWidth; i++)
		{
			int accessX;
			// Nearest-neighbour sampling: target column i reads source column i / scale, so at
			// scale 2.0 columns 0 and 1 both read source column 0.
			accessX = (int) (i / scale);
			for (int j = 0; j < newHeight; j++)
			{
				int accessY;
				accessY = (int) (j / scale);
				// One drawRegion call per target pixel, so the cost grows with newWidth *
				// newHeight.
				g.drawRegion(image, accessX, accessY, // source pixel
						1, 1, // a single pixel
						Sprite.TRANS_NONE, // no transform
						i, j, // target position
						0); // anchor
			}
		}
		return scaledImage;
	}
	
	/**
	 * Re-sizes an image with the given target width, keeping the aspect ratio.
	 * 
	 * @param image
	 *            the image
	 * @param targetWidth
	 *            the target width
	 * @param xxx
	 *            unused
	 * @return the resized image
	 */
	public final static Image resizeImage(Image image, int targetWidth, int xxx)
	{
		// Re-calculate scale-factor
		float rateScale = (float) targetWidth / ((float) image.getWidth());
		
		// Set target with
		int targetHeight = (int) (rateScale * image.getHeight());
		
		// Only the width is given by the caller; the height follows from the same ratio, so a
		// 200x100 image resized to width 50 gives rateScale 0.25 and a height of 25.
		Image outImage = Image.createImage(targetWidth, targetHeight);
		Graphics newG = outImage.getGraphics();
		
		for (int i = 0; i < targetWidth; i++)
		{
			int accessX;
			accessX = (int) (i / rateScale);
			for (int j = 0; j < targetHeight; j++)
			{
				int accessY;
				accessY = (int) (j / rateScale);
				newG.drawRegion(image, accessX, accessY, // source pixel
						1, 1, // a single pixel
						Sprite.TRANS_NONE, // no transform
						i, j, // target position
						0); // anchor
			}
		}
		return outImage;
	}
	
	/**
	 * Dithering the given image.
	 * 
	 * @param image
	 *            the unscaled image
	 * @return the dithered image
	 */
	public static Image ditherImage(Image image)
	{
		// Use dithering
		final int width = image.getWidth();
		final int height = image.getHeight();

		// Fixed-point constants with 512 as the unit: k5div8 (384) is three quarters of k5, so
		// each step keeps 384/512 of the running error, and t/k5 (121/512) sets the threshold.
		final int k5 = 512;
		final int t = 121;

		final int[] errors = new int[width];
		// Every column's error and the running error start at 508, as if the pixels before the
		// first one had been fully bright.
		final int ke0 = 508;
		for (int i = 0; i < errors.length; i++)
		{
			errors[i] = ke0;
		}
		int e0 = ke0;

		final int k5div8 = 384;
		final int[] newPixData = new int[width * height];
		final int[] pixData = new int[width * height];
		image.getRGB(pixData, 0, width, 0, 0, width, height);

		for (int y = 0; y < height; y++)
		{
			// left to right
			for (int x = 0; x < width; x++)
			{
				final int pix = pixData[x + y * width];
				// The brightness measure averages only the red and green channels; blue is
				// ignored, so a pure blue pixel counts as 0.
				int blackness = ((pix >> 16) & 0xff) + ((pix >> 8) & 0xff);
				blackness >>= 1;

				// The running error decays and adds the current pixel, so e0 follows recent
				// brightness along the scan direction.
				e0 = e0 * k5div8 / k5 + blackness;
				final int e_1 = errors[x];
				// The threshold mixes the running error with the value stored for the same column
				// on the previous row, so both horizontal and vertical neighbours have an effect.
				final int ec = (e0 + e_1) >> 1;
				errors[x] = e0;

				if (blackness < ec * t / k5)
				{
					newPixData[x + y * width] = 0x000000;
				}
				else
				{
					newPixData[x + y * width] = 0xffffff;
				}
			}
			// y is advanced a second time here so every pair of rows is scanned in opposite
			// directions, left to right and then right to left; with an odd height the last row
			// has no reverse pass.
			if (++y == height)
			{
				break;
			}
			// right to left
			for (int x = width - 1; x >= 0; x--)
			{
				final int pix = pixData[x + y * width];
				int blackness = ((pix >> 16) & 0xff) + ((pix >> 8) & 0xff);
				blackness >>= 1;

				e0 = e0 * k5div8 / k5 + blackness;
				final int e_1 = errors[x];
				final int ec = (e0 + e_1) >> 1;
				errors[x] = e0;

				if (blackness < ec * t / k5)
				{
					newPixData[x + y * width] = 0x000000;
				}
				else
				{
					newPixData[x + y * width] = 0xffffff;
				}
			}
		}

		// The output has no alpha channel; every pixel is either pure black or pure white.
		return Image.createRGBImage(newPixData, width, height, false);
	}
	
	/**
	 * Extract Colors by given image.
	 * 
	 * @param image
	 *            the unscaled image
	 * @return the extracted colors image
	 */
	public static Image extractColors(Image image)
	{
		// Use dithering
		final int width = image.getWidth();
		final int height = image.getHeight();

		final int k5 = 512;
		final int t = 121;

		final int[] errors = new int[width];
		final int ke0 = 508;
		for (int i = 0; i < errors.length; i++)
		{
			errors[i] = ke0;
		}
		int e0 = ke0;

		final int k5div8 = 384;
		final int[] newPixData = new int[width * height];
		final int[] pixData = new int[width * height];
		image.getRGB(pixData, 0, width, 0, 0, width, height);

		for (int y = 0; y < height; y++)
		{
			// left to right
			for (int x = 0; x < width; x++)
			{
				final int pix = pixData[x + y * width];
				int r = (pix >> 16) & 0xff;
				int g = (pix >> 8) & 0xff;
				
				// blue channel with its low bits masked off
				int b = pix & 0xf0;
				int blackness = r + g;
				blackness >>= 1;

				e0 = e0 * k5div8 / k5 + blackness;
				final int e_1 = errors[x];
				final int ec = (e0 + e_1) >> 1;
				errors[x] = e0;
				// Pixels the dithering marks as light become white; only dark pixels are
				// considered for a colour.
				if (blackness >= ec * t / k5)
				{
					newPixData[x + y * width] = 0xFFFFFF;
				}
				else
				{
					int minColor = Math.min(r, Math.min(g, b));
					// A dark pixel whose darkest channel is still 0x80 or more is treated as near
					// grey and made white.
					if (minColor < 0x80)
					{
						int maxColor = Math.max(r, Math.max(g, b));
						int color = 0;
						// Only a spread of more than 30 between channels, with the strongest above
						// 64, gives a pure red, green or blue; otherwise the pixel stays black. On
						// a tie, red wins over green and green wins over blue.
						if (maxColor - minColor > 30 && maxColor > 64)
						{
							if (maxColor == r)
							{
								color = 0xFF0000;
							}
							else if (maxColor == g)
							{
								color = 0x00FF00;
							}
							else
							{
								color = 0x0000FF;
							}
						}
						newPixData[x + y * width] = color;
					}
					else
					{
						newPixData[x + y * width] = 0xffffff;
					}
				}
			}
			// The same serpentine step as in ditherImage.
			if (++y == height)
			{
				break;
			}
			// right to left
			for (int x = width - 1; x >= 0; x--)
			{
				final int pix = pixData[x + y * width];
				int r = (pix >> 16) & 0xff;
				int g = (pix >> 8) & 0xff;
				
				// blue channel with its low bits masked off
				int b = pix & 0xf0;
				int blackness = r + g;
				blackness >>= 1;

				e0 = e0 * k5div8 / k5 + blackness;
				final int e_1 = errors[x];
				final int ec = (e0 + e_1) >> 1;
				errors[x] = e0;
				if (blackness >= ec * t / k5)
				{
					newPixData[x + y * width] = 0xFFFFFF;
				}
				else
				{
					int minColor = Math.min(r, Math.min(g, b));
					if (minColor < 0x80)
					{
						int maxColor = Math.max(r, Math.max(g, b));
						int color = 0;
						if (maxColor - minColor > 30 && maxColor > 64)
						{
							if (maxColor == r)
							{
								color = 0xFF0000;
							}
							else if (maxColor == g)
							{
								color = 0x00FF00;
							}
							else
							{
								color = 0x0000FF;
							}
						}
						newPixData[x + y * width] = color;
					}
					else
					{
						newPixData[x + y * width] = 0xffffff;
					}
				}
			}
		}

		return Image.createRGBImage(newPixData, width, height, false);
	}
	
	/**
	 * Downsample a bitmap by the given factor. For example,
	 * downsampling by a factor of 2 will create a bitmap half as large as the
	 * original.
	 * 
	 * @param bitmap
	 *            The bitmap to be downsampled.
	 * @param factor
	 *            The amount to downsample by.
	 * @return The downsampled bitmap.
	 */
	public static BitmapData downsampleBits(BitmapData bitmap, int factor)
	{
		int inyMax = bitmap.getHeight();
		int inxMax = bitmap.getWidth();
		// Integer division truncates, so trailing pixels that do not fill a whole block are
		// dropped; a factor of 0 throws ArithmeticException.
		int outyMax = inyMax / factor;
		int outxMax = inxMax / factor;
		
		// One bit per pixel, with each row padded to whole bytes: a width of 10 needs (10 + 7) >>
		// 3 = 2 bytes.
		int inBytesPerLine = (inxMax + 7) >> 3;
		int outBytesPerLine = (outxMax + 7) >> 3;
		
		byte inData[] = bitmap.getPixelData();
		byte result[] = new byte[outBytesPerLine * outyMax];
		
		int outy, outx, outlinePtr, inlinePtr;
		
		outy = 0;
		for (int iny = 0; (iny < inyMax) && (outy < outyMax); iny += (factor), outy++)
		{
			inlinePtr = iny * inBytesPerLine;
			outlinePtr = outy * outBytesPerLine;
			for (int inx = 0; (inx < inxMax) && (inx / factor < outxMax); inx += (factor))
			{
				int inPos, outPos;
				int inbit, outbit;
				
				inPos = inlinePtr + (inx >> 3);
				// Bits are most significant first, so pixel 0 of a byte is bit 7.
				inbit = 7 - (inx & 0x7);
				// Only the top-left pixel of each factor x factor block is sampled, and only set
				// bits are copied, because result starts as all zeros.
				outx = inx / factor;
				outPos = outlinePtr + (outx >> 3);
				outbit = 7 - (outx & 0x7);
				
				if ((inData[inPos] & (0x0001 << inbit)) != 0)
				{
					result[outPos] |= (0x0001 << outbit);
				}
			}
		}
		
		return new BitmapData(outxMax, outyMax, result);
	}
	
	/**
	 * Get FileSystem-property
	 * 
	 * @param property
	 *            the property name
	 * @return the property value
	 */
	public final static String getFileConnectionProperty(String property)
	{
		String s = System.getProperty(property);
		// The fallback runs only when the first lookup returned null and the key starts with
		// "fileconn".
		if (s == null && property.startsWith("fileconn"))
		{
			// Fall back to the same property under the "filconn" prefix
			String key = property.substring(property.indexOf("."), property.length());
			s = System.getProperty("filconn" + key);
		}
		return s;
	}
	
	/**
	 * Splits a string at the given delimiter.
	 * 
	 * @param str
	 *            the string to split
	 * @param delimiter
	 *            the delimiter
	 * @return the splitted string
	 */
	public static final String[] splitString(String str, char delimiter)
	{
		// Delimiters next to each other or at either end produce empty strings, so "a,,b," gives
		// ["a", "", "b", ""].
		char[] parts = str.toCharArray();
		int capacity = 10;
		int offset = 0;
		int count = 0;
		// The array grows by half its size (10, 15, 22, ...) as soon as it is full, which leaves a
		// free slot for the final part that is always appended.
		String[] splitted = new String[capacity];
		for (int i = 0; i < parts.length; i++)
		{
			char c = parts[i];
			if (c == delimiter)
			{
				// add string:
				splitted[count] = str.substring(offset, i);
				offset = i + 1;
				count++;
				if (count == capacity)
				{
					// enhance array size:
					int newCapacity = capacity + (capacity / 2);
					String[] newSplitted = new String[newCapacity];
					System.arraycopy(splitted, 0, newSplitted, 0, count);
					splitted = newSplitted;
					capacity = newCapacity;
				}
			}
		}
		// add last string part after occurrence of delimiter(s):
		if (offset < parts.length)
		{
			splitted[count] = str.substring(offset, parts.length);
			count++;
		}
		else
		{
			splitted[count] = "";
			count++;
		}
		// reduce size of array then:
		if (count < capacity)
		{
			// reduce size of array:
			String[] newSplitted = new String[count];
			System.arraycopy(splitted, 0, newSplitted, 0, count);
			splitted = newSplitted;
		}
		return splitted;
	}
	
	/**
	 * Shortens the given string to fit into the given width.
	 * 
	 * @param text
	 *            the text to shorten
	 * @param textWidth
	 *            the desired width in pixel
	 * @param maxWidth
	 *            the maximum width in pixel
	 * @return the shortened string
	 */
	public static final String truncateString(String text, int textWidth, int maxWidth)
	{
		// The kept length is scaled by maxWidth / textWidth and then reduced by one to leave room
		// for the dots; 20 chars, 200 px wide, max 100 px gives 9 chars plus "...". A textWidth of
		// 0 throws ArithmeticException.
		int truncatedTextLength = ((text.length() * maxWidth) / textWidth) - 1;
		// When the computed length is 1 or less, the text is returned untouched even though it
		// does not fit.
		if (truncatedTextLength > 1)
		{
			text = text.substring(0, truncatedTextLength);
			text = text + "...";
		}
		return text;
	}
	
	/**
	 * Creates a random id.
	 * 
	 * @return a hex String containing a random id.
	 */
	public static final String randomId()
	{
		// Two random ints seeded from free memory and from the clock are joined as hex without
		// padding, so the id length varies from 2 to 16 chars.
		Random random = new Random(Runtime.getRuntime().freeMemory());
		StringBuffer buffer = new StringBuffer(Integer.toHexString(random.nextInt()));
		random.setSeed(System.currentTimeMillis());
		buffer.append(Integer.toHexString(random.nextInt()));
		return buffer.toString();
	}
}

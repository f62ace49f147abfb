/*
 * Reads a single-image TIFF into BitmapData from a file path or an input stream, moving strictly
 * forward through the stream. read checks the 8-byte header for byte order and the value 42, and
 * requires the first directory at offset 8. It then takes dimensions, compression, the photometric
 * value and strip tables from the 12-byte directory entries. Next it reads the strip data, either
 * as raw bytes or through FaxDecoder for compression 3 or 4. The stored strip offsets are not used
 * to position the stream: the directory, the next-directory pointer, any out-of-line strip arrays
 * and the strip data are read in that order. readShort and readInt decode either byte order with
 * bounds checks, while checkCount and checkLength reject sizes that cannot be allocated.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class TiffReader {

  /**
   * Returns null when the file does not exist. Both the stream and the connection are closed in
   * all cases, and errors while closing are ignored.
   */
  public static BitmapData readFile(String path)
    throws IOException, SecurityException
  {
    FileConnection c= null;
    InputStream in= null;
    BitmapData d= null;
    try {
      String uri= (
        path.startsWith("file:") ? path
        : path.startsWith("/") ? "file://" + path
        : "file:///" + path
      );
      c= (FileConnection) Connector.open(uri, Connector.READ);
      if (c.exists()) {
        in= c.openInputStream();
        d= read(in);
      }
    } finally {
      try {
        if (in != null) in.close();
        if (c != null) c.close();
      } catch (IOException e) {
      }
    }
    return d;
  }

  public static BitmapData read(InputStream in)
    throws IOException
  {
    byte[] header= readHeader(in);
    // Only "MM" selects big-endian; every other marker is read as little-endian.
    boolean bigEndian=
      new String(header, 0, 2).equals("MM");
    if (readShort(2, header, bigEndian) == 42) {
      int directoryOffset= readInt(4, header, bigEndian);
      // Only a first directory directly after the header is supported.
      if (directoryOffset != 8) {
        throw new IllegalArgumentException(
          "TiffReader.read: wrong directory offset "
          + "(" + directoryOffset + "!= 8)"
        );
      }
      byte[] directory= readDirectory(in, bigEndian);
      if (directory.length % 12 != 0) {
        throw new IllegalArgumentException(
          "TiffReader.read: wrong directory size "
          + directory.length
        );
      }
      int width= 0;
      int height= 0;
      int rowsPerStrip= 0;
      // Defaults to 1 (uncompressed) when the directory has no compression entry.
      int compression= 1;
      int photometricInterp= 0;
      long[] stripOffsets= null;
      long[] stripByteCounts= null;
      for (int i= 0; i < directory.length; i= i + 12) {
        int tag= readShort(i, directory, bigEndian);
        // A SHORT (type 3) value fills the first two bytes of the value field.
        int type= readShort(i + 2, directory, bigEndian);
        int count= readInt(i + 4, directory, bigEndian);
        // For a SHORT, the value sits in the first two bytes of the field. A big-endian width of
        // 1728 stored as 06 C0 00 00 gives 1728 through readShort, whereas readInt would give a
        // far larger number.
        int value= (
          type == 3 ? readShort(i + 8, directory, bigEndian)
          : readInt(i + 8, directory, bigEndian)
        );
        switch (tag) {
          case 0x0100:
            width= value;
            break;
          case 0x0101:
            height= value;
            break;
          case 0x0103: // Compression
            compression= readShort(i + 8, directory, bigEndian);
            break;
          case 0x0106: // Photometric interpretation
            photometricInterp= readShort(i + 8, directory, bigEndian);
            break;
          case 0x0111: // Strip offsets
            // The inline value fills only the first slot. When count is above 1, that value is the
            // position of the real array, and the loop below overwrites every slot.
            stripOffsets= new long[checkCount(count)];
            stripOffsets[0]= value;
            break;
          case 0x0116: // Rows per strip
            rowsPerStrip= value;
            break;
          case 0x0117: // Strip byte counts
            stripByteCounts= new long[checkCount(count)];
            stripByteCounts[0]= value;
            break;
          case 0x0124: // Value read but unused.
            {
              readInt(i + 8, directory, bigEndian);
              break;
            }
          default:
            break;
        }
      }
      // Skip next IFD offset.
      in.read(new byte[4]);
      // Read in items at non-inline offsets.
      if (stripOffsets != null && stripOffsets.length > 1) {
        // Each entry is taken as a 4-byte value read directly from the stream, on the assumption
        // that the array follows the next-directory pointer.
        byte[] b= new byte[4 * stripOffsets.length];
        in.read(b);
        for (int i= 0; i < stripOffsets.length; i++) {
          stripOffsets[i]= readInt(4 * i, b, bigEndian);
        }
      }
      if (stripByteCounts != null && stripByteCounts.length > 1) {
        byte[] b= new byte[4 * stripByteCounts.length];
        in.read(b);
        for (int i= 0; i < stripByteCounts.length; i++) {
          stripByteCounts[i]= readInt(4 * i, b, bigEndian);
        }
      }
      // Read in the image data, uncompressing if necessary.
      byte[] imageData;
      if (compression == 1) {
        imageData= readUncompressedData(stripOffsets, stripByteCounts, in);
      } else {
        // When the rows-per-strip entry is missing or zero, the whole image height is treated as
        // one strip.
        imageData= readCompressedData(
          stripOffsets, stripByteCounts,
          compression,
          rowsPerStrip > 0 ? rowsPerStrip : height, width,
          in
        );
      }
      BitmapData data= new BitmapData(width, height, imageData);
      data.setPhotometric(photometricInterp);
      return data;
    }
    throw new IllegalArgumentException(
      "TiffReader.read: not a tiff file"
    );
  }

  /**
   * A short read leaves trailing zero bytes, so the check against 42 fails on a truncated header.
   */
  private static byte[] readHeader(InputStream in)
    throws IOException
  {
    byte[] b= new byte[8];
    in.read(b);
    return b;
  }

  private static byte[] readDirectory(InputStream in, boolean be)
    throws IOException
  {
    byte[] b= new byte[2];
    in.read(b);
    // The 2-byte entry count sets the buffer size; for example, a count of 10 reads 120 bytes.
    byte[] d= new byte[12 * readShort(0, b, be)];
    in.read(d);
    return d;
  }

  /**
   * Places the strips one after another in one buffer sized to the sum of their counts. With
   * counts 100 and 50, the buffer has 150 bytes and the second strip starts at byte 100.
   */
  private static byte[] readUncompressedData(
    long[] stripOffsets,
    long[] stripByteCounts,
    InputStream in
  )
    throws IOException
  {
    if (stripOffsets.length != stripByteCounts.length) {
      throw new IllegalArgumentException(
        "readImageData: stripOffsets.length != stripByteCounts.length"
      );
    }
    long size= 0L;
    for (int i= 0; i < stripByteCounts.length; i++) {
      checkLength(stripByteCounts[i], "strip byte count");
      size= size + stripByteCounts[i];
    }
    byte[] imageData= new byte[checkLength(size, "image data size")];
    long index= 0L;
    for (int i= 0; i < stripByteCounts.length; i++) {
      in.read(imageData, (int) index, (int) stripByteCounts[i]);
      index= index + stripByteCounts[i];
    }
    return imageData;
  }

  private static byte[] readCompressedData(
    long[] stripOffsets,
    long[] stripByteCounts,
    int compression,
    int rowsPerStrip,
    int width,
    InputStream in
  )
    throws IOException
  {
    if (stripOffsets.length != stripByteCounts.length) {
      throw new IllegalArgumentException(
        "readImageData: stripOffsets.length != stripByteCounts.length"
      );
    }
    if (width < 0 || rowsPerStrip < 0) {
      throw new IllegalArgumentException(
        "TiffReader.read: wrong image dimensions "
        + "(" + width + ", " + rowsPerStrip + ")"
      );
    }
    FaxDecoder decoder= new FaxDecoder(1, width, rowsPerStrip);
    // One strip's worth of 1-bit rows. A width of 1728 needs 216 bytes per row, so 100 rows per
    // strip give 21600 bytes.
    byte[] imageData=
      new byte[checkLength(
        (((long) width + 7L) / 8L) * rowsPerStrip, "image data size"
      )];
    if (compression != 1) {
      byte[] b= new byte[checkLength(stripByteCounts[0], "strip byte count")];
      in.read(b, 0, b.length);
      // Out-of-bounds errors from the decoder are swallowed, so damaged data still yields whatever
      // rows were written.
      try {
        if (compression == 4) {
          decoder.decodeT6(imageData, b, 0, rowsPerStrip, 0L);
        } else if (compression == 3) {
          decoder.decodeT4(imageData, b, 0, rowsPerStrip, 1L);
        } else {
          throw new IllegalArgumentException(
            "TiffReader.read: unsupported compression " + compression
          );
        }
      } catch (ArrayIndexOutOfBoundsException e) {
      }
      // The buffer is reused for each later strip and copied to the output after every decode, so
      // the result is the strips in order, each a full strip in size.
      if (stripByteCounts.length > 1) {
        ByteArrayOutputStream strip= new ByteArrayOutputStream();
        strip.write(imageData);
        for (int i= 1; i < stripByteCounts.length; i++) {
          byte[] b2= new byte[checkLength(stripByteCounts[i], "strip byte count")];
          in.read(b2, 0, b2.length);
          try {
            if (compression == 4) {
              decoder.decodeT6(imageData, b2, 0, rowsPerStrip, 0L);
            } else if (compression == 3) {
              decoder.decodeT4(imageData, b2, 0, rowsPerStrip, 1L);
            }
          } catch (ArrayIndexOutOfBoundsException e) {
          }
          strip.write(imageData);
        }
        imageData= strip.toByteArray();
        strip.close();
      }
    }
    return imageData;
  }

  private static int checkCount(int count) {
    // The upper limit keeps 4 × count within int range for the array buffers; a count of 600000000
    // is rejected.
    if (count < 1 || count > Integer.MAX_VALUE / 4) {
      throw new IllegalArgumentException(
        "TiffReader.read: wrong value count " + count
      );
    }
    return count;
  }

  /**
   * Narrows a long size to int, rejecting negative values and values above Integer.MAX_VALUE.
   */
  private static int checkLength(long n, String what) {
    if (n < 0L || n > Integer.MAX_VALUE) {
      throw new IllegalArgumentException(
        "TiffReader.read: wrong " + what + " " + n
      );
    }
    return (int) n;
  }

  /**
   * Returns an unsigned 16-bit value: bytes 01 02 give 258 big-endian and 513 little-endian.
   */
  private static int readShort(int i, byte[] b, boolean be) {
    if (i < 0 || i + 2 > b.length)
      throw new ArrayIndexOutOfBoundsException(
        "attempt to read data outside of exif segment " +
        "(index " + i + " where max index is " + (b.length - 1) + ")"
      );
    if (be) {
      return ((b[i] << 8) & 0xFF00)
        | (b[i + 1] & 0xFF);
    }
    return ((b[i + 1] << 8) & 0xFF00)
      | (b[i] & 0xFF);
  }

  /**
   * Returns a signed int, so a stored value of 2^31 or more comes out negative.
   */
  private static int readInt(int i, byte[] b, boolean be) {
    if (i < 0 || i + 4 > b.length)
      throw new ArrayIndexOutOfBoundsException(
        "attempt to read data outside of exif segment " +
        "(index " + i + " where max index is " + (b.length - 1) + ")"
      );
    if (be) {
      return ((b[i] << 24) & 0xFF000000)
        | ((b[i + 1] << 16) & 0xFF0000)
        | ((b[i + 2] << 8) & 0xFF00)
        | (b[i + 3] & 0xFF);
    }
    return ((b[i + 3] << 24) & 0xFF000000)
      | ((b[i + 2] << 16) & 0xFF0000)
      | ((b[i + 1] << 8) & 0xFF00)
      | (b[i] & 0xFF);
  }

}

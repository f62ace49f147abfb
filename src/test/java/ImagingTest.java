import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Photos to fax pages (G4 TIFF, GIF), page viewing and Exif thumbnails. */
public class ImagingTest {

    /** Photo 123 x 85 (the decoder cuts it to 120 x 80): white paper with dark bars, like text. */
    private static final int[] BARS = { 4, 4, 50, 4, 4, 12, 50, 4, 4, 20, 50, 4, 60, 40, 40, 6 };

    private static boolean inBar(int x, int y) {
        // BARS holds x, y, width, height per bar.
        for (int i = 0; i < BARS.length; i += 4) {
            if (x >= BARS[i] && x < BARS[i] + BARS[i + 2] && y >= BARS[i + 1] && y < BARS[i + 1] + BARS[i + 3]) {
                return true;
            }
        }
        return false;
    }

    /** The photo as a JPEG, its last bar in the given colour. */
    static byte[] photo(Color lastBar) throws Exception {
        BufferedImage img = new BufferedImage(123, 85, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 123, 85);
        for (int i = 0; i < BARS.length; i += 4) {
            // i == 12 is the fourth bar, at (60, 40), 40 x 6.
            g.setColor(i == 12 ? lastBar : new Color(30, 30, 30));
            g.fillRect(BARS[i], BARS[i + 1], BARS[i + 2], BARS[i + 3]);
        }
        g.dispose();
        return encode(img, "jpg");
    }

    static byte[] encode(BufferedImage img, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** Writes a file under the emulator's file system root c/ and returns its URL. */
    private static String write(String name, byte[] data) throws Exception {
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), data);
        return "file:///c/" + name;
    }

    private static byte[] read(String url) throws Exception {
        return Files.readAllBytes(new File(System.getProperty("user.home"),
                ".microemulator/filesystem/" + url.substring("file:///".length())).toPath());
    }

    /** Records the listener calls; with cancelOnProgress it cancels at the first progress. */
    private static class Listener implements TransferListener {
        final StringBuilder log = new StringBuilder();
        boolean cancelOnProgress;
        boolean cancelled;

        public void onStart(FaxJob job) { log.append("start "); }
        public void onProgress(String message, int current, int total) { log.append(current + "/" + total + " "); }
        public void onStatusChanged(int status) {
            // Any status change switches cancelling on when cancelOnProgress is set; only status
            // 100 is logged.
            cancelled = cancelOnProgress;
            if (status == 100) log.append("100 ");
        }
        public void onDone(FaxJob job) { log.append("done"); }
        public void onError(FaxJob job, Exception error) { log.append("error " + error); }
        public void onCancel(FaxJob job) { log.append("cancel"); }
        public boolean isCancelled() { return cancelled; }
    }

    /** Runs the converter as DocumentManager.run does and returns the job. */
    private static FaxJob convert(int kind, byte[] photo, Listener listener) throws Exception {
        Emulator.device();
        FaxJob job = new FaxJob(kind);
        job.addEntry(new TimestampedEntry("photo.jpg", "file:///c/", 0, photo.length));
        write("photo.jpg", photo);
        Task task = new ImageExporter(job, listener, AppSettings.createDefault());
        try {
            // As in DocumentManager.run, a finished task is not run again and an exception goes to
            // its onError.
            if (!task.isDone()) {
                task.run();
            }
        } catch (Exception e) {
            task.onError(e);
        }
        return job;
    }

    @Test
    public void photoBecomesG4TiffPage() throws Exception {
        Listener listener = new Listener();
        FaxJob job = convert(1, photo(new Color(30, 30, 30)), listener);
        // Start, one step of one, status 100 and done, in this order.
        assertEquals("start 1/1 100 done", listener.log.toString());
        // The photo entry becomes the page and leaves the entry list.
        assertEquals(0, job.getEntries().length);
        FaxPage page = job.getPage(0);
        assertEquals("image/tiff", page.type);
        assertEquals("file:///c/photo.jpg", page.pathSrc);
        byte[] tiff = read(page.path);
        assertEquals(tiff.length, page.size);
        assertEquals(4, tiff[43]); // the IFD's third tag, Compression, is 4 (G4)

        // The landscape photo is turned clockwise onto a portrait page: photo (x, y) is page (79 - y, x).
        BufferedImage page1 = ImageIO.read(new ByteArrayInputStream(tiff));
        assertEquals(80, page1.getWidth());
        assertEquals(120, page1.getHeight());
        int[] wrong = new int[2];
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 120; x++) {
                // Photo row y in 0..79 becomes page column 79 - y, so the top photo row is the
                // right page column.
                boolean black = (page1.getRGB(79 - y, x) & 0xFFFFFF) == 0;
                if (black != inBar(x, y)) {
                    wrong[inBar(x, y) ? 0 : 1]++;
                }
            }
        }
        // JPEG blur and the black-and-white cut smear the bar edges: wrong[0] counts bar pixels
        // left light (fewer than 50), wrong[1] paper pixels turned dark (fewer than 20).
        assertTrue(Arrays.toString(wrong), wrong[0] < 50 && wrong[1] < 20);

        // The page viewer reads the same bits back.
        assertViewerShows(page1, page.path);
    }

    /** The page viewer (ImageUtils.loadImage) reads the page file back as the picture the JDK read. */
    private static void assertViewerShows(BufferedImage expected, String path) throws Exception {
        int w = expected.getWidth(), h = expected.getHeight();
        int[] rgb = new int[w * h];
        ImageUtils.loadImage(path).getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            assertEquals(expected.getRGB(i % w, i / w) & 0xFFFFFF, rgb[i]);
        }
    }

    @Test
    public void colourPhotoBecomesGifPage() throws Exception {
        FaxJob job = convert(2, photo(new Color(220, 20, 20)), new Listener());
        FaxPage page = job.getPage(0);
        assertEquals("image/gif", page.type);
        BufferedImage gif = ImageIO.read(new ByteArrayInputStream(read(page.path)));
        assertEquals(120, gif.getWidth());
        assertEquals(80, gif.getHeight());
        // The GIF is not turned. (70, 42) lies in the last bar (60..99, 40..45) and stays red,
        // (20, 5) lies in the first bar, and (100, 20) is paper.
        assertEquals(0xFF0000, gif.getRGB(70, 42) & 0xFFFFFF);
        assertEquals(0x000000, gif.getRGB(20, 5) & 0xFFFFFF);
        assertEquals(0xFFFFFF, gif.getRGB(100, 20) & 0xFFFFFF);
        assertViewerShows(gif, page.path);
    }

    @Test
    public void cancelStopsTheDecoder() throws Exception {
        Listener listener = new Listener();
        listener.cancelOnProgress = true;
        FaxJob job = convert(1, photo(Color.BLACK), listener);
        // Cancelled after the first step, so no status 100 and no done. No page is made, and the
        // entry stays for another run.
        assertEquals("start 1/1 cancel", listener.log.toString());
        assertEquals(0, job.getPageCount());
        assertEquals(1, job.getEntries().length);
    }

    /** A JPEG whose Exif holds orientation 6, the date, the size and the given thumbnail. */
    static byte[] exifJpeg(byte[] photo, byte[] thumb, int thumbLength) {
        ByteBuffer t = ByteBuffer.allocate(142 + thumb.length);
        t.put("MM".getBytes()).putShort((short) 42).putInt(8);
        t.putShort((short) 2);                                      // IFD0 at 8
        // A SHORT value sits in the first two bytes of the big-endian value field, so 6 becomes 6
        // << 16.
        t.putShort((short) 0x0112).putShort((short) 3).putInt(1).putInt(6 << 16);
        // The Exif IFD starts at 38: the 8-byte header plus IFD0's 2 + 2 * 12 + 4 bytes.
        t.putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(38);
        // IFD1 follows at 100: 38 + 2 + 3 * 12 + 4 = 80, then the 20-byte date.
        t.putInt(100);
        t.putShort((short) 3);                                      // Exif IFD at 38
        t.putShort((short) 0x9003).putShort((short) 2).putInt(20).putInt(80);
        t.putShort((short) 0xA002).putShort((short) 4).putInt(1).putInt(123);
        t.putShort((short) 0xA003).putShort((short) 4).putInt(1).putInt(85);
        t.putInt(0);
        t.put("2024:05:06 07:08:09\0".getBytes());                  // at 80
        t.putShort((short) 3);                                      // IFD1 at 100
        t.putShort((short) 0x0103).putShort((short) 3).putInt(1).putInt(6 << 16);
        // The thumbnail starts at 142, after IFD1's 2 + 3 * 12 + 4 bytes. All offsets count from
        // the "MM".
        t.putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(142);
        // A length past the thumbnail's bytes makes it run past the segment, as the broken.jpg
        // case needs.
        t.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(thumbLength);
        t.putInt(0);
        t.put(thumb);                                               // at 142
        ByteBuffer jpeg = ByteBuffer.allocate(photo.length + 10 + t.capacity());
        // The APP1 length counts itself, "Exif\0\0" and the TIFF data: 2 + 6 + t.capacity(). The
        // photo is appended without its own FFD8.
        jpeg.putShort((short) 0xFFD8).putShort((short) 0xFFE1).putShort((short) (8 + t.capacity()));
        jpeg.put("Exif\0\0".getBytes()).put(t.array()).put(photo, 2, photo.length - 2);
        return jpeg.array();
    }

    @Test
    public void exifThumbnail() throws Exception {
        Emulator.device();
        byte[] thumb = encode(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg");
        byte[] photo = photo(Color.BLACK);
        String url = write("exif.jpg", exifJpeg(photo, thumb, thumb.length));
        // as the photo grid shows it: the 16 x 12 thumbnail fitted into 8 x 8
        Image image = ImageUtils.loadThumbnail(url).toScaledImage(8, 8, true);
        assertEquals(8, image.getWidth());
        assertEquals(6, image.getHeight());
        ImageInfo info = ImageUtils.readMetadata(url);
        assertEquals(6, info.orientation);
        assertEquals("2024:05:06 07:08:09", info.dateTime);
        assertEquals(123, info.width);
        assertEquals(85, info.height);
        assertEquals(6, info.compression);
        assertEquals(read(url).length, info.fileSize);

        // No Exif: a plain JPEG, a TIFF page, an Exif whose thumbnail runs past its segment.
        assertNull(ImageUtils.loadThumbnail(write("plain.jpg", photo)));
        BitmapData white = new BitmapData(8, 8, new byte[8]);
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        new TiffEncoder(white).writeTo(tiff);
        assertNull(ImageUtils.loadThumbnail(write("page.tiff", tiff.toByteArray())));
        assertNull(ImageUtils.loadThumbnail(write("broken.jpg", exifJpeg(photo, thumb, thumb.length + 1))));
    }

    /** Pattern 0 white, 1 black, 2 a run past 2560, 3 noise, 4 stripes and noise, 5 checkerboard. */
    private static byte[] bitmap(int pattern, int w, int h) {
        Random random = new Random(7);
        // Rows are byte-aligned, with the leftmost pixel in the high bit; e.g. w = 13 gives 2
        // bytes per row.
        int stride = (w + 7) / 8;
        byte[] bits = new byte[stride * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean black = pattern == 1 || (pattern == 2 && x > 2600) || (pattern == 3 && random.nextInt(3) == 0)
                        || (pattern == 4 && ((x / 5 + y / 3) % 2 == 0 ^ random.nextInt(40) == 0))
                        || (pattern == 5 && (x + y) % 2 == 1);
                if (black) {
                    // x = 9 sets byte 1 of the row with mask 0x40.
                    bits[y * stride + x / 8] |= 0x80 >> (x & 7);
                }
            }
        }
        return bits;
    }

    private static void assertPixels(byte[] bits, int w, int h, BufferedImage img) {
        assertEquals(w, img.getWidth());
        assertEquals(h, img.getHeight());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean black = (bits[y * ((w + 7) / 8) + x / 8] & (0x80 >> (x & 7))) != 0;
                assertEquals(x + "," + y, black ? 0 : 0xFFFFFF, img.getRGB(x, y) & 0xFFFFFF);
            }
        }
    }

    /** TiffEncoder's G4 (and T.4) pages: the JDK's TIFF reader and TiffReader read the same bits. */
    @Test
    public void faxCodingRoundTrip() throws Exception {
        // Size n goes with bitmap pattern n: 3000 wide carries the run past 2560, and 9 x 9 is the
        // checkerboard.
        int[][] sizes = { { 13, 7 }, { 21, 5 }, { 3000, 3 }, { 200, 40 }, { 1728, 30 }, { 9, 9 } };
        // TIFF compression 3 is T.4 and 4 is G4.
        for (int compression = 3; compression <= 4; compression++) {
            for (int n = 0; n < sizes.length; n++) {
                byte[] bits = bitmap(n, sizes[n][0], sizes[n][1]);
                // The encoder gets a copy, so bits stays the expected picture whatever the encoder
                // does with its input.
                TiffEncoder encoder = new TiffEncoder(new BitmapData(sizes[n][0], sizes[n][1], bits.clone()));
                encoder.setCompression(compression);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                encoder.writeTo(out);
                if (compression == 4 || n != 5) { // the JDK's T.4 reader overflows on a checkerboard
                    assertPixels(bits, sizes[n][0], sizes[n][1], ImageIO.read(new ByteArrayInputStream(out.toByteArray())));
                }
                BitmapData back = TiffReader.read(new ByteArrayInputStream(out.toByteArray()));
                assertArrayEquals(bits, back.getPixelData());
            }
        }
    }

    /** FaxDecoder reads the G4 and T.4 strips of the JDK's own TIFF writer. */
    @Test
    public void faxDecoderReadsForeignStrips() throws Exception {
        int w = 200, h = 40;
        byte[] bits = bitmap(4, w, h);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        for (int i = 0; i < w * h; i++) {
            // 25 bytes per 200-pixel row; since w is a multiple of 8, i % 8 is the bit within the
            // byte. Black is 0 and white is -1.
            img.setRGB(i % w, i / w, (bits[i / w * 25 + i % w / 8] & (0x80 >> (i % 8))) != 0 ? 0 : -1);
        }
        for (String type : new String[] { "CCITT T.6", "CCITT T.4" }) {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(ios);
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType(type);
                writer.write(null, new IIOImage(img, null, null), param);
            }
            ByteBuffer tiff = ByteBuffer.wrap(out.toByteArray());
            // Read big-endian (ByteBuffer's default); the IFD offset is at byte 4.
            int ifd = tiff.getInt(4), offset = 0, count = 0, t4Options = 0;
            for (int e = ifd + 2; e < ifd + 2 + 12 * tiff.getShort(ifd); e += 12) {
                // A SHORT value is the first two bytes of the field, anything else a whole int.
                // Only one strip offset and count are read.
                int value = tiff.getShort(e + 2) == 3 ? tiff.getShort(e + 8) & 0xFFFF : tiff.getInt(e + 8);
                switch (tiff.getShort(e)) {
                    // 273 StripOffsets, 279 StripByteCounts, 292 T4Options.
                    case 273: offset = value; break;
                    case 279: count = value; break;
                    case 292: t4Options = value; break;
                    default: break;
                }
            }
            byte[] strip = Arrays.copyOfRange(out.toByteArray(), offset, offset + count);
            byte[] decoded = new byte[bits.length];
            if (type.endsWith("6")) {
                new FaxDecoder(1, w, h).decodeT6(decoded, strip, 0, h, 0L);
            } else {
                // T4Options bit 0 set means the strip uses 2-D coding.
                assertEquals(1, t4Options);
                new FaxDecoder(1, w, h).decodeT4(decoded, strip, 0, h, t4Options);
            }
            assertArrayEquals(type, bits, decoded);
        }
    }

    /** The photo preview reads windows of the photo as it scrolls; outside the photo it is white. */
    @Test
    public void previewScrollsPhotoWindow() throws Exception {
        Emulator.device();
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 40 * 30; i++) {
            // 4099 is 0x1003, so the 1200 pixels get distinct colours below 0x1000000; e.g. pixel
            // 1 is 0x001003.
            img.setRGB(i % 40, i / 40, i * 4099);
        }
        ByteBuffer2 photo = new ByteBuffer2();
        photo.setData(encode(img, "png"));
        int[] window = new int[20 * 10];
        // The window starts at x = -2, y = 25 on a 40 x 30 photo: columns -2 and -1 and rows 30
        // and up come out white.
        photo.getRGB(window, 0, 20, -2, 25, 20, 10);
        assertEquals(0xFFFFFF, window[0]);
        assertEquals(img.getRGB(0, 25) & 0xFFFFFF, window[2]);
        assertEquals(0xFFFFFF, window[5 * 20 + 2]);

        DecodedImage preview = new DecodedImage(photo);
        // sideways, down, sideways, up, both ways at once, down by more than the window, both ways back
        int[][] moves = { { 5, 5 }, { 9, 5 }, { 9, 12 }, { 4, 12 }, { 4, 7 }, { 7, 9 }, { 7, 20 }, { 3, 16 } };
        for (int[] m : moves) {
            preview.getRGB(window, 0, 20, m[0], m[1], 20, 10);
            for (int i = 0; i < window.length; i++) {
                assertEquals(img.getRGB(m[0] + i % 20, m[1] + i / 20) & 0xFFFFFF, window[i]);
            }
        }
    }

    private static boolean isSet(byte[] bits, int w, int x, int y) {
        return (bits[y * ((w + 7) / 8) + x / 8] & (0x80 >> (x & 7))) != 0;
    }

    /** A TIFF as other writers lay it out: the IFD at 8 with the {tag, type, value} entries and the strip tags, then the strips. */
    private static byte[] tiff(ByteOrder order, int[][] entries, byte[]... strips) {
        // Data starts after the header, the IFD (count, n entries, next offset) and, for several
        // strips, their offset and count arrays. E.g. 3 tags plus 2, one strip: 8 + 2 + 60 + 4 =
        // 74.
        int n = entries.length + 2, k = strips.length, data = 8 + 2 + 12 * n + 4 + (k > 1 ? 8 * k : 0), size = data;
        for (byte[] strip : strips) {
            size += strip.length;
        }
        int[][] all = Arrays.copyOf(entries, n);
        all[n - 2] = new int[] { 273, 4, k > 1 ? data - 8 * k : data };
        all[n - 1] = new int[] { 279, 4, k > 1 ? data - 4 * k : strips[0].length };
        // TIFF wants the IFD entries in ascending tag order.
        Arrays.sort(all, (a, b) -> a[0] - b[0]);
        ByteBuffer t = ByteBuffer.allocate(size).order(order);
        t.put((order == ByteOrder.BIG_ENDIAN ? "MM" : "II").getBytes()).putShort((short) 42).putInt(8).putShort((short) n);
        for (int[] e : all) {
            t.putShort((short) e[0]).putShort((short) e[1]).putInt(e[0] == 273 || e[0] == 279 ? k : 1);
            if (e[1] == 3) {
                // putShort follows the buffer's byte order, so a SHORT is left-justified in either
                // order.
                t.putShort((short) e[2]).putShort((short) 0);
            } else {
                t.putInt(e[2]);
            }
        }
        t.putInt(0);
        if (k > 1) {
            // The offset array sits at data - 8k and the count array at data - 4k, as the strip
            // tags point.
            for (int i = 0, offset = data; i < k; offset += strips[i++].length) {
                t.putInt(offset);
            }
            for (byte[] strip : strips) {
                t.putInt(strip.length);
            }
        }
        for (byte[] strip : strips) {
            t.put(strip);
        }
        return t.array();
    }

    /** The G4 strip that TiffEncoder writes for the rows (its one strip starts at 98). */
    private static byte[] g4(int w, int h, byte[] bits) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TiffEncoder encoder = new TiffEncoder(new BitmapData(w, h, bits));
        encoder.setCompression(4);
        encoder.writeTo(out);
        return Arrays.copyOfRange(out.toByteArray(), 98, out.size());
    }

    /** TiffReader reads the pages of other writers: little-endian, SHORT sizes, default tags, two strips. */
    @Test
    public void tiffReaderReadsOtherWriters() throws Exception {
        int w = 13, h = 8;
        byte[] bits = bitmap(4, w, h);
        // 256 width, 257 height, 259 Compression 4 (G4), 262 photometric 0 (WhiteIsZero, so set
        // bits are black).
        int[] width = { 256, 3, w }, height = { 257, 3, h }, g4 = { 259, 3, 4 }, whiteIsZero = { 262, 3, 0 };
        byte[][] files = {
            // little-endian, uncompressed without a Compression tag
            tiff(ByteOrder.LITTLE_ENDIAN, new int[][] { width, height, whiteIsZero }, bits),
            // SHORT width, height and rows per strip; two strips of 4 rows
            tiff(ByteOrder.BIG_ENDIAN, new int[][] { width, height, g4, whiteIsZero, { 278, 3, 4 } },
                    g4(w, 4, Arrays.copyOfRange(bits, 0, 8)), g4(w, 4, Arrays.copyOfRange(bits, 8, 16))),
            // no RowsPerStrip tag: one strip of all rows
            tiff(ByteOrder.BIG_ENDIAN, new int[][] { width, height, g4, whiteIsZero }, g4(w, h, bits.clone())) };
        for (byte[] file : files) {
            assertPixels(bits, w, h, ImageIO.read(new ByteArrayInputStream(file)));
            assertArrayEquals(bits, TiffReader.read(new ByteArrayInputStream(file)).getPixelData());
        }
        // LZW, which it does not decode, is an error and not a blank page.
        try {
            TiffReader.read(new ByteArrayInputStream(
                    tiff(ByteOrder.BIG_ENDIAN, new int[][] { width, height, { 259, 3, 5 }, whiteIsZero }, new byte[16])));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("TiffReader.read: unsupported compression 5", e.getMessage());
        }
    }

    /** The viewer's colours of '.' (clear), K, R, G, B. */
    private static int colour(char c) {
        return c == '.' ? 0xFFFFFF : c == 'R' ? 0xFF0000 : c == 'G' ? 0x00FF00 : c == 'B' ? 0x0000FF : 0;
    }

    /** GifDecoder reads GIFs of other writers (extensions, interlaced rows, indices past 127, a local table, a frame inside the screen) and refuses broken ones. */
    @Test
    public void gifDecoderReadsOtherWriters() throws Exception {
        Emulator.device();
        // The JDK writes a 13 x 10 picture interlaced, with the viewer's palette: white, black, red, green, blue,
        // then black; a graphic control and a comment extension go in before it.
        byte[] r = new byte[256], g = new byte[256], b = new byte[256];
        // Index 0 white, 1 black, 2 red, 3 green, 4 blue; the rest, 200 too, stay black.
        r[0] = g[0] = b[0] = r[2] = g[3] = b[4] = (byte) 255;
        BufferedImage img = new BufferedImage(13, 10, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 256, r, g, b));
        int[] indices = { 0, 1, 2, 3, 4, 200 };
        for (int i = 0; i < 130; i++) {
            // Pixel (x, y) gets indices[(x + 2y) % 6].
            img.getRaster().setSample(i % 13, i / 13, 0, indices[(i % 13 + i / 13 * 2) % 6]);
        }
        byte[] jdk = encode(img, "gif");
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        // 13 bytes are the GIF signature and screen descriptor, 768 a 256-entry colour table. The
        // extensions go in right after them.
        gif.write(jdk, 0, 13 + 768);
        // A graphic control extension (block of 4, then terminator) and a comment extension with
        // the sub-block "hi".
        gif.write(new byte[] { 0x21, (byte) 0xF9, 4, 0, 0, 0, 0, 0, 0x21, (byte) 0xFE, 2, 'h', 'i', 0 });
        gif.write(jdk, 13 + 768, jdk.length - 13 - 768);
        assertViewerShows(ImageIO.read(new ByteArrayInputStream(gif.toByteArray())), write("other.gif", gif.toByteArray()));

        // A 16 x 6 screen whose 8 x 3 frame at (3, 2) brings its own colour table.
        BitmapSource frame = new BitmapSource(8, 3, new byte[] { (byte) 0x81, 0x3C, (byte) 0xFF },
                new byte[] { 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2 });
        gif.reset();
        gif.write("GIF87a".getBytes());
        // A 16 x 6 screen, little-endian. 0x82 means a colour table of 8 entries follows.
        gif.write(new byte[] { 16, 0, 6, 0, (byte) 0x82, 0, 0 });
        gif.write(frame.getPalette());
        // A frame at left 3, top 2, 8 x 3, with its own 8-entry table.
        gif.write(new byte[] { ',', 3, 0, 2, 0, 8, 0, 3, 0, (byte) 0x82 });
        gif.write(frame.getPalette());
        // LZW minimum code size 3 for 8 colours.
        gif.write(3);
        LzwEncoder.encode(gif, 3, frame);
        gif.write(new byte[] { 0, ';' });
        String screen = "................" + "................" + "...R......G....."
                + ".....BKRG......." + "...BKRGBKRG....." + "................";
        int[] rgb = new int[16 * 6];
        ImageUtils.loadImage(write("frame.gif", gif.toByteArray())).getRGB(rgb, 0, 16, 0, 0, 16, 6);
        for (int i = 0; i < rgb.length; i++) {
            assertEquals(i % 16 + "," + i / 16, colour(screen.charAt(i)), rgb[i]);
        }

        // No image, only the header and the end; a file cut short in its colour table.
        gif.reset();
        gif.write(jdk, 0, 13 + 768);
        gif.write(';');
        // A header and trailer without an image, and a file cut short, both give null rather than
        // an exception.
        assertNull(new GifDecoder().decode(new ByteArrayInputStream(gif.toByteArray())));
        assertNull(new GifDecoder().decode(new ByteArrayInputStream(Arrays.copyOf(jdk, 100))));
    }

    /** LzwEncoder with 8-bit codes (a 256-colour palette): the JDK reads the palette indices back. */
    @Test
    public void gifEncoderWritesEightBitIndices() throws Exception {
        // Ten codes for the ten set pixels. The JDK reads code + 1 for a set pixel and 0 for a
        // clear one, so the first set pixel is index 131.
        byte[] codes = { (byte) 130, 7, (byte) 254, (byte) 130, 0, (byte) 200, (byte) 200, (byte) 200, 1, (byte) 130 };
        BitmapSource src = new BitmapSource(8, 2, new byte[] { (byte) 0xF0, (byte) 0x3F }, codes);
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        gif.write("GIF87a".getBytes());
        // 0x87 means a global table of 256 entries, 768 bytes.
        gif.write(new byte[] { 8, 0, 2, 0, (byte) 0x87, 0, 0 });
        gif.write(new byte[768]);
        gif.write(new byte[] { ',', 0, 0, 0, 0, 8, 0, 2, 0, 0, 8 });
        LzwEncoder.encode(gif, 8, src);
        gif.write(new byte[] { 0, ';' });
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(gif.toByteArray()));
        for (int i = 0, k = 0; i < 16; i++) {
            int index = isSet(src.getPixelData(), 8, i % 8, i / 8) ? (codes[k++] & 0xFF) + 1 : 0;
            assertEquals(i % 8 + "," + i / 8, index, img.getRaster().getSample(i % 8, i / 8, 0));
        }
    }

    /** The page viewer's windows (any x and width, rows scanlength apart, past the right edge) and its zoom of a page of odd width. */
    @Test
    public void pageViewerReadsWindows() throws Exception {
        int w = 17, h = 3;
        byte[] bits = bitmap(3, w, h);
        byte[] codes = new byte[w * h];
        int[][] expected = new int[2][w * h];
        for (int i = 0, k = 0; i < w * h; i++) {
            boolean set = isSet(bits, w, i % w, i / w);
            expected[0][i] = set ? 0 : 0xFFFFFF;
            expected[1][i] = set ? colour("KRGB".charAt(i % 4)) : 0xFFFFFF;
            if (set) {
                codes[k++] = (byte) (i % 4);
            }
        }
        Bitmap[] pages = { new BitmapData(w, h, bits.clone()), new BitmapSource(w, h, bits.clone(), codes) };
        for (int n = 0; n < 2; n++) {
            int[] window = new int[1 + 12 * 2];
            // Offset 1 and scanlength 12: page (3 + c, 1 + r) goes to window[1 + r * 12 + c], and
            // the two slots past each row are left alone.
            pages[n].getRGB(window, 1, 12, 3, 1, 10, 2);
            for (int i = 0; i < 20; i++) {
                assertEquals(n + ": " + i, expected[n][(1 + i / 10) * w + 3 + i % 10], window[1 + i / 10 * 12 + i % 10]);
            }
            // the last row, in a viewer wider than the page: white right of it
            int[] row = new int[30];
            // A row 30 wide on a 17-wide page: x from 17 on is white.
            pages[n].getRGB(row, 0, 30, 0, 2, 30, 1);
            for (int x = 0; x < 30; x++) {
                assertEquals(n + ": " + x, x < w ? expected[n][2 * w + x] : 0xFFFFFF, row[x]);
            }
        }
        // Halving 17 x 3 gives 8 x 1; pixel x of the result is pixel (2x, 0) of the page.
        BitmapData half = ImageUtils.downsampleBits((BitmapData) pages[0], 2);
        assertEquals(8, half.getWidth());
        assertEquals(1, half.getHeight());
        for (int x = 0; x < 8; x++) {
            assertEquals(isSet(bits, w, 2 * x, 0), isSet(half.getPixelData(), 8, x, 0));
        }
    }

    /** A landscape page turned onto portrait (BitmapData.transpose), of any size: (x, y) goes to (h - 1 - y, x). */
    @Test
    public void transposeTurnsPagesOfAnySize() {
        // 13 wide and 10 high: a width and a height that are no multiple of 8.
        int[][] sizes = { { 13, 8 }, { 16, 10 } };
        for (int[] size : sizes) {
            int w = size[0], h = size[1];
            byte[] bits = bitmap(3, w, h);
            BitmapData page = new BitmapData(w, h, bits.clone());
            page.transpose();
            assertEquals(h, page.getWidth());
            assertEquals(w, page.getHeight());
            for (int i = 0; i < w * h; i++) {
                assertEquals(w + "x" + h + ": " + i, isSet(bits, w, i % w, i / w), isSet(page.getPixelData(), h, h - 1 - i / w, i % w));
            }
        }
    }

    /** The fax pages' dither, past its 64-row window on a height of no multiple of 8: black lines stay where they are, the last row too. */
    @Test
    public void greyDitherKeepsLastRows() {
        ErrorDiffusionDither dither = new ErrorDiffusionDither(16, 5);
        dither.setSize(16, 70);
        for (int i = 0; i < 16 * 70; i++) {
            // Rows 66 and 69 are black, all others white.
            dither.setPixel(i % 16, i / 16, i / 16 == 66 || i / 16 == 69 ? 0 : 255);
        }
        byte[] bits = ((BitmapData) dither.getBitmap()).getPixelData();
        for (int y = 0; y < 70; y++) {
            int line = y == 66 || y == 69 ? 0xFF : 0;
            // Two bytes per 16-pixel row; a black row is 0xFF 0xFF.
            assertEquals("row " + y, line, bits[2 * y] & 0xFF);
            assertEquals("row " + y, line, bits[2 * y + 1] & 0xFF);
        }
    }

    /** The colour dither works in tiles of 8 rows: a picture of 13 rows gets the same last rows as one of 16. */
    @Test
    public void colourDitherKeepsLastRows() {
        Random random = new Random(7);
        int[] photo = new int[8 * 16];
        for (int i = 0; i < photo.length; i++) {
            photo[i] = random.nextInt(0x1000000);
        }
        int[][] rows = new int[2][8 * 5];
        for (int n = 0; n < 2; n++) {
            ColorDither dither = new ColorDither();
            // Heights 13 and 16 share the photo's first 13 rows, and rows 8..12 are compared.
            dither.setSize(8, 13 + 3 * n);
            for (int i = 0; i < 8 * (13 + 3 * n); i++) {
                dither.setPixel(i % 8, i / 8, photo[i]);
            }
            dither.getBitmap().getRGB(rows[n], 0, 8, 0, 8, 8, 5);
        }
        // More than two colours, so a blank or flat result cannot pass.
        assertTrue(Arrays.stream(rows[1]).distinct().count() > 2);
        assertArrayEquals(rows[1], rows[0]);
    }
}

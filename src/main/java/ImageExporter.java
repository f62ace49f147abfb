/*
 * Walks the job's entries in order, reporting progress for each, and turns every entry into a
 * FaxPage. Kind 5 jobs reuse the source file as a JPEG page; other kinds are decoded, dithered and
 * written into the source's directory as TIFF or GIF. Each finished page is added to the job, its
 * entry removed and status 100 reported, and onDone follows the last entry. The decoder reports
 * progress back through setProgress. A cancel by the listener surfaces as an InterruptedException
 * from openImage, which onError turns into onCancel.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

/**
 * Converts the entries of a job to image files and adds them to the job as pages.
 */
public class ImageExporter
        implements Task, Stoppable
{
    private final FaxJob source;
    private final TransferListener listener;
    private final AppSettings settings;
    private final boolean colour;

    public ImageExporter(FaxJob source, TransferListener listener, AppSettings settings)
    {
        this.source = source;
        this.listener = listener;
        this.settings = settings;
        // Kind 2 selects the colour path: openImage is passed true, which picks
        // ColorDither instead of ErrorDiffusionDither.
        this.colour = (source.kind == 2);
    }

    public void run() throws Exception
    {
        TimestampedEntry[] files = source.getEntries();
        listener.onStart(source);

        TimestampedEntry entry;
        String pathPage = null;
        String pathSrc;
        String type;
        Bitmap bitmap;
        long fileSize = 0;

        // scan sources
        for (int i = 0; i < files.length; i++) {
            entry = files[i];
                pathSrc = entry.value + entry.name;
                listener.onProgress(pathSrc, i + 1, files.length);
                // Per-entry values are reset so a result from the previous entry never carries
                // over.
                pathPage = null;
                fileSize = 0;
                type = null;

                // open image
                if (source.kind == 5) {
                    pathPage = pathSrc;
                    type = "image/jpeg";
                    fileSize = entry.length;
                } else {
                    // If the result is neither BitmapData nor BitmapSource, the page is still
                    // added, with null type and path and size 0.
                    bitmap = openImage(pathSrc, colour);
                    if (bitmap instanceof BitmapData) {
                        BitmapData data = (BitmapData) bitmap;
                        // Bitmaps wider than they are tall are transposed before saving, so TIFF
                        // pages are written in portrait shape.
                        if (data.getWidth() > data.getHeight()) {
                            data.transpose();
                        }

                        // save as Tiff
                        pathPage = new StringBuffer(buildFileName(pathSrc)).append(".tiff").toString();
                        fileSize = saveTiff(data, pathPage);
                        type = "image/tiff";
                    } else if (bitmap instanceof BitmapSource) {
                        BitmapSource src = (BitmapSource) bitmap;
                        pathPage = new StringBuffer(buildFileName(pathSrc)).append(".gif").toString();
                        fileSize = saveGif(src, pathPage);
                        type = "image/gif";
                    }
                }

                // page.pathSrc keeps the source path; for kind 5 it equals the page path.
                FaxPage page = new FaxPage(type, pathPage, fileSize);
                page.pathSrc = pathSrc;
                source.addPage(page);
                source.removeEntry(entry);
                listener.onStatusChanged(100);
            }
        listener.onDone(source);
    }

    public boolean isDone()
    {
        return listener.isCancelled();
    }

    public void onError(Exception e)
    {
        if (e instanceof InterruptedException) {
            listener.onCancel(source);
        } else {
            listener.onError(source, e);
        }
    }

    public void setProgress(int percent)
    {
        // Decoder progress is capped at 95, so 100 is only reported by run once the page has been
        // saved; for example 99 is sent as 95.
        if (percent > 95) {
            listener.onStatusChanged(95);
        } else {
            listener.onStatusChanged(percent);
        }
    }

    public void onFinish()
    {
    }

    private Bitmap openImage(String path, boolean colour)
            throws IOException, InterruptedException, Exception
    {
        ViewCallback drawable = null;

        // Cancellation is checked once per image, before the file is opened.
        if (listener.isCancelled()) {
            throw new InterruptedException("Canceled");
        }

        Decoder decoder = null;
        FileConnection conn = null;
        BufferedByteReader reader = null;
        try {
            conn = FileUtils.openForRead(path);
            reader = new BufferedByteReader(conn.openInputStream(), 5120);
            decoder = new Decoder();

            drawable = colour ? new ColorDither()
                          : new ErrorDiffusionDither(settings.pageSize, settings.count);

            decoder.decode(reader, drawable, this, colour);
            // The bitmap type returned by the dither decides in run whether TIFF or GIF is
            // written.
            return drawable.getBitmap();
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (conn != null) {
                    conn.close();
                }

            } catch (IOException e) {
            }
        }
    }

    private long saveGif(BitmapSource bitmap, String path) throws IOException, SecurityException, Exception
    {
        FileConnection conn = null;
        OutputStream out = null;
        long fileSize = 0;
        try {
            // The encoder is built before the file is opened. fileSize is read in finally after
            // the stream is closed, and it stays 0 if the connection never opened or closing the
            // stream fails.
            GifEncoder encoder = new GifEncoder(bitmap);
            conn = FileUtils.openForWrite(path);
            if (!conn.exists()) {
                conn.create();
            }
            out = conn.openOutputStream();
            encoder.encode(out);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (conn != null) {
                    fileSize = conn.fileSize();
                    conn.close();
                }
            } catch (IOException e) {
            }
        }
        return fileSize;
    }

    private long saveTiff(BitmapData bitmap, String path) throws IOException, SecurityException
    {
        FileConnection conn = null;
        OutputStream out = null;
        long fileSize = 0;
        try {
            TiffEncoder encoder = new TiffEncoder(bitmap);
            encoder.setCompression(4);
            conn = FileUtils.openForWrite(path);
            if (!conn.exists()) {
                conn.create();
            }
            out = conn.openOutputStream();
            encoder.writeTo(out);
            // The encoder is closed before the stream, and the size read in finally comes after
            // the stream is closed.
            encoder.close();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (conn != null) {
                    fileSize = conn.fileSize();
                    conn.close();
                }
            } catch (IOException e) {
            }
        }
        return fileSize;
    }

    private String buildFileName(String path)
    {
        // Keeps the source's directory up to the last '/' and appends the current time in
        // milliseconds, e.g. /e:/p/a.jpg at 1700000000123 gives /e:/p/1700000000123. Without a '/'
        // only the number remains, and two calls in one millisecond give the same name.
        return path.substring(0, path.lastIndexOf('/') + 1).concat(Long.toString(System.currentTimeMillis()));
    }
}

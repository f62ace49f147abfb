/*
 * Background task that loads the photo list. In mode 1 it sleeps for the given delay when
 * positive, checks that file access is available, collects entries from the photo directories,
 * sorts them and passes them to the callback. Without file access the callback gets a
 * SecurityException instead, and onError forwards other errors to the same callback.
 */
import java.io.IOException;

public class FetchTask
        implements Task
{

    private final ResultCallback callback;
    private boolean canceled;
    private long delayMs;
    private final int mode;
    private final boolean keepFiles;
    private final boolean useCache;
    private final int bufferSize;

    public FetchTask(final int mode, final ResultCallback callback, long delay)
    {
        this.mode = mode;
        this.callback = callback;
        this.delayMs = delay;
        this.bufferSize = 10240;
        this.useCache = true;
        this.keepFiles = true;
    }

    public void run() throws Exception
    {
        // Only mode 1 does any work; any other mode returns without calling the callback.
        switch (mode) {
        case 1:
            if (delayMs > 0) {
                Thread.currentThread().sleep(delayMs);
            }
            if (FileUtils.isAvailable()) {
                fetchPages();
            } else {
                callback.onError(new SecurityException());
            }
            break;

        }
    }

    public boolean isDone()
    {
        return canceled;
    }

    public void onError(Exception e)
    {
        callback.onError(e);
    }

    private void fetchPages() throws IOException
    {
        // entries stays null when no photo directory is found, and the callback then receives
        // null.
        TimestampedEntry[] entries = null;

        String[] dirPaths = FileUtils.findPhotoDirs();
        if (dirPaths != null) {
            entries = FileUtils.listPhotos(dirPaths, useCache, keepFiles, bufferSize);
        }

        // sort entries
        if (keepFiles && entries != null) {
            FileUtils.sortPhotos(entries);
        }

        callback.onResult(entries);
    }

}

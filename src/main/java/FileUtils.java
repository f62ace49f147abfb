import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * File helpers over the JSR-75 FileConnection API. Paths are file:/// URLs.
 */
public class FileUtils {

    /** Folder names taken for photo folders under a file system root, lower case. */
    private static final String[] PHOTO_DIRS = { "photos/", "pictures/", "images/", "dcim/" };

    /** The entries of the last scan, by URL, so an unchanged file keeps its entry object. */
    private static Hashtable photoCache = new Hashtable();

    private FileUtils() {
    }

    /**
     * True when the phone has the FileConnection API.
     */
    public static boolean isAvailable() {
        // The property is set only when the JSR-75 FileConnection API is present.
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public static FileConnection openForRead(String url) throws IOException {
        return (FileConnection) Connector.open(url, Connector.READ);
    }

    /**
     * Opens the file for reading and writing; the caller creates it when it does not exist.
     */
    public static FileConnection openForWrite(String url) throws IOException {
        return (FileConnection) Connector.open(url, Connector.READ_WRITE);
    }

    public static void deleteFile(String url) throws IOException {
        // Opened read-write even to delete; a missing file is no error.
        FileConnection conn = openForWrite(url);
        try {
            if (conn.exists()) {
                conn.delete();
            }
        } finally {
            conn.close();
        }
    }

    /**
     * Copies src to dst; an existing dst is overwritten.
     */
    public static void copyFile(String src, String dst) throws IOException {
        FileConnection in = null;
        FileConnection out = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            in = openForRead(src);
            out = openForWrite(dst);
            if (out.exists()) {
                // Truncating keeps a shorter src from leaving a tail of the old contents.
                out.truncate(0);
            } else {
                out.create();
            }
            is = in.openInputStream();
            os = out.openOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
        } finally {
            // Streams are closed before their connections.
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    public static byte[] readAllBytes(String url) throws IOException {
        FileConnection conn = openForRead(url);
        InputStream is = null;
        try {
            // One array sized by fileSize(). A file that shrinks meanwhile fails as a short read;
            // one that grows is read only up to its old size.
            byte[] data = new byte[(int) conn.fileSize()];
            is = conn.openInputStream();
            int len = readFully(is, data);
            if (len < data.length) {
                throw new IOException("Short read: " + url);
            }
            return data;
        } finally {
            if (is != null) {
                is.close();
            }
            conn.close();
        }
    }

    /**
     * Reads until the buffer is full or the stream ends, and returns the count read (0 at the end
     * of the stream).
     */
    public static int readFully(InputStream is, byte[] buffer) throws IOException {
        int count = 0;
        while (count < buffer.length) {
            int len = is.read(buffer, count, buffer.length - count);
            // -1 marks the end of the stream, so the count can be less than buffer.length.
            if (len < 0) {
                break;
            }
            count += len;
        }
        return count;
    }

    public static String getFileName(String path) {
        // A path without '/' comes back whole.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The phone's photo folders as URLs ending in '/': the one the phone names, else the photo
     * folders under each file system root; null when there are none.
     */
    public static String[] findPhotoDirs() throws IOException {
        Vector dirs = new Vector();
        // When the phone names its photo folder, the roots are not scanned.
        String photos = System.getProperty("fileconn.dir.photos");
        if (photos != null) {
            dirs.addElement(photos);
        } else {
            for (Enumeration roots = FileSystemRegistry.listRoots(); roots.hasMoreElements();) {
                // Roots and the folder names list() returns both end in '/', which is why
                // PHOTO_DIRS ends in '/'.
                String root = "file:///" + roots.nextElement();
                FileConnection conn = openForRead(root);
                try {
                    for (Enumeration e = conn.list(); e.hasMoreElements();) {
                        String name = (String) e.nextElement();
                        for (int i = 0; i < PHOTO_DIRS.length; i++) {
                            // The match ignores case, but the URL keeps the name as listed.
                            if (PHOTO_DIRS[i].equals(name.toLowerCase())) {
                                dirs.addElement(root + name);
                            }
                        }
                    }
                } finally {
                    conn.close();
                }
            }
        }
        if (dirs.size() == 0) {
            return null;
        }
        String[] result = new String[dirs.size()];
        dirs.copyInto(result);
        return result;
    }

    /**
     * Lists the JPEG files of the folders, at most max of them. With reuse, a file unchanged since
     * the last scan that was kept (remember) comes back as the same entry object.
     */
    public static TimestampedEntry[] listPhotos(String[] dirs, boolean reuse, boolean remember, int max)
            throws IOException {
        Vector found = new Vector();
        Hashtable scanned = new Hashtable();
        // max counts across all folders; once it is reached, the remaining folders are not opened.
        for (int d = 0; d < dirs.length && found.size() < max; d++) {
            FileConnection dir = openForRead(dirs[d]);
            try {
                for (Enumeration e = dir.list(); e.hasMoreElements() && found.size() < max;) {
                    String name = (String) e.nextElement();
                    String lower = name.toLowerCase();
                    if (!lower.endsWith(".jpg") && !lower.endsWith(".jpeg")) {
                        continue;
                    }
                    String url = dirs[d] + name;
                    FileConnection file = openForRead(url);
                    try {
                        long time = file.lastModified();
                        long size = file.fileSize();
                        TimestampedEntry entry = reuse ? (TimestampedEntry) photoCache.get(url) : null;
                        // A cached entry is reused only when both time and size are unchanged.
                        if (entry == null || entry.timestamp != time || entry.length != size) {
                            entry = new TimestampedEntry(name, dirs[d], time, size);
                        }
                        found.addElement(entry);
                        // scanned holds only this scan's files, so remember replaces the whole
                        // cache and files gone since drop out.
                        scanned.put(url, entry);
                    } finally {
                        file.close();
                    }
                }
            } finally {
                dir.close();
            }
        }
        if (remember) {
            photoCache = scanned;
        }
        // In listing order, not sorted; sortPhotos orders them.
        TimestampedEntry[] result = new TimestampedEntry[found.size()];
        found.copyInto(result);
        return result;
    }

    /**
     * Sorts newest first.
     */
    public static void sortPhotos(TimestampedEntry[] entries) {
        // Insertion sort: stable, so entries with equal timestamps keep their scan order.
        for (int i = 1; i < entries.length; i++) {
            TimestampedEntry tmp = entries[i];
            int j;
            for (j = i; j > 0 && entries[j - 1].compareByTimestamp(tmp) < 0; j--) {
                entries[j] = entries[j - 1];
            }
            entries[j] = tmp;
        }
    }
}

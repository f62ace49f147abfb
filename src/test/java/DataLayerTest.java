/*
 * Checks the storage and listing code the program relies on: a fax job and the settings written to
 * the record stores and read back field by field, a save error passed to the operation's callback,
 * the photo listing from FetchTask, FaxJob's completion and copy rules, and CommandList. The
 * record-store tests call Emulator.device() first and share the stores numiga.data and
 * numiga.settings with other tests, so the first test clears the job store before saving and
 * deletes both stores at its end. FetchTask is run directly on the test thread and its callback
 * writes into a one-element array, so the test relies on the callback having fired before run
 * returns. fetchOwn keeps only this test's "dl-" files, so other photos in the folder don't change
 * the counts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/**
 * The data layer on MicroEmulator's record store and file connection, through RecordStoreHelper and
 * FetchTask as DocumentManager calls them.
 */
public class DataLayerTest {

    /** A job and the settings come back unchanged from the stores that DocumentManager uses. */
    @Test
    public void storesAndLoadsJobAndSettings() throws Exception {
        Emulator.device();
        try {
            // Without this, jobs left by earlier tests would break the expected count of 1 below.
            RecordStore.deleteRecordStore("numiga.data"); // jobs other tests stored
        } catch (RecordStoreNotFoundException e) {
        }
        FaxJob job = new FaxJob(2);
        job.username = "+4930123456";
        job.realName = "to@example.org";
        job.phone = "Subject";
        job.blocked = true;
        job.setStatus(-1, "Busy");
        job.transId = "T-42";
        FaxPage page = new FaxPage("image/tiff", "file:///c/photos/1.tiff", 1234);
        page.pathSrc = "file:///c/photos/a.jpg";
        job.addPage(page);
        job.addPage(new FaxPage("image/gif", "file:///c/photos/2.gif", 99));
        RecordStoreHelper.save(job, "numiga.data");
        RecordStoreHelper.save(job, "numiga.data"); // a stored job is overwritten, not added again

        Vector jobs = RecordStoreHelper.load("numiga.data", Class.forName("FaxJob"));
        assertEquals(1, jobs.size());
        FaxJob back = (FaxJob) jobs.elementAt(0);
        assertEquals(job.recordId, back.recordId);
        // Packing five fields into arrays checks them all in one assertion.
        assertArrayEquals(new Object[] { job.username, job.realName, job.phone, job.status, job.transId },
                new Object[] { back.username, back.realName, back.phone, back.status, back.transId });
        // The status code -1 passed to setStatus is expected back as the job's type.
        assertEquals(-1, back.type);
        assertEquals(2, back.kind);
        assertTrue(back.blocked && back.enabled);
        assertEquals(job.createdTime, back.createdTime);
        // 1333 is 1234 + 99, the sizes of the two pages added up.
        assertEquals(1333, back.totalSize);
        assertEquals(2, back.getPageCount());
        FaxPage first = back.getPage(0);
        // Joining four fields with "|" shows every mismatch in one message.
        assertEquals("image/tiff|file:///c/photos/1.tiff|file:///c/photos/a.jpg|1234",
                first.type + "|" + first.path + "|" + first.pathSrc + "|" + first.size);
        assertEquals("file:///c/photos/2.gif", back.getPage(1).path);

        AppSettings settings = AppSettings.createDefault();
        settings.serverUrl = "http://localhost:8080/fax";
        settings.setLabel("me@example.org");
        settings.password = "secret";
        settings.setSummary("+4930999");
        settings.chooseLanguage = false;
        settings.language = "de";
        RecordStoreHelper.save(settings, "numiga.settings");
        AppSettings loaded = (AppSettings) RecordStoreHelper.load("numiga.settings",
                Class.forName("AppSettings")).elementAt(0);
        assertEquals("http://localhost:8080/fax", loaded.serverUrl);
        assertEquals("me@example.org", loaded.getLabel());
        assertEquals("secret", loaded.password);
        assertEquals("+4930999", loaded.getSummary());
        assertEquals("de", loaded.language);
        assertFalse(loaded.chooseLanguage);
        // showWelcome is never set here, so the default from createDefault must survive the round
        // trip.
        assertTrue(loaded.showWelcome);
        assertArrayEquals(settings.keywordList.getElements(), loaded.keywordList.getElements());
        assertArrayEquals(settings.shortcutList.getElements(), loaded.shortcutList.getElements());
        // Deleted so that later tests start without this job or these settings.
        RecordStore.deleteRecordStore("numiga.data");
        RecordStore.deleteRecordStore("numiga.settings");
    }

    /** Saving a job whose record is gone (deleted meanwhile) reports the store's error to the callback. */
    @Test
    public void failedSaveIsReported() throws Exception {
        Emulator.device();
        FaxJob job = new FaxJob(1);
        RecordStoreHelper.save(job, "numiga.data");
        RecordStoreHelper.delete(job, "numiga.data");
        final Exception[] error = new Exception[1];
        new DocumentOperation(new DocumentManager(null), DocumentOperation.OP_SAVE, job, new ResultListener() {
            public void documentStored(FaxJob j) { }
            public void documentDeleted(FaxJob j, boolean status) { }
            public void validDocumentsLoaded(Vector v) { }
            public void documentsLoaded(FaxJob[] jobs) { }
            public void onError(Exception e) { error[0] = e; }
        }).run();
        // instanceof is false for null, so this also fails if onError was never called.
        assertTrue(error[0] instanceof RecordStoreException);
    }

    /** FetchTask lists the JPEGs of a photo folder newest first; an unchanged file keeps its entry. */
    @Test
    public void fetchesPhotosNewestFirst() throws Exception {
        Emulator.device();
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/photos");
        dir.mkdirs();
        // The upper-case ".JPG" and the ".jpeg" name are expected in the listing, the ".txt" file
        // is not, which gives three entries.
        String[] names = { "dl-old.jpg", "dl-new.JPG", "dl-mid.jpeg", "dl-note.txt" };
        // Modification times in milliseconds: new (1.3e12) > mid (1.2e12) > old (1.0e12), which
        // gives the expected order; the text file has the latest time, which shows that only the
        // JPEG names are listed.
        long[] times = { 1000000000000L, 1300000000000L, 1200000000000L, 1400000000000L };
        try {
            for (int i = 0; i < names.length; i++) {
                File f = new File(dir, names[i]);
                // Three bytes per file, which is why the entry length below is 3.
                Files.write(f.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) i });
                f.setLastModified(times[i]);
            }
            List<TimestampedEntry> first = fetchOwn();
            assertEquals(3, first.size());
            assertEquals("dl-new.JPG", first.get(0).name);
            assertEquals("dl-mid.jpeg", first.get(1).name);
            assertEquals("dl-old.jpg", first.get(2).name);
            // An entry's value holds the folder URL and its name the file name.
            assertEquals("file:///c/photos/dl-new.JPG", first.get(0).value + first.get(0).name);
            assertEquals(3, first.get(0).length);

            // A rescan hands back the same entries (FaxJob's picked photos compare by identity),
            // and a new entry for a changed file.
            new File(dir, "dl-old.jpg").setLastModified(1500000000000L);
            // With dl-old now at 1.5e12 it moves to the top as a new object, and the two unchanged
            // entries each move down one place while staying the same objects.
            List<TimestampedEntry> second = fetchOwn();
            assertEquals("dl-old.jpg", second.get(0).name);
            assertFalse(second.get(0) == first.get(2));
            assertSame(first.get(0), second.get(1));
            assertSame(first.get(1), second.get(2));
        } finally {
            for (int i = 0; i < names.length; i++) {
                // Runs in finally so a failed assertion still removes the files from the shared
                // folder.
                new File(dir, names[i]).delete();
            }
        }
    }

    /** This test's photos among all that FetchTask hands back, in its order. */
    private static List<TimestampedEntry> fetchOwn() throws Exception {
        List<TimestampedEntry> own = new ArrayList<>();
        for (TimestampedEntry e : fetch()) {
            if (e.name.startsWith("dl-")) {
                own.add(e);
            }
        }
        return own;
    }

    private static TimestampedEntry[] fetch() throws Exception {
        // On error the array holds the exception, so the cast at the end throws instead of
        // returning entries.
        final Object[] result = new Object[1];
        new FetchTask(1, new ResultCallback() {
            public void onResult(TimestampedEntry[] entries) {
                result[0] = entries;
            }

            public void onError(Exception e) {
                result[0] = e;
            }
        }, 0).run();
        return (TimestampedEntry[]) result[0];
    }

    /** A sent job is complete once it has a transfer id; a copy gets neither it nor a new time for the original. */
    @Test
    public void completesAndCopiesJobs() throws Exception {
        FaxJob job = new FaxJob(1);
        job.createdTime = 5;
        job.addPage(new FaxPage("image/tiff", "file:///c/1.tiff", 10));
        // A job with pages but no transfer id is not complete yet.
        assertFalse(job.isComplete());
        job.transId = "T-1";
        assertTrue(job.isComplete());

        FaxJob copy = job.copy();
        // The copy gets a later creation time while the original keeps its 5.
        assertEquals(5, job.createdTime);
        assertTrue(copy.createdTime > 5);
        assertEquals("", copy.transId);
        assertFalse(copy.isComplete());
        assertTrue(copy.copy);
        assertEquals(job.getPage(0).path, copy.getPage(0).path);
        assertEquals(10, copy.totalSize);
        // The first page's label is 1, not its index 0.
        assertEquals(1, copy.getPageLabel(copy.getPage(0)));
    }

    /** CommandList hands its elements out in the caller's array type, and removeAt returns the element. */
    @Test
    public void listsIntoTypedArrays() {
        CommandList list = new CommandList(2);
        list.add("a");
        list.add("c");
        // Inserting at 1 puts "b" between "a" and "c".
        list.insert(1, "b");
        String[] all = (String[]) list.toArray(new String[list.size()]);
        assertArrayEquals(new String[] { "a", "b", "c" }, all);
        assertEquals("b", list.removeAt(1));
        assertFalse(list.remove("x"));
        // After "b" is removed, "c" moves up to index 1; removing an absent element returns false
        // and leaves the list as it is.
        assertEquals(1, list.indexOf("c"));
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the main list as a user runs them on the headless device: the outbox against the fax
 * service stand-in, the settings, the language switch, help and exit. Each test starts
 * ComomboMidlet past the first-start wizard and drives it with keys.
 */
public class AppJobsTest {

    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;
    private Command fired;

    @BeforeClass
    public static void startServer() throws Exception {
        // All tests share the server FaxSenderTest starts; start() points serverUrl at its url.
        FaxSenderTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        FaxSenderTest.stopServer();
    }





    private static AlertScreen awaitAlert() throws InterruptedException {
        // Waits up to 100 polls of 100 ms, about 10 s; if another screen shows after that, the
        // cast throws.
        for (int i = 0; i < 100 && !(Emulator.shown() instanceof AlertScreen); i++) {
            Thread.sleep(100);
        }
        return (AlertScreen) Emulator.shown();
    }

    /** The label of the command the key fires on the shown screen; the command is not run. */
    private String labelOf(int softKey) {
        ScreenCanvas screen = (ScreenCanvas) Emulator.shown();
        CommandListener program = screen.getCommandListener();
        // Swapping the listener makes the key record the command instead of running it; fired
        // keeps its old value if the key fires none.
        screen.setCommandListener((c, d) -> fired = c);
        Emulator.key(softKey);
        screen.setCommandListener(program);
        return fired.getLabel();
    }

    private static void deleteStore(String name) throws Exception {
        try {
            // A missing store is not an error here, so the first run needs no stores.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
        }
    }

    /** Starts the program with an account and no jobs, as after the first start, on its main list. */
    private static ComomboMidlet start() throws Exception {
        return start("Comombo");
    }

    private static ComomboMidlet start(String firstScreen) throws Exception {
        Emulator.device();
        // Deleting both stores drops settings and jobs left by earlier tests.
        deleteStore("numiga.settings");
        deleteStore("numiga.data");
        AppSettings settings = AppSettings.createDefault();
        // These two flags skip the first-start wizard, so the program opens on firstScreen.
        settings.chooseLanguage = false;
        settings.showWelcome = false;
        settings.serverUrl = FaxSenderTest.url;
        settings.setLabel("me@example.com");
        settings.password = "secret";
        RecordStoreHelper.save(settings, "numiga.settings");
        ComomboMidlet midlet = (ComomboMidlet) Emulator.start("ComomboMidlet");
        Emulator.await(firstScreen);
        return midlet;
    }

    /** Start on a phone without file access (JSR-75): the info screen in place of the main list. */
    @Test
    public void withoutFileAccessTheInfoScreenShows() throws Exception {
        String key = "microedition.io.file.FileConnection.version";
        String version = System.getProperty(key);
        // Without this property the program starts as on a phone without file access; it is
        // restored even if start fails.
        System.clearProperty(key);
        try {
            start("File access");
        } finally {
            System.setProperty(key, version);
        }
    }

    /** Outbox: a sent and a failed job are listed, the status check updates the sent one, delete. */
    @Test
    public void outboxListsUpdatesAndDeletesJobs() throws Exception {
        ComomboMidlet midlet = start();
        FaxJob sent = FaxSenderTest.job("0049301234567", new byte[][] { FaxSenderTest.tiff(100) });
        // Only the sent job reaches the server; the failed one is stored without being sent.
        FaxSenderTest.send(FaxSenderTest.sender("secret"), sent);
        sent.setState(2);
        midlet.getManager().storeDocument(sent, null);
        FaxJob failed = FaxSenderTest.job("0049307654321", new byte[][] { FaxSenderTest.tiff(100) });
        failed.setState(-1);
        midlet.getManager().storeDocument(failed, null);
        Emulator.key(Canvas.KEY_NUM4);
        // The title holds the selected position and the job count.
        Emulator.await("Outbox (1/2)");
        Emulator.key(RIGHT_SOFT); // Update status
        awaitAlert();
        Emulator.await("Outbox (1/2)");
        // The store's order is not relied on; the jobs are told apart by record id.
        Vector stored = RecordStoreHelper.load("numiga.data", FaxJob.class);
        FaxJob first = (FaxJob) stored.elementAt(0);
        FaxJob second = (FaxJob) stored.elementAt(1);
        assertEquals(1, (first.recordId == sent.recordId ? first : second).type);
        assertEquals(-1, (first.recordId == sent.recordId ? second : first).type);
        // The newest job, the failed one, is selected: its menu offers Send again.
        Emulator.key(LEFT_SOFT);
        Emulator.press(Canvas.DOWN);
        assertEquals("Send", labelOf(LEFT_SOFT));
        Emulator.key(LEFT_SOFT);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        Emulator.key(LEFT_SOFT); // Delete
        awaitAlert();
        Emulator.key(RIGHT_SOFT); // Yes
        // After the delete the selection goes back to the top, on the remaining job.
        Emulator.await("Outbox (1/1)");
        assertEquals(1, RecordStoreHelper.load("numiga.data", FaxJob.class).size());
        Emulator.key(LEFT_SOFT);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        Emulator.key(LEFT_SOFT); // Delete all
        awaitAlert();
        Emulator.key(RIGHT_SOFT);
        Emulator.await("Outbox (0)");
        assertEquals(0, RecordStoreHelper.load("numiga.data", FaxJob.class).size());
    }

    /** Reuse: discarding the copy or sending it (its pages get files of their own) leaves the original's files. */
    @Test
    public void reusedJobGetsItsOwnCopyOfEveryPage() throws Exception {
        FaxJob job = FaxSenderTest.job("0049301234567",
                new byte[][] { FaxSenderTest.tiff(100), FaxSenderTest.tiff(200) });
        String[] paths = { job.getPage(0).path, job.getPage(1).path };
        // The copies are taken before start, which deletes the record stores but not the page
        // files.
        FaxJob copy = job.copy();
        ComomboMidlet midlet = start();
        midlet.discardJob(job.copy()); // a reused job discarded before its send
        // Discarding the copy left the original's first page with all 100 bytes.
        assertEquals(100, FileUtils.readAllBytes(paths[0]).length);
        DocumentManager.renameDocumentFilesOf(midlet.getManager(), copy);
        // The original keeps its paths; the copy's pages get new paths with the same bytes.
        assertEquals(paths[0], job.getPage(0).path);
        assertEquals(paths[1], job.getPage(1).path);
        for (int i = 0; i < 2; i++) {
            String path = copy.getPage(i).path;
            assertTrue(!path.equals(paths[0]) && !path.equals(paths[1]));
            assertArrayEquals(FileUtils.readAllBytes(paths[i]), FileUtils.readAllBytes(path));
        }
    }

    /** Settings: the sender and an option are saved and come back from the record store. */
    @Test
    public void settingsAreSavedAndComeBack() throws Exception {
        ComomboMidlet midlet = start();
        Emulator.key(Canvas.KEY_NUM5);
        Emulator.await("Settings");
        Emulator.key(Canvas.KEY_NUM1);
        ScreenCanvas form = Emulator.await("Sender");
        ((EditableTextField) form.menu.get(3)).setText2("Max Muster");
        ((EditableTextField) form.menu.get(5)).setText2("0049301234567");
        Emulator.key(RIGHT_SOFT); // Save
        awaitAlert();
        Emulator.await("Settings");
        Emulator.key(Canvas.KEY_NUM4);
        Emulator.await("Preview");
        Emulator.press(Canvas.DOWN); // to the selected No
        Emulator.press(Canvas.UP);
        Emulator.press(Canvas.FIRE); // Yes
        Emulator.key(RIGHT_SOFT);
        awaitAlert();
        // A new DocumentManager reads the record store, not the settings in memory.
        AppSettings stored = DocumentManager.loadSettingsOf(new DocumentManager(midlet));
        assertEquals("Max Muster", stored.senderName);
        assertEquals("0049301234567", stored.getSummary());
        assertTrue(stored.showPreview);
        assertEquals("me@example.com", stored.getLabel());
    }

    /** Language: the switch restarts the screens in German, the alerts' commands included. */
    @Test
    public void languageSwitchRestartsInTheOtherLanguage() throws Exception {
        ComomboMidlet midlet = start();
        try {
            switchLanguage("Settings", "Language", Canvas.DOWN);
            assertEquals("Fax senden", ((ListScreen) midlet.getMainForm()).itemAt(0).getText());
            switchLanguage("Einstellungen", "Sprache", Canvas.UP);
            assertEquals("Send fax", ((ListScreen) midlet.getMainForm()).itemAt(0).getText());
        } finally {
            // Restores the English bundle for later tests even when an assertion fails.
            Strings.loadBundle("/en.loc");
        }
    }

    /** Settings, Language, the other language, Save, Yes: the main list in the new language. */
    private void switchLanguage(String settings, String language, int move) throws Exception {
        Emulator.key(Canvas.KEY_NUM5);
        Emulator.await(settings);
        Emulator.key(Canvas.KEY_NUM5);
        Emulator.await(language);
        Emulator.press(Canvas.DOWN);
        // DOWN then selects German, UP English, as toGerman assumes.
        Emulator.press(move);
        Emulator.press(Canvas.FIRE);
        Emulator.key(RIGHT_SOFT); // Save
        awaitAlert();
        boolean toGerman = move == Canvas.DOWN;
        // The confirmation alert still shows its commands in the language before the switch.
        assertEquals(toGerman ? "No" : "Nein", labelOf(LEFT_SOFT));
        assertEquals(toGerman ? "Yes" : "Ja", labelOf(RIGHT_SOFT));
        Emulator.key(RIGHT_SOFT);
        // The restart ends on the main list, whose title is the same in both languages.
        Emulator.await("Comombo");
    }

    /** Help: the guide with its submenu, the file-access page and about open and go back. */
    @Test
    public void helpPagesOpen() throws Exception {
        start();
        Emulator.key(Canvas.KEY_NUM6);
        Emulator.await("Help");
        Emulator.key(Canvas.KEY_NUM1);
        Emulator.await("Guide");
        Emulator.key(Canvas.KEY_NUM1);
        Emulator.await("Quick guide");
        Emulator.key(LEFT_SOFT);
        Emulator.await("Guide");
        Emulator.key(LEFT_SOFT);
        Emulator.await("Help");
        Emulator.key(Canvas.KEY_NUM3);
        Emulator.await("File access");
        Emulator.key(LEFT_SOFT);
        Emulator.await("Help");
        Emulator.key(Canvas.KEY_NUM5);
        Emulator.await("About");
    }

    /** Exit saves the settings held in memory (the wizard's are saved only there). */
    @Test
    public void exitSavesSettings() throws Exception {
        ComomboMidlet midlet = start();
        midlet.getManager().getSettings().senderName = "Max Muster";
        // On the main list the left soft key exits; the name was set only in memory before it.
        Emulator.key(LEFT_SOFT);
        assertEquals("Max Muster", DocumentManager.loadSettingsOf(new DocumentManager(midlet)).senderName);
    }
}

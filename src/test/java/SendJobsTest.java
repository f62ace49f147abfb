import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sending jobs as a user runs them from the main list: photo picker, recipient form,
 * conversion, login when no account is set, sending to the fax server stand-in and the outbox.
 * The MIDlet starts as the emulator starts it; the test points its server URL at the stand-in.
 */
public class SendJobsTest {

    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;
    private static ComomboMidlet midlet;
    private static AppSettings settings;
    private static Path photos;

    @BeforeClass
    public static void startProgram() throws Exception {
        FaxSenderTest.startServer();
        Emulator.device();
        photos = Files.createDirectories(Paths.get(System.getProperty("user.home"),
                ".microemulator", "filesystem", "c", "photos"));
        for (int i = 1; i <= 2; i++) {
            BufferedImage photo = new BufferedImage(96, 128, BufferedImage.TYPE_INT_RGB);
            photo.getGraphics().fillOval(10 * i, 20, 60, 60);
            ImageIO.write(photo, "jpeg", photos.resolve("photo" + i + ".jpg").toFile());
        }
        // Deleting the settings store makes the MIDlet start as on a first run, so the language
        // choice and the welcome pages come before the main list.
        try {
            RecordStore.deleteRecordStore("numiga.settings");
        } catch (RecordStoreNotFoundException e) {
        }
        midlet = (ComomboMidlet) Emulator.start("ComomboMidlet");
        await("Language");
        Emulator.press(Canvas.FIRE); // English
        Emulator.key(RIGHT_SOFT);
        await("Welcome");
        // The welcome pages are stepped through one Right soft key each; if their number changes,
        // the wait for the main list times out.
        for (int page = 0; page < 7; page++) {
            Emulator.key(RIGHT_SOFT);
        }
        await("Comombo");
        settings = midlet.getManager().getSettings();
        // The URL is set once the main list shows and before any test sends, on the manager's own
        // settings object.
        settings.serverUrl = FaxSenderTest.url;
    }

    /** The outbox this test filled is dropped, so that other tests find the store empty. */
    @AfterClass
    public static void stopServer() throws Exception {
        FaxSenderTest.stopServer();
        RecordStore.deleteRecordStore("numiga.data");
    }

    /**
     * Each test starts with an account, since the login test empties it.
     */
    @Before
    public void account() {
        settings.setLabel("me@example.com");
        settings.password = "secret";
    }



    /**
     * Canvas.KEY_NUM0 is the code of '0', so each digit keys its own character code; only the
     * digits 0 to 9 are meant here.
     */
    private static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            Emulator.key(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
        }
    }

    /**
     * Polls every 100 ms, 200 times, so a screen has about 20 seconds to show. The display's own
     * current screen is used when DisplayUtil gives none.
     */
    private static Displayable await(Predicate<Displayable> shown, String what) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = DisplayUtil.getCurrent(Emulator.display());
            d = d != null ? d : Emulator.display().getCurrent();
            if (d != null && shown.test(d)) {
                return d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not shown: " + what + ", shown: " + DisplayUtil.getCurrent(Emulator.display()));
    }

    private static ScreenCanvas await(String title) throws Exception {
        return (ScreenCanvas) await(d -> d instanceof ScreenCanvas
                && title.equals(((ScreenCanvas) d).getTitle()), title);
    }

    /** Waits for an alert and returns its text; its OK then leaves it. */
    private static String alertText() throws Exception {
        // The alert's text is its menu's second item.
        AlertScreen alert = (AlertScreen) await(d -> d instanceof AlertScreen, "alert");
        String text = ((TextItem) alert.menu.getItems()[1]).getText();
        Emulator.key(LEFT_SOFT);
        return text;
    }

    /** From the main list, entry 0, 1 or 2: the picker, once its own scan has listed the photos. */
    private static AppContext openPicker(int entry) throws Exception {
        // Back to the main list, whatever screen the test before left open.
        midlet.goBack();
        ListScreen main = (ListScreen) await("Comombo");
        // Up enough times to reach the top from where the last visit left the list; the assert
        // checks it landed on the wanted entry.
        for (int i = 0; i < 5; i++) {
            Emulator.press(Canvas.UP);
        }
        for (int i = 0; i < entry; i++) {
            Emulator.press(Canvas.DOWN);
        }
        assertEquals(entry, main.getSelectedIndex());
        Emulator.key(RIGHT_SOFT);
        AppContext picker = (AppContext) await("Choose photos");
        // Until the picker's own scan answers, the grid holds the last visit's list. The manager
        // runs its tasks one after another, so a scan queued now answers after the picker's.
        CountDownLatch listed = new CountDownLatch(1);
        midlet.getManager().startFetch(new ResultCallback() {
            public void onResult(TimestampedEntry[] result) {
                listed.countDown();
            }

            public void onError(Exception e) {
                listed.countDown();
            }
        }, 0);
        // The predicate ignores the screen and only watches the latch.
        await(d -> listed.getCount() == 0, "the picker's scan");
        return picker;
    }

    /** From the main list, entry 0, 1 or 2: the picker with its photos, the given ones picked. */
    private static FaxJob pickPhotos(int entry, int count) throws Exception {
        AppContext picker = openPicker(entry);
        PageGridScreen grid = (PageGridScreen) picker.menu.getItems()[0];
        // A selected cell only appears once the grid holds photos.
        await(d -> grid.getSelectedItem() != null, "photos in the grid");
        // FIRE picks the photo in focus and Right moves to the next, so the first count photos in
        // grid order are picked.
        for (int i = 0; i < count; i++) {
            Emulator.press(Canvas.FIRE);
            Emulator.press(Canvas.RIGHT);
        }
        assertEquals(count, picker.getSelection().getCount());
        Emulator.key(RIGHT_SOFT);
        return picker.getSelection();
    }

    /** The text box the current field opens on a key, given the text and confirmed with OK. */
    private static void enter(ScreenCanvas form, int key, String text) throws Exception {
        EditableTextField field = (EditableTextField) form.getCurrentItem();
        Emulator.key(key); // the field opens its box before the key returns
        // The field's own box: the emulator's display may still hold the box of a field edited before.
        TextBox box = (TextBox) field(EditableTextField.class, "textBox").get(field);
        box.setString(text);
        // Firing OK on the field directly, as the box's OK key would, returns the text to the
        // field.
        field.commandAction(AppDisplay.okCommand, box);
        await(d -> d == form, "form");
    }

    /** The job the stand-in stored under its transfer id, and the same job in the outbox. */
    private static Properties delivered(FaxJob job) throws Exception {
        // Only a job the server accepted has a transfer id.
        assertTrue(job.transId != null && job.transId.length() > 0);
        // The alert shows just before the job is stored: wait for the stored job.
        FaxJob stored = null;
        // Up to 100 tries, the first at once, then 100 ms apart; a job of type -1 counts as not
        // yet stored, so the loop goes on.
        for (int i = 0; i < 100 && (stored == null || stored.type == -1); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            stored = null;
            for (Enumeration e = DocumentManager.loadDocumentsOf(midlet.getManager()).elements(); e.hasMoreElements();) {
                FaxJob each = (FaxJob) e.nextElement();
                if (job.transId.equals(each.transId)) {
                    stored = each;
                }
            }
        }
        assertTrue(stored != null && stored.type != -1);
        Properties props = new Properties();
        // The server keeps each job under its transfer id, in job.properties.
        props.load(new FileReader(FaxSenderTest.store.resolve(job.transId).resolve("job.properties").toFile()));
        return props;
    }

    /** Fax: two photos, a number from the history, conversion to pages, upload, outbox. */
    @Test
    public void faxOfTwoPhotosReachesServerAndOutbox() throws Exception {
        // The number is put in the history first, so typing it shows a suggestion.
        settings.shortcutList.add("0049301234567");
        FaxJob job = pickPhotos(0, 2);
        ScreenCanvas form = await("Fax recipient");
        type("0049301234567");
        // The number matches the history entry: Down goes to the suggestion, then on to the subject.
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        assertEquals(EditableTextField.class, form.getCurrentItem().getClass());
        Emulator.key(RIGHT_SOFT);
        assertEquals("Upload complete.", alertText());
        Properties props = delivered(job);
        assertEquals("1", props.getProperty("docType"));
        assertEquals("0049301234567", props.getProperty("faxNumber"));
        assertEquals(2, job.getPageCount());
        // Two pages are page_0 and page_1; the second is checked as a TIFF.
        assertTrue(props.getProperty("page_1").endsWith(".tiff"));
    }

    /** E-mail photos: the address typed into the text box, the JPEG sent as it is. */
    @Test
    public void emailOfPhotoSendsItAsItIs() throws Exception {
        FaxJob job = pickPhotos(1, 1);
        ScreenCanvas form = await("E-mail recipient");
        enter(form, Canvas.KEY_NUM2, "anna@example.org");
        Emulator.key(RIGHT_SOFT);
        assertEquals("Upload complete.", alertText());
        Properties props = delivered(job);
        assertEquals("5", props.getProperty("docType"));
        assertEquals("anna@example.org", props.getProperty("eMailTo"));
        String page = props.getProperty("page_0");
        // The page keeps the photo's file name, so the same name finds both the original and the
        // stored bytes.
        assertArrayEquals(Files.readAllBytes(photos.resolve(page)),
                Files.readAllBytes(FaxSenderTest.store.resolve(job.transId).resolve(page)));
    }

    /** Without an account the login form comes first; the refused login shows the server's reason. */
    @Test
    public void refusedLoginShowsServerReason() throws Exception {
        settings.setLabel("");
        settings.password = "";
        pickPhotos(1, 1);
        ScreenCanvas mail = await("E-mail recipient");
        enter(mail, Canvas.KEY_NUM2, "anna@example.org");
        Emulator.key(RIGHT_SOFT);
        ScreenCanvas login = await("Account");
        enter(login, Canvas.KEY_NUM5, "me@example.com");
        Emulator.press(Canvas.DOWN);
        enter(login, Canvas.KEY_NUM5, "wrong");
        Emulator.key(RIGHT_SOFT);
        assertEquals("login refused", alertText());
        // The typed account stays in the settings even though the login was refused.
        assertEquals("me@example.com", settings.getLabel());
    }

    /** Picker: a photo whose Exif thumbnail cannot be decoded ends its cell's wait box. */
    @Test
    public void undecodableThumbnailEndsTheWait() throws Exception {
        Files.write(photos.resolveSibling("badthumb.jpg"),
                ImagingTest.exifJpeg(ImagingTest.photo(Color.BLACK), new byte[] {1, 2, 3}, 3));
        AppContext picker = openPicker(0);
        Emulator.screenshot(picker.width, picker.height, "picker");
        ThumbnailView cell = new ThumbnailView(midlet.getPhotoController(), (PageGridScreen) picker.menu.getItems()[0]);
        cell.setImageFile(new TimestampedEntry("badthumb.jpg", "file:///c/", 0, 0));
        cell.paint(Image.createImage(100, 100).getGraphics(), 100, 100, false); // asks for the thumbnail
        // Waits up to 5 seconds for the cell to stop loading.
        for (int i = 0; i < 50 && (Boolean) field(ThumbnailView.class, "loading").get(cell); i++) {
            Thread.sleep(100);
        }
        assertEquals(false, field(ThumbnailView.class, "loading").get(cell));
    }

    private static java.lang.reflect.Field field(Class type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The picker's photo preview: Right at the photo's right edge leaves the view there. */
    @Test
    public void previewStaysAtTheRightEdge() throws Exception {
        PreviewScreen preview = new PreviewScreen();
        DisplayUtil.show(Emulator.display(), preview);
        Emulator.screenshot(preview.width, preview.height, "preview");
        preview.setPreview(Image.createImage(400, 600));
        // The bound ends the loop should the view never stop; the assert then fails.
        for (int i = 0; i < 100 && preview.handleMenuKeyDown(0, Canvas.RIGHT); i++) {
        }
        assertFalse(preview.handleMenuKeyDown(0, Canvas.RIGHT));
    }

    /** An empty fax number is refused with the form's message, and the form stays. */
    @Test
    public void emptyFaxNumberIsRefused() throws Exception {
        pickPhotos(0, 1);
        ScreenCanvas form = await("Fax recipient");
        Emulator.key(RIGHT_SOFT);
        assertEquals(Strings.getString(236), alertText());
        assertSame(form, await(d -> d == form, "fax form"));
    }
}

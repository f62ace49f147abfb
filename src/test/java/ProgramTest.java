import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/**
 * The start of the program as the emulator runs it: splash, the first-start language choice, the
 * intro wizard and the main list, driven through DisplayUtil's key methods.
 */
public class ProgramTest {

    private static final int RIGHT_SOFT = -7;
    private Command fired;

    private static void pressKey(int key) {
        DisplayUtil.instance.keyPressed(key);
        DisplayUtil.instance.keyReleased(key);
    }

    /** Waits until the shown screen has the given title (the splash takes about two seconds). */
    private static ScreenCanvas await(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Displayable d = DisplayUtil.getCurrent(Emulator.display());
            if (d instanceof ScreenCanvas && title.equals(((ScreenCanvas) d).getTitle())) {
                return (ScreenCanvas) d;
            }
            Thread.sleep(100);
        }
        Displayable shown = DisplayUtil.getCurrent(Emulator.display());
        throw new AssertionError("no screen titled " + title + ", shown: "
                + (shown instanceof ScreenCanvas ? ((ScreenCanvas) shown).getTitle() : shown));
    }

    /** First start: the language choice, the wizard in the chosen language, then the main list. */
    @Test
    public void firstStartChoosesLanguageAndWalksWizardToMainList() throws Exception {
        Emulator.device();
        try {
            RecordStore.deleteRecordStore("numiga.settings");
        } catch (RecordStoreNotFoundException e) {
        }
        try {
            ComomboMidlet midlet = (ComomboMidlet) Emulator.start("ComomboMidlet");
            await("Language");
            pressKey(DisplayUtil.instance.getKeyCode(Canvas.DOWN));
            pressKey(DisplayUtil.instance.getKeyCode(Canvas.FIRE)); // Deutsch
            pressKey(RIGHT_SOFT);
            await("Willkommen");
            AppSettings settings = midlet.getGame().getSettings();
            assertEquals("de", settings.language);
            for (int page = 0; page < 7; page++) {
                pressKey(RIGHT_SOFT);
            }
            ScreenCanvas main = await("Comombo");
            assertSame(midlet.getMainForm(), main);
            assertTrue(!settings.flagB && !settings.flagC);
            // The main list's commands carry the chosen language.
            CommandListener program = main.getCommandListener();
            main.setCommandListener((c, d) -> fired = c);
            pressKey(RIGHT_SOFT);
            main.setCommandListener(program);
            assertEquals("Auswählen", fired.getLabel());
        } finally {
            Strings.loadBundle("/en.loc");
        }
    }
}

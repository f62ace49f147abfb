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

    /**
     * Key code sent as the right soft key.
     */
    private static final int RIGHT_SOFT = -7;
    private Command fired;



    /** First start: the language choice, the wizard in the chosen language, then the main list. */
    @Test
    public void firstStartChoosesLanguageAndWalksWizardToMainList() throws Exception {
        // The settings store is deleted so the midlet sees a first start; if the store is not
        // found, it is already gone.
        Emulator.device();
        try {
            RecordStore.deleteRecordStore("numiga.settings");
        } catch (RecordStoreNotFoundException e) {
        }
        try {
            ComomboMidlet midlet = (ComomboMidlet) Emulator.start("ComomboMidlet");
            Emulator.await("Language");
            // Game actions are sent through DisplayUtil's key mapping, so the codes are the ones
            // the device uses.
            Emulator.key(DisplayUtil.instance.getKeyCode(Canvas.DOWN));
            Emulator.key(DisplayUtil.instance.getKeyCode(Canvas.FIRE)); // Deutsch
            Emulator.key(RIGHT_SOFT);
            Emulator.await("Willkommen");
            AppSettings settings = midlet.getManager().getSettings();
            assertEquals("de", settings.language);
            // Seven presses take the wizard to its end; a different count leaves the await below
            // waiting on a wizard page.
            for (int page = 0; page < 7; page++) {
                Emulator.key(RIGHT_SOFT);
            }
            ScreenCanvas main = Emulator.await("Comombo");
            assertSame(midlet.getMainForm(), main);
            assertTrue(!settings.chooseLanguage && !settings.showWelcome);
            // The main list's commands carry the chosen language.
            CommandListener program = main.getCommandListener();
            // The listener is swapped out to capture the command without acting on it, and then
            // restored.
            main.setCommandListener((c, d) -> fired = c);
            Emulator.key(RIGHT_SOFT);
            main.setCommandListener(program);
            assertEquals("Auswählen", fired.getLabel());
        } finally {
            // Strings holds the loaded bundle for the whole run, so English is reloaded even when
            // the test fails.
            Strings.loadBundle("/en.loc");
        }
    }
}

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The list widgets on MicroEmulator: a ListScreen as the app's menus build it, driven through
 * DisplayUtil's key methods.
 */
public class ListWidgetsTest {

    /**
     * JUnit makes a new instance for each test, so this starts null in every test and is only set
     * by the listener from menu().
     */
    private Command fired;
    private int selectedWhenFired = -1;

    @BeforeClass
    public static void startDisplay() throws Exception {
        // The emulator is started once for the class, and the display is stored before any test
        // calls menu(), which passes it to DisplayUtil.show.
        Emulator.start("UiCoreTestMidlet");
        AppDisplay.display = Emulator.display();
    }

    /** An implicit list as ComomboMidlet's main menu builds it, shown with a listener. */
    private ListScreen menu(String title, int entries) {
        final ListScreen list = new ListScreen(title, Choice.IMPLICIT, AppDisplay.mainScreen);
        for (int i = 0; i < entries; i++) {
            list.append("Entry " + i, null, AppDisplay.mainCommand);
        }
        // The index is read inside the listener, so the test checks the entry selected at the
        // moment the command fired.
        list.setCommandListener((c, d) -> { fired = c; selectedWhenFired = list.getSelectedIndex(); });
        DisplayUtil.show(AppDisplay.display, list);
        return list;
    }

    /** The job: the keys move the selection, FIRE hands the list's command and entry to the listener. */
    @Test
    public void listSelectsAndFiresItsEntries() throws Exception {
        ListScreen list = menu("Menu", 6);
        assertEquals(0, list.getSelectedIndex());
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        assertEquals(2, list.getSelectedIndex());
        // DOWN only moves the selection and never fires the command.
        assertNull(fired);
        Emulator.screenshot(list.width, list.height, "widgets-b");
        Emulator.press(Canvas.FIRE);
        assertSame(ListScreen.okCommand2, fired);
        assertEquals(2, selectedWhenFired);
    }

    /** A number key picks its entry at once; past the last entry it does nothing. */
    @Test
    public void numberKeyFiresItsEntry() {
        ListScreen list = menu("Numbers", 4);
        // Number keys count from 1, so KEY_NUM4 picks index 3 of the four entries.
        Emulator.key(Canvas.KEY_NUM4);
        assertSame(ListScreen.okCommand2, fired);
        assertEquals(3, selectedWhenFired);
        // Cleared so that the next assertion sees only what the second key does.
        fired = null;
        // There are only four entries, so KEY_NUM6 is past the last one and must leave both the
        // listener and the selection alone.
        Emulator.key(Canvas.KEY_NUM6);
        assertNull(fired);
        assertEquals(3, list.getSelectedIndex());
    }

    /** The preview's page list of a job without pages has no page to open, by command or by FIRE. */
    @Test
    public void pageListWithoutPagesOpensNothing() {
        ListView pages = new ListView(null);
        pages.setDocuments(new FaxJob(1));
        assertNull(pages.getCurrentPageContent());
        // There is no assertion here; the test passes if FIRE on an empty page list throws
        // nothing.
        pages.handleKeyPressed(Canvas.KEY_NUM5, Canvas.FIRE);
    }

    /** Before its first layout a page selector starts from the first page when none is selected. */
    @Test
    public void pageSelectorWithoutSelectionStartsAtTheFirstPage() {
        ChoiceGroup group = new ChoiceGroup(null, Choice.MULTIPLE, AppDisplay.checkBox);
        group.append("Page 1", null, AppDisplay.checkBoxItem);
        group.append("Page 2", null, AppDisplay.checkBoxItem);
        PageSelector selector = new PageSelector();
        selector.container = group;
        // With no selection the selector counts from the first page, so RIGHT lands on the second
        // one, index 1.
        assertSame(group.get(1), selector.findNextItem(0, Canvas.RIGHT));
        selector = new PageSelector();
        selector.container = new ChoiceGroup(null, Choice.EXCLUSIVE, AppDisplay.checkBox);
        // An empty group has no next item.
        assertNull(selector.findNextItem(0, Canvas.RIGHT));
    }
}

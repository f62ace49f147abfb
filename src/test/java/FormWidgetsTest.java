/*
 * Starts UiCoreTestMidlet in the emulator once and points AppDisplay.display at its Display, so
 * every form shown by a test is on the emulator's screen. Each test builds a FormScreen of
 * widgets, shows it through DisplayUtil, presses keys through Emulator and checks the widgets'
 * state. A text field edits its text in the device's own TextBox. The helpers wait for that box,
 * set its string and call the field's commandAction with the OK or Cancel command, as the box's
 * commands would. The shown suggestions of an AutoCompleteField are read by reflection from its
 * private choiceList. The item listener stores the last changed component in the changed field.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The form fields on MicroEmulator: a choice group, a text field edited through the native text
 * box and a field whose typed text narrows its suggestions, driven through DisplayUtil's keys.
 */
public class FormWidgetsTest {

    @BeforeClass
    public static void startDisplay() throws Exception {
        // The MIDlet must run first, because Emulator.display looks the Display up from the
        // current MIDlet.
        Emulator.start("UiCoreTestMidlet");
        AppDisplay.display = Emulator.display();
    }

    /**
     * Set only by the listener that showWithListener installs; JUnit makes a new test instance for
     * each test, so it starts out null every time.
     */
    private Component changed;

    private FormScreen showWithListener(Component[] items) {
        FormScreen form = show(items);
        form.itemListener = item -> changed = item;
        return form;
    }

    /**
     * Items are appended in array order, and that order is the order in which DOWN moves the
     * focus.
     */
    private static FormScreen show(Component[] items) {
        FormScreen form = new FormScreen("Widgets", AppDisplay.screenStyle);
        for (int i = 0; i < items.length; i++) {
            form.append2(items[i]);
        }
        DisplayUtil.show(AppDisplay.display, form);
        return form;
    }

    /** Types the text into the text box the field opened and confirms it, as the box's OK does. */
    private static void typeIntoTextBox(EditableTextField field, String text) throws Exception {
        // The box is shown on the emulator's event thread, so it has to be waited for before its
        // text can be set.
        TextBox box = waitForTextBox(field.label);
        box.setString(text);
        // Calling commandAction with okCommand stands for pressing the box's OK, with no key
        // event.
        field.commandAction(AppDisplay.okCommand, box);
    }

    /** The text box titled with the field's label, once the emulator's event thread has shown it. */
    private static TextBox waitForTextBox(String title) throws Exception {
        // 100 tries at 20 ms gives the box about two seconds to appear.
        for (int i = 0; i < 100; i++) {
            Object shown = AppDisplay.display.getCurrent();
            if (shown instanceof TextBox && title.equals(((TextBox) shown).getTitle())) {
                return (TextBox) shown;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no text box " + title);
    }

    /**
     * Three choices, none selected; an exclusive group then reports index -1.
     */
    private static ChoiceGroup group(int type) {
        ChoiceGroup group = new ChoiceGroup("Options:", type, AppDisplay.choiceGroupStyle);
        group.append("First", null, AppDisplay.choiceItemStyle);
        group.append("Second", null, AppDisplay.choiceItemStyle);
        group.append("Third", null, AppDisplay.choiceItemStyle);
        return group;
    }

    private static String[] shownChoices(AutoCompleteField field) throws Exception {
        // choiceList is private, so reflection reads it; each entry is a TextItem whose text is
        // one suggestion.
        java.lang.reflect.Field list = AutoCompleteField.class.getDeclaredField("choiceList");
        list.setAccessible(true);
        ItemHost host = (ItemHost) list.get(field);
        String[] texts = new String[host.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ((TextItem) host.get(i)).getText();
        }
        return texts;
    }

    /** The job: a form with a choice group, a text field and a suggesting field reacts to keys. */
    @Test
    public void formFieldsReactToKeys() throws Exception {
        ChoiceGroup group = group(Choice.EXCLUSIVE);
        EditableTextField name = new EditableTextField("Name", "", 64, TextField.ANY, AppDisplay.textFieldStyle);
        AutoCompleteField number = new AutoCompleteField("Fax", "", 32, TextField.PHONENUMBER,
                new String[] {"0301234", "0309876", "0401111"}, true, AppDisplay.textFieldStyle);
        FormScreen form = show(new Component[] {group, name, number});

        // Focus starts on the group's first choice, so DOWN then FIRE selects "Second", index 1.
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        assertEquals(1, group.getSelectedIndex());

        // From "Second", one DOWN reaches "Third" and the next one leaves the group for the name
        // field.
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        assertSame(name, form.getCurrentItem());
        // A number key on the text field opens its text box rather than typing the digit.
        Emulator.key(Canvas.KEY_NUM5);
        typeIntoTextBox(name, "Jane Doe");
        // After OK the form is shown again, holding the typed text.
        assertSame(form, DisplayUtil.getCurrent(AppDisplay.display));
        assertEquals("Jane Doe", name.getText2());

        Emulator.press(Canvas.DOWN);
        assertSame(number, form.getCurrentItem());
        // "0" then "3" leaves the suggestions starting with "03"; adding "0" and "9" gives "0309",
        // which only "0309876" matches.
        Emulator.key(Canvas.KEY_NUM0);
        Emulator.key(Canvas.KEY_NUM3);
        assertArrayEquals(new String[] {"0301234", "0309876"}, shownChoices(number));
        Emulator.key(Canvas.KEY_NUM0);
        Emulator.key(Canvas.KEY_NUM9);
        assertArrayEquals(new String[] {"0309876"}, shownChoices(number));
        // Saved as widgets-a.png in the test's user.home.
        Emulator.screenshot(DisplayUtil.instance.getWidth(), DisplayUtil.instance.getHeight(), "widgets-a");

        // DOWN moves into the suggestion list and FIRE copies "0309876" into the field, after
        // which the list is empty.
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        assertEquals("0309876", number.getText2());
        assertEquals(0, shownChoices(number).length);
    }

    /** An exclusive group keeps one choice: FIRE or a number key moves it and tells the screen. */
    @Test
    public void exclusiveGroupSelectsOneChoice() {
        ChoiceGroup group = group(Choice.EXCLUSIVE);
        assertEquals(-1, group.getSelectedIndex());
        // An item appended with selected already true counts as the group's selection.
        CheckableItem chosen = new CheckableItem("Chosen", null, Choice.EXCLUSIVE, AppDisplay.choiceItemStyle);
        chosen.selected = true;
        ChoiceGroup preset = new ChoiceGroup("Preset:", Choice.EXCLUSIVE, AppDisplay.choiceGroupStyle);
        preset.append(chosen);
        assertTrue(preset.isSelected(0));
        // Preselected before the group is shown, and the selection stays at 2 once it is shown.
        group.setSelectedIndex(2, true);
        showWithListener(new Component[] {group});
        assertEquals(2, group.getSelectedIndex());
        // In an exclusive group, key 1 selects the first choice and tells the listener.
        Emulator.key(Canvas.KEY_NUM1);
        assertEquals(0, group.getSelectedIndex());
        assertSame(group, changed);
        // Focus is on the first choice now, so DOWN then FIRE moves the selection to index 1 and
        // clears the others.
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        assertEquals(1, group.getSelectedIndex());
        assertTrue(group.isSelected(1));
        assertFalse(group.isSelected(0));
        assertFalse(group.isSelected(2));
    }

    /** A multiple group toggles each choice on its own, by FIRE or by its Mark/Unmark commands. */
    @Test
    public void multipleGroupTogglesEachChoice() {
        ChoiceGroup group = group(Choice.MULTIPLE);
        showWithListener(new Component[] {group});
        // FIRE checks the first choice, DOWN then FIRE checks the second; a multiple group answers
        // -1 to getSelectedIndex.
        Emulator.press(Canvas.FIRE);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        assertTrue(group.isSelected(0) && group.isSelected(1) && !group.isSelected(2));
        assertEquals(-1, group.getSelectedIndex());
        assertSame(group, changed);
        // A second FIRE on the same choice unchecks it.
        Emulator.press(Canvas.FIRE);
        assertFalse(group.isSelected(1));
        // While the focused choice is unchecked its commands include checkCommand; the check and
        // uncheck commands act only on that choice, so index 0 stays checked.
        assertTrue(group.commands.contains(ChoiceGroup.checkCommand));
        group.onItemCommand(ChoiceGroup.checkCommand, group);
        assertTrue(group.isSelected(1));
        group.onItemCommand(ChoiceGroup.uncheckCommand, group);
        assertFalse(group.isSelected(1));
        assertTrue(group.isSelected(0));
    }

    /** Suggestions set after creation match the typed text's start, in any case. */
    @Test
    public void suggestionsNarrowToTheTypedStart() throws Exception {
        // The field starts without choices, and they are set just after it is created.
        AutoCompleteField to = new AutoCompleteField("To", "", 64, TextField.EMAILADDR, null, true,
                AppDisplay.inputField);
        to.setChoices(new String[] {"Anna@x.de", "anton@y.de", "Bert@z.de"});
        show(new Component[] {to});
        Emulator.key(Canvas.KEY_NUM2);
        typeIntoTextBox(to, "AN");
        assertArrayEquals(new String[] {"Anna@x.de", "anton@y.de"}, shownChoices(to));
        Emulator.key(Canvas.KEY_NUM2);
        typeIntoTextBox(to, "anto");
        assertArrayEquals(new String[] {"anton@y.de"}, shownChoices(to));
        Emulator.key(Canvas.KEY_NUM2);
        typeIntoTextBox(to, "c");
        assertEquals(0, shownChoices(to).length);
    }

    /** A field that keeps to its choices lists only the matches of new choices, and none once they are gone. */
    @Test
    public void choicesSetLaterReplaceTheListedOnes() throws Exception {
        // Created without choices and with false; the choices are set only after it is shown.
        AutoCompleteField cc = new AutoCompleteField("Cc", "", 64, TextField.EMAILADDR, null, false,
                AppDisplay.inputField);
        show(new Component[] {cc});
        cc.setChoices(new String[] {"anna@x.de", "anton@y.de", "bert@z.de"});
        Emulator.key(Canvas.KEY_NUM2);
        typeIntoTextBox(cc, "an");
        assertArrayEquals(new String[] {"anna@x.de", "anton@y.de"}, shownChoices(cc));
        // With the choices removed, the typed "ann" stays as the field's text but no suggestion is
        // listed.
        cc.setChoices(null);
        Emulator.key(Canvas.KEY_NUM2);
        typeIntoTextBox(cc, "ann");
        assertEquals("ann", cc.getText2());
        assertEquals(0, shownChoices(cc).length);
    }

    /** A decimal field takes '#' or '*' as its one separator, also before any text. */
    @Test
    public void decimalFieldTakesOneSeparator() {
        // The Localizer named inPlace serves as this field's style; the keys below change the text
        // directly, with no text box to wait for.
        Localizer inPlace = new Localizer(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0, null, null, null, null,
                new short[] {29}, new Object[] {Boolean.TRUE});
        EditableTextField amount = new EditableTextField("Amount", null, 8, TextField.DECIMAL, inPlace);
        show(new Component[] {amount});
        // '#' on the empty field puts in the separator "."; the '*' after it adds nothing, since
        // the text already has one.
        Emulator.key(Canvas.KEY_POUND);
        Emulator.key(Canvas.KEY_STAR);
        assertEquals(".", amount.getText2());
    }

    /** Text lines end without their newline, and a one-line text too wide for its item scrolls into view. */
    @Test
    public void textItemsShowAllTheirText() {
        // "One\nTwo\n" splits at each newline into three lines, the last one empty.
        TextItem text = new TextItem(null, "One\nTwo\n", AppDisplay.textStyle);
        text.applyStyle(AppDisplay.textStyle);
        text.initContent(100, 100);
        assertArrayEquals(new String[] {"One", "Two", ""}, text.lines);
        // This text is far wider than the 40 pixel item it gets from initContent.
        TextItem label = new TextItem(null, "A label much wider than its item", AppDisplay.leftCommand);
        label.applyStyle(AppDisplay.leftCommand);
        label.initContent(40, 40);
        int[] start = paintedText(label);
        // After 30 animation steps the painted pixels differ from the first paint, so the text has
        // moved.
        for (int i = 0; i < 30; i++) {
            label.animateBackground();
        }
        assertFalse(java.util.Arrays.equals(start, paintedText(label)));
    }

    private static int[] paintedText(TextItem item) {
        // Paints the item's content at the image's origin and returns the 40 x 20 pixels as RGB.
        Image image = Image.createImage(40, 20);
        item.paintContent(0, 0, 0, 40, image.getGraphics());
        int[] rgb = new int[40 * 20];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 20);
        return rgb;
    }

    /** OK takes the box's text and tells the screen, Cancel keeps the field's, also in the box opened next; text set later reopens in the box. */
    @Test
    public void fieldTextAfterItsTextBoxReturns() throws Exception {
        EditableTextField secret = new EditableTextField("PIN", "12", 16, TextField.PASSWORD, AppDisplay.textFieldStyle);
        FormScreen form = showWithListener(new Component[] {secret});
        // FIRE opens the field's box; after OK, getText2 holds the raw "4711" while getText shows
        // one star per character for a PASSWORD field.
        Emulator.press(Canvas.FIRE);
        typeIntoTextBox(secret, "4711");
        assertEquals("4711", secret.getText2());
        assertEquals("****", secret.getText());
        assertSame(secret, changed);
        // The box opened next starts with the field's current text; Cancel drops the "9999" typed
        // into it.
        Emulator.press(Canvas.FIRE);
        TextBox box = (TextBox) waitForTextBox("PIN");
        assertEquals("4711", box.getString());
        box.setString("9999");
        secret.commandAction(AppDisplay.cancelCommand, box);
        assertEquals("4711", secret.getText2());
        assertSame(form, DisplayUtil.getCurrent(AppDisplay.display));
        // OK on an unchanged box keeps the text as it was.
        Emulator.press(Canvas.FIRE);
        secret.commandAction(AppDisplay.okCommand, waitForTextBox("PIN"));
        assertEquals("4711", secret.getText2());
        // Text set in code is what the next box opens with.
        secret.setText2("0000");
        Emulator.press(Canvas.FIRE);
        assertEquals("0000", ((TextBox) waitForTextBox("PIN")).getString());
    }
}

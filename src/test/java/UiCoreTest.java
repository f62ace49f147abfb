import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The UI toolkit on MicroEmulator: a FormScreen shown through DisplayUtil's shared canvas, driven
 * by its key methods and painted into an image.
 */
public class UiCoreTest {

    private static final int LEFT_SOFT = -6;
    private Command fired;
    private int firedCount;

    @BeforeClass
    public static void startDisplay() throws Exception {
        Emulator.start("UiCoreTestMidlet");
        // Screens shown by the toolkit then go to the emulator's display.
        AppDisplay.display = Emulator.display();
    }

    private FormScreen show(FormScreen form) {
        // Records the last command fired and how many were fired in all.
        form.setCommandListener((c, d) -> { fired = c; firedCount++; });
        DisplayUtil.show(AppDisplay.display, form);
        return form;
    }

    private static Image picture() {
        Image image = Image.createImage(40, 30);
        Graphics g = image.getGraphics();
        g.setColor(0xCC2222);
        g.fillRect(0, 0, 40, 30);
        g.setColor(0xFFFFFF);
        g.fillArc(10, 5, 20, 20, 0, 360);
        return image;
    }

    /** Paints the shown screen into an image, saves it as uicore-NAME.png in the test home, returns its RGB. */
    private static int[] screenshot(ScreenCanvas form, String name) throws Exception {
        return Emulator.screenshot(form.width, form.height, "uicore-" + name);
    }

    /**
     * Only the RGB bits are compared; alpha is masked off.
     */
    private static boolean shows(int[] rgb, int color) {
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == color) {
                return true;
            }
        }
        return false;
    }

    /** The job: a form shows its items, moves the focus, opens the soft-key menu and fires a command. */
    @Test
    public void formShowsItemsMovesFocusAndFiresMenuCommand() throws Exception {
        FormScreen form = new FormScreen("Form", AppDisplay.screenStyle);
        form.addText("Plain text that wraps onto a second line on this screen", AppDisplay.textStyle);
        TextItem first = new TextItem(null, "First link", 1, AppDisplay.textStyle);
        form.append(first);
        form.append(new Spacer(10, 12));
        form.append(new ImageItem("Photo", picture(), 0, "alt", AppDisplay.imageStyle));
        TextItem second = new TextItem(null, "Second link", 1, AppDisplay.textStyle);
        form.append(second);
        Command back = new Command("Back", Command.BACK, 1);
        Command save = new Command("Save", Command.SCREEN, 1);
        Command help = new Command("Help", Command.SCREEN, 2);
        form.addCommand(back);
        form.addCommand(save);
        form.addCommand(help);
        show(form);
        int[] rgb = screenshot(form, "form");
        assertTrue(shows(rgb, 0xCC2222));  // the image
        assertTrue(shows(rgb, 0x3366CC));  // the focus background
        assertTrue(shows(rgb, 0xDDDDDD));  // the soft-key bar
        assertSame(first, form.getCurrentItem());

        Emulator.press(Canvas.DOWN);
        assertSame(second, form.getCurrentItem());
        assertTrue(second.focused);
        assertFalse(first.focused);

        // With three commands the left soft key opens a menu rather than firing, so nothing is
        // fired yet.
        Emulator.key(LEFT_SOFT);
        assertTrue(form.isCommandBarHidden());
        assertNull(fired);
        // One Down in the menu reaches Help, which FIRE then fires once; the menu then closes.
        Emulator.press(Canvas.DOWN);
        screenshot(form, "menu");
        Emulator.press(Canvas.FIRE);
        assertSame(help, fired);
        assertEquals(1, firedCount);
        assertFalse(form.isCommandBarHidden());
    }

    /** UP and DOWN pass over items that cannot take the focus and stop at the ends. */
    @Test
    public void focusSkipsUnfocusableItemsAndStopsAtTheEnds() {
        FormScreen form = new FormScreen("Focus", AppDisplay.screenStyle);
        TextItem a = new TextItem(null, "A", 1, AppDisplay.textStyle);
        TextItem b = new TextItem(null, "B", 1, AppDisplay.textStyle);
        form.append(a);
        form.addText("plain", AppDisplay.textStyle);
        form.append(new Spacer(5, 5));
        form.append(new ImageItem(null, picture(), 0, null, AppDisplay.imageStyle));
        form.append(b);
        show(form);
        // Up at the first focusable item leaves the focus there.
        Emulator.press(Canvas.UP);
        assertSame(a, form.getCurrentItem());
        // One Down passes the text at index 1, the spacer at 2 and the image at 3 to land on B at
        // 4.
        Emulator.press(Canvas.DOWN);
        assertSame(b, form.getCurrentItem());
        assertEquals(4, form.menu.focusedIndex);
        Emulator.press(Canvas.DOWN);
        assertSame(b, form.getCurrentItem());
        assertTrue(b.focused);
        assertFalse(a.focused);
    }

    /** Each DOWN moves the focus by one item and the items scroll so that it stays in the viewport. */
    @Test
    public void scrollKeepsTheFocusedItemVisible() {
        FormScreen form = new FormScreen("Scroll", AppDisplay.screenStyle);
        for (int i = 0; i < 20; i++) {
            form.append(new TextItem(null, "Link " + i, 1, AppDisplay.textStyle));
        }
        show(form);
        ItemHost menu = form.menu;
        for (int i = 1; i < 20; i++) {
            Emulator.press(Canvas.DOWN);
            assertEquals(i, menu.focusedIndex);
            Component item = menu.focusedItem;
            // Visible means the item's top is at or below 0 and its bottom within scrollHeight,
            // once the offset is added.
            assertTrue(item.relativeY + menu.scrollOffset >= 0);
            assertTrue(item.relativeY + item.height + menu.scrollOffset <= menu.scrollHeight);
        }
        // A negative offset means the content moved up.
        assertTrue(menu.scrollOffset < 0);
        for (int i = 0; i < 19; i++) {
            Emulator.press(Canvas.UP);
        }
        assertEquals(0, menu.focusedIndex);
        assertEquals(0, menu.scrollOffset);
    }

    /** Without anything to focus, UP and DOWN scroll the text, no further than its end. */
    @Test
    public void textWithoutFocusScrollsWithinItsHeight() {
        FormScreen form = new FormScreen("Text", AppDisplay.screenStyle);
        for (int i = 0; i < 30; i++) {
            form.addText("Line " + i, AppDisplay.textStyle);
        }
        show(form);
        ItemHost menu = form.menu;
        Emulator.press(Canvas.DOWN);
        assertTrue(menu.scrollOffset < 0);
        for (int i = 0; i < 40; i++) {
            Emulator.press(Canvas.DOWN);
        }
        // The lowest offset is scrollHeight minus contentHeight, which is negative as the thirty
        // lines are taller than the viewport.
        assertEquals(menu.scrollHeight - menu.contentHeight, menu.scrollOffset);
        for (int i = 0; i < 40; i++) {
            Emulator.press(Canvas.UP);
        }
        assertEquals(0, menu.scrollOffset);
    }

    /** A soft key or FIRE fires its command once for a press and its release. */
    @Test
    public void eachKeyFiresOnce() {
        FormScreen form = new FormScreen("Keys", AppDisplay.screenStyle);
        form.addText("text", AppDisplay.textStyle);
        Command ok = new Command("Ok", Command.OK, 1);
        form.addCommand(ok);
        show(form);
        Emulator.key(LEFT_SOFT);
        assertSame(ok, fired);
        assertEquals(1, firedCount);
        // A count of 2 means one fire per key, not one for the press and one for the release.
        Emulator.press(Canvas.FIRE);
        assertEquals(2, firedCount);
    }

    /** Paints the shown screen over a canvas filled with magenta; returns how many pixels kept it. */
    private static int leftovers(ScreenCanvas screen) {
        // Magenta serves as a colour no screen paints here, so each pixel still magenta was left
        // unpainted.
        int w = screen.width, h = screen.height;
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, w, h);
        DisplayUtil.instance.paint(g);
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            n += (rgb[i] & 0xFFFFFF) == 0xFF00FF ? 1 : 0;
        }
        return n;
    }

    /** A screen paints all of the canvas: nothing of the screen before it stays at the edges. */
    @Test
    public void screenPaintsTheWholeCanvas() {
        FormScreen form = new FormScreen("Edges", AppDisplay.screenStyle);
        form.addText("text", AppDisplay.textStyle);
        form.addCommand(new Command("Back", Command.BACK, 1));
        show(form);
        assertEquals(0, leftovers(form));
        // A padded style checks that its padding is painted too.
        form = new FormScreen("Padded", AppDisplay.defaultStyle);
        show(form);
        assertEquals(0, leftovers(form));
        AlertScreen alert = new AlertScreen(AppDisplay.display);
        alert.showWarning("Please select a photo.", form);
        assertEquals(0, leftovers(alert));
    }

    /** The alert's icon shows, left of its text. */
    @Test
    public void alertShowsItsIcon() throws Exception {
        AlertScreen alert = new AlertScreen(AppDisplay.display);
        alert.showError("Failed.", null);
        int[] icon = new int[1];
        // The icon's pixel at (12, 12) serves as the colour to look for.
        AlertScreen.errorIcon.getRGB(icon, 0, 1, 12, 12, 1, 1);
        int[] rgb = screenshot(alert, "alert");
        int at = rgb.length;
        // Scanning from the end down keeps the lowest matching index, the first in row order.
        for (int i = rgb.length - 1; i >= 0; i--) {
            at = (rgb[i] & 0xFFFFFF) == (icon[0] & 0xFFFFFF) ? i : at;
        }
        // The index modulo the width is the pixel's column, which must lie in the left half.
        assertTrue(at < rgb.length && at % alert.width < alert.width / 2);
    }

    /** The soft-key menu lies inside the screen, and a long soft-key label keeps the bar one line high. */
    @Test
    public void softKeysStayInsideTheScreen() throws Exception {
        FormScreen form = new FormScreen("Keys", AppDisplay.screenStyle);
        form.addCommand(new Command("Go", Command.BACK, 1));
        show(form);
        // The bar height with one short label is the reference.
        int barHeight = form.commandAreaHeight;
        form = new FormScreen("Keys", AppDisplay.screenStyle);
        form.addCommand(new Command("Update the status of all jobs", Command.BACK, 1));
        form.addCommand(new Command("Save", Command.SCREEN, 1));
        form.addCommand(new Command("Help", Command.SCREEN, 2));
        show(form);
        assertEquals(barHeight, form.commandAreaHeight);
        Emulator.key(LEFT_SOFT);
        int[] rgb = screenshot(form, "keys");
        // The focus colour in the last column would mean the menu reaches the screen's right edge.
        for (int y = 0; y < form.visibleHeight; y++) {
            assertNotEquals(0x3366CC, rgb[y * form.width + form.width - 1] & 0xFFFFFF);
        }
    }

    /** A form that is cleared and filled again focuses its first focusable item once more. */
    @Test
    public void refilledFormFocusesItsFirstItem() {
        FormScreen form = new FormScreen("Refill", AppDisplay.screenStyle);
        form.append(new TextItem(null, "A", 1, AppDisplay.textStyle));
        show(form);
        form.clear();
        form.addText("plain", AppDisplay.textStyle);
        TextItem b = new TextItem(null, "B", 1, AppDisplay.textStyle);
        form.append(b);
        show(form);
        // A paint lays out the refilled form before its focus is read.
        DisplayUtil.instance.paint(Image.createImage(form.width, form.height).getGraphics());
        assertSame(b, form.getCurrentItem());
    }

    /** A style of no margin or padding, with the layout flags and the keyed values given. */
    private static Localizer style(int layout, short[] keys, Object[] values) {
        return new Localizer(0, 0, 0, 0, 0, 0, 0, 0, 2, 2, layout, 0x000000, null, AppDisplay.font,
                null, null, keys, values);
    }

    /** A page step past the last (or first) item ends the search when that item takes no focus. */
    @Test(timeout = 10000)
    public void pageStepPastAnUnfocusableEndItemEnds() {
        // The timeout turns a search that never ends into a failure.
        TableLayout layout = new TableLayout();
        Component[] items = {new Spacer(5, 5), new TextItem(null, "A", 1, AppDisplay.textStyle),
                new TextItem(null, "B", 1, AppDisplay.textStyle), new Spacer(5, 5)};
        layout.focusIndex = 1;
        // From A at 1 a step of 3 lands on the end spacer, which takes no focus; the search must
        // give null. The step back from B at 2 lands on the first spacer in the same way.
        assertNull(layout.findNextEnabled(items, true, 3, false));
        layout.focusIndex = 2;
        assertNull(layout.findNextEnabled(items, false, 3, false));
    }

    /** In a grid, the item after one that spans two columns starts in the third column. */
    @Test
    public void gridItemAfterASpanningItemStartsAfterItsColumns() {
        ItemHost grid = new ItemHost(false, style(0, new short[] {39, 4, 5},
                new Object[] {new TableLayout(), new Integer(3), "50,50,50"}));
        TextItem wide = new TextItem(null, "Wide", 1, style(0, new short[] {106}, new Object[] {new Integer(2)}));
        TextItem next = new TextItem(null, "Next", 1, AppDisplay.textStyle);
        grid.add(wide);
        grid.add(next);
        // Laying out the grid sets each item's colSpan and relativeX.
        grid.getItemHeight(176, 176);
        assertEquals(2, wide.colSpan);
        assertEquals(0, wide.relativeX);
        // Two 50-pixel columns, each followed by 2 pixels, put Next at 104.
        assertEquals(50 + 2 + 50 + 2, next.relativeX);
    }

    /** A screen without a menu paints; a centred menu that grows is centred again in the content area. */
    @Test
    public void screenPaintsWithoutAMenuAndCentresAGrownMenu() {
        ScreenCanvas bare = new ScreenCanvas("Bare", AppDisplay.screenStyle, false) {
            public String computeTitle() {
                return null;
            }
        };
        DisplayUtil.show(AppDisplay.display, bare);
        assertEquals(0, leftovers(bare));

        FormScreen form = new FormScreen("Centred", style(0x30, null, null));
        form.append(new TextItem(null, "One", 1, AppDisplay.textStyle));
        show(form);
        // The first paint lays out one item; the second, after eight more are added, lays out the
        // grown menu.
        leftovers(form);
        for (int i = 0; i < 8; i++) {
            form.append(new TextItem(null, "More " + i, 1, AppDisplay.textStyle));
        }
        leftovers(form);
        int menuHeight = form.menu.getItemHeight(form.contentWidth, form.contentWidth);
        assertTrue(menuHeight < form.contentHeight);
        // Centred means contentY plus half the free height: with a content height of 200 and a
        // menu of 120, the menu sits 40 below contentY.
        assertEquals(form.contentY + ((form.contentHeight - menuHeight) >> 1), form.menu.relativeY);
    }

    /** A command the screen adds stays when the focus leaves an item that once carried it too. */
    @Test
    public void screenCommandStaysWhenTheFocusMovesOn() {
        FormScreen form = new FormScreen("Owners", AppDisplay.screenStyle);
        Command save = new Command("Save", Command.ITEM, 1);
        Command open = new Command("Open", Command.ITEM, 1);
        TextItem a = new TextItem(null, "A", 1, AppDisplay.textStyle);
        a.addCommand(save);
        TextItem b = new TextItem(null, "B", 1, AppDisplay.textStyle);
        b.addCommand(open);
        form.append(a);
        form.append(b);
        form.append(new TextItem(null, "C", 1, AppDisplay.textStyle));
        show(form);
        // The focus is on B when the form adds Save, the command A carries too; moving on to C
        // drops B's commands, and Save must stay.
        Emulator.press(Canvas.DOWN);
        form.addCommand(save);
        Emulator.press(Canvas.DOWN);
        Emulator.key(LEFT_SOFT);
        assertSame(save, fired);
    }

    /** A text box shown after a screen is the current displayable; a timed alert over it stays for its timeout, then returns to it. */
    @Test
    public void timedAlertOverATextBoxStaysThenReturns() throws Exception {
        show(new FormScreen("Before", AppDisplay.screenStyle));
        TextBox box = new TextBox("Box", "text", 20, TextField.ANY);
        DisplayUtil.show(AppDisplay.display, box);
        assertSame(box, DisplayUtil.getCurrent(AppDisplay.display));
        TimedAlert alert = new TimedAlert("Note", AppDisplay.screenStyle);
        DisplayUtil.show(AppDisplay.display, alert);
        // Still shown after 1 second and gone by 4 seconds, so the timeout lies in between.
        Thread.sleep(1000);
        assertSame(alert, DisplayUtil.getCurrent(AppDisplay.display));
        Thread.sleep(3000);
        assertSame(box, DisplayUtil.getCurrent(AppDisplay.display));
    }

    /** An info alert's timer leaves alone a question shown after it, a later info alert, and a screen shown over it. */
    @Test
    public void alertTimerOnlyEndsItsOwnInfo() throws Exception {
        FormScreen form = show(new FormScreen("Behind", AppDisplay.screenStyle));
        AlertScreen alert = new AlertScreen(AppDisplay.display);
        alert.showInfo("Saved.", form);
        // The question replaces the info on the same alert; 3.5 seconds later the info's timer
        // must not have closed it.
        alert.showQuestion("Delete?", (c, d) -> { });
        Thread.sleep(3500);
        assertSame(alert, DisplayUtil.getCurrent(AppDisplay.display));
        alert.showInfo("Saved.", form);
        Emulator.key(LEFT_SOFT);
        Thread.sleep(1000);
        // The later info must outlive the earlier info's timer, started 1 second before it.
        alert.showInfo("Deleted.", form);
        Thread.sleep(2500);
        assertSame(alert, DisplayUtil.getCurrent(AppDisplay.display));
        // A screen shown over the alert must stay when the alert's timer runs out.
        FormScreen next = show(new FormScreen("Next", AppDisplay.screenStyle));
        Thread.sleep(1000);
        assertSame(next, DisplayUtil.getCurrent(AppDisplay.display));
    }

    /** An icon shorter than the text sits at its top or its bottom as the layout flags say. */
    @Test
    public void iconFollowsTopAndBottomAlignment() throws Exception {
        int[] icon = new int[1];
        AppDisplay.loadImage("/alertinfo.png", null, true).getRGB(icon, 0, 1, 12, 12, 1, 1);
        int[] flags = {0x10, 0x20};
        for (int f = 0; f < flags.length; f++) {
            TextItem item = new TextItem(null, "An icon beside text of several lines in a narrow box",
                    style(flags[f], new short[] {191}, new Object[] {"/alertinfo.png"}));
            Image image = Image.createImage(100, 120);
            item.paint(0, 0, 0, 100, image.getGraphics());
            int[] rgb = new int[100 * 120];
            image.getRGB(rgb, 0, 100, 0, 0, 100, 120);
            // The icon is 24 pixels high: with 0x10 its top row is 0, with 0x20 it is the item
            // height less 24, and its last row is 23 rows below its first.
            int top = -1, bottom = -1;
            for (int i = 0; i < rgb.length; i++) {
                if ((rgb[i] & 0xFFFFFF) == (icon[0] & 0xFFFFFF)) {
                    top = top < 0 ? i / 100 : top;
                    bottom = i / 100;
                }
            }
            assertTrue(item.height > 24);
            assertEquals(flags[f] == 0x10 ? 0 : item.height - 24, top);
            assertEquals(top + 23, bottom);
        }
    }
}

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The app's style sheet and display state. The styles are plain: one default text style shared
 * where nothing more is needed, a bold one for headings and labels, a screen style, a coloured
 * focus background, a title bar, and the soft-key bar and its menu with background and border.
 */
public class AppDisplay {

    public static Display display;
    public static MIDlet midlet;
    /** The screen shown last, set by ScreenCanvas.showNotify. */
    public static ScreenCanvas currentScreen;
    /** A screen a text box returns to instead of its field's own screen. */
    public static ScreenCanvas lastScreen;
    public static UpdateThread updateThread;

    public static final Font font = Font.getDefaultFont();
    /**
     * Same face and size as the default font, so only the style differs between plain and bold
     * text.
     */
    public static final Font boldFont = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());

    // Base styles ---------------------------------------------------------------------------------

    public static final Localizer defaultStyle = style(0, 2, 0, 0x000000, font, null, null, null, null);
    /**
     * Differs from defaultStyle only in its font.
     */
    public static final Localizer headingStyle = style(0, 2, 0, 0x000000, boldFont, null, null, null, null);
    /** Screens keep no margin or padding: the title bar spans the screen, items inset themselves. */
    public static final Localizer screenStyle = style(0, 0, 0, 0x000000, font, null, null, null, null);
    /** The focused item: white text on blue over the whole line. */
    public static final Localizer focusedStyle = style(0, 2, 0x800, 0xFFFFFF, font,
            new SolidBackground(new ColorRef(0x3366CC, false)), null, null, null);
    /** Screen titles: bold white text centred on a dark bar. */
    public static final Localizer defaultTextStyle = style(0, 2, 0x803, 0xFFFFFF, boldFont,
            new SolidBackground(new ColorRef(0x224488, false)), null, null, null);
    /** The soft-key bar. */
    public static final Localizer keyMap = style(0, 2, 0x800, 0x000000, boldFont,
            new SolidBackground(new ColorRef(0xDDDDDD, false)), new RectBorder(0x888888, 1), null, null);
    /** The menu the left soft key opens. */
    public static final Localizer menu = style(0, 2, 0, 0x000000, font,
            new SolidBackground(new ColorRef(0xFFFFFF, false)), new RectBorder(0x000000, 1), null, null);
    /** The soft keys' labels stay on one line (key 150); the right one sits at the bar's right end. */
    public static final Localizer leftCommand = style(0, 0, 0, 0x000000, boldFont, null, null,
            new short[] {150}, new Object[] {Boolean.FALSE});
    public static final Localizer rightCommand = style(0, 0, 2, 0x000000, boldFont, null, null,
            new short[] {150}, new Object[] {Boolean.FALSE});
    /** LoadingView takes its view size from keys 58 and 144, also from its focus style (key 1). */
    private static final Localizer loadingViewSize = style(0, 2, 0, 0x000000, font, null, null,
            new short[] {58, 144}, new Object[] {new Integer(160), new Integer(120)});
    /**
     * loadingViewSize must stay declared above this line, because static fields are initialised in
     * textual order.
     */
    public static final Localizer loadingViewStyle = style(0, 2, 0, 0x000000, font, null, null,
            new short[] {1, 58, 144}, new Object[] {loadingViewSize, new Integer(160), new Integer(120)});

    // Names the screens and items use --------------------------------------------------------------

    public static final Localizer menuItem = defaultStyle;
    /**
     * Each of these names is the same object as its base style. To give one its own look, assign
     * it a new style() rather than changing the base, which every alias shares.
     */
    public static final Localizer labelStyle = headingStyle;
    public static final Localizer textStyle = defaultStyle;
    public static final Localizer secondaryTextStyle = defaultStyle;
    public static final Localizer bodyTextStyle = defaultStyle;
    public static final Localizer introTextStyle = defaultStyle;
    public static final Localizer detailTextStyle = defaultStyle;
    public static final Localizer accentTextStyle = headingStyle;
    public static final Localizer highlightTextStyle = headingStyle;
    public static final Localizer infoStyle = defaultStyle;
    public static final Localizer statusStyle = defaultStyle;
    public static final Localizer progressTextStyle = defaultStyle;
    public static final Localizer iconLabelStyle = defaultStyle;
    /** Text fields: a framed box over the whole line, so that an empty field shows. */
    public static final Localizer textFieldStyle = style(0, 2, 0x800, 0x000000, font, null,
            new RectBorder(0x888888, 1), null, null);
    public static final Localizer inputField = textFieldStyle;
    public static final Localizer choiceGroupStyle = defaultStyle;
    public static final Localizer choiceItemStyle = defaultStyle;
    public static final Localizer checkBox = defaultStyle;
    public static final Localizer checkBoxItem = defaultStyle;
    public static final Localizer menuItemStyle = defaultStyle;
    public static final Localizer subMenuItemStyle = defaultStyle;
    public static final Localizer listItemStyle = defaultStyle;
    public static final Localizer mainCommand = defaultStyle;
    public static final Localizer pictureStyle = defaultStyle;
    public static final Localizer pictoItem = defaultStyle;
    public static final Localizer imageStyle = defaultStyle;
    public static final Localizer iconStyle = defaultStyle;
    public static final Localizer logoStyle = defaultStyle;
    public static final Localizer infoImageStyle = defaultStyle;
    public static final Localizer headerImageStyle = defaultStyle;
    public static final Localizer splashImageItem = defaultStyle;
    /** ProgressBar takes its width and height from keys 59 and 145; centred. */
    public static final Localizer progressBarItemSplash = style(0, 2, 3, 0x000000, font, null, null,
            new short[] {59, 145}, new Object[] {new Integer(160), new Integer(10)});
    public static final Localizer spacerStyle = defaultStyle;
    /**
     * Shares progressBarItemSplash, so a gauge is also 160 by 10 and centred.
     */
    public static final Localizer gaugeStyle = progressBarItemSplash;
    /**
     * The page list, photo grid and outbox take their size from keys 59 and 145: the content area
     * of MicroEmulator's default 176x220 screen below a title and above the soft keys, 20 pixels
     * each, less the photo screen's padding. Focused they keep their look (key 1).
     */
    public static final Localizer genericViewItem = style(0, 2, 0, 0x000000, font, null, null,
            new short[] {1, 59, 145}, new Object[] {defaultStyle, new Integer(176), new Integer(178)});
    /**
     * Both names are genericViewItem itself, with its 176 by 178 size and a focus look of
     * defaultStyle.
     */
    public static final Localizer PAGE_GRID_STYLE = genericViewItem;
    public static final Localizer imageViewerStyle = genericViewItem;
    public static final Localizer mainScreen = screenStyle;
    public static final Localizer genericScreen = screenStyle;
    public static final Localizer overviewScreen = screenStyle;
    public static final Localizer hilfeScreen = screenStyle;
    public static final Localizer splashScreen = screenStyle;
    public static final Localizer settingsListStyle = screenStyle;
    public static final Localizer accountFormStyle = screenStyle;
    public static final Localizer alertFormStyle = screenStyle;
    public static final Localizer previewFormStyle = screenStyle;
    public static final Localizer formStyle = screenStyle;
    public static final Localizer previewScreenStyle = screenStyle;
    public static final Localizer progressScreenStyle = screenStyle;

    // Commands -----------------------------------------------------------------------------------

    public static final Command okCommand = new Command(Strings.getString(93), Command.OK, 1);
    /**
     * Not final, so it can be reassigned. okCommand and defaultAlertCommand are two distinct
     * objects with the same label and type, so a reference comparison tells them apart.
     */
    public static Command cancelCommand = new Command(Strings.getString(110), Command.CANCEL, 1);
    public static final Command defaultAlertCommand = new Command(Strings.getString(93), Command.OK, 1);

    /** Styles by the style names of components and the computed titles of screens. */
    private static final Hashtable styles = new Hashtable();
    /**
     * Images by resource name; filled only by loadImage calls with cache set and emptied by reset.
     */
    private static final Hashtable images = new Hashtable();

    static {
        // One table serves both getStyle (by style name) and specFor (by screen title), so a
        // screen whose title equals one of these keys gets that style.
        styles.put("p", textStyle);
        styles.put("a", textStyle);
        styles.put("menubar", keyMap);
        styles.put("form", screenStyle);
        styles.put("list", screenStyle);
        styles.put("alert", alertFormStyle);
    }

    /**
     * Margin and padding apply alike to all four sides. keys[i] pairs with values[i]; every call
     * here passes both arrays or neither.
     */
    private static Localizer style(int margin, int padding, int layout, int color, Font f,
            Background background, Painter border, short[] keys, Object[] values) {
        return new Localizer(margin, margin, margin, margin, padding, padding, padding, padding, 2, 2,
                layout, color, null, f, background, border, keys, values);
    }

    /**
     * Loads an image of the JAR; never null. With cache set the image is kept for the next call.
     */
    public static Image loadImage(String name, Object requester, boolean cache) throws IOException {
        // An image cached by an earlier call is returned even when cache is false.
        // Image.createImage throws for a missing resource, so null never comes back.
        Image image = (Image) images.get(name);
        if (image == null) {
            image = Image.createImage(name);
            if (cache) {
                images.put(name, image);
            }
        }
        return image;
    }

    /** The style for a component without one, by its style name; null when there is none. */
    public static Localizer getStyle(Component item) {
        // A component without a style name gets null here, not a default style.
        return item.styleName == null ? null : (Localizer) styles.get(item.styleName);
    }

    /** The style of a screen created without one, by its computed title; never null. */
    public static Localizer specFor(ScreenCanvas screen) {
        // A null title and an unknown title both fall back to screenStyle.
        Localizer spec = screen.title == null ? null : (Localizer) styles.get(screen.title);
        return spec == null ? screenStyle : spec;
    }

    /** Drops the cached images once no screen is shown. */
    public static void reset() {
        // Only the images are dropped; the styles table stays as built.
        images.clear();
    }
}

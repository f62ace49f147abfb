import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import javax.imageio.ImageIO;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: a headless MicroEmulator device, set up as MicroEmulator's own Headless start does
 * it (J2SE device, record stores in memory, the JSR-75 file system under the test's user.home).
 * start() then runs a MIDlet of this class path with the JAD's properties, as the emulator does.
 */
public class Emulator {

    private static Common common;

    /** Sets up the device once per JVM; MIDP classes (Image, RecordStore, Connector) work after it. */
    public static synchronized Common device() throws Exception {
        // Runs once per JVM, and synchronized so two test classes starting together cannot set up
        // two devices; later calls return the same Common.
        if (common == null) {
            // The Common comes out of a new Headless through its private field "emulator", so the
            // device gets Headless's own setup; if that field is renamed, getDeclaredField throws
            // NoSuchFieldException.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            common = (Common) f.get(new Headless());
            // "--rms memory" keeps record stores in memory, so nothing carries over to the next
            // JVM; "--impl" loads the JSR-75 file system.
            List args = new ArrayList();
            args.add("--rms");
            args.add("memory");
            args.add("--impl");
            args.add("org.microemu.cldc.file.FileSystem");
            common.initParams(args, new DeviceEntry("Default device",
                    null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        return common;
    }

    /** Starts the MIDlet class with the JAD's properties and returns it once startApp ran. */
    public static synchronized MIDlet start(String midletClass) throws Exception {
        // Makes sure common is set before it is used below.
        device();
        List args = new ArrayList();
        // The MIDlet class is loaded from this class path, so the app classes it runs are the ones
        // the tests reach directly.
        args.add("--usesystemclassloader");
        args.add("--propertiesjad");
        // The "jad" system property must name the JAD file; the MIDlet's properties come from it.
        args.add(System.getProperty("jad"));
        args.add(midletClass);
        // A null device entry leaves the device that device() set up in place.
        common.initParams(args, null, J2SEDevice.class);
        common.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Display display() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    /** A key press and its release, as the phone's keypad gives them to the app's canvas. */
    public static void key(int keyCode) {
        DisplayUtil.instance.keyPressed(keyCode);
        DisplayUtil.instance.keyReleased(keyCode);
    }

    /** The key of a game action (Canvas.UP, DOWN, FIRE...), pressed and released. */
    public static void press(int gameAction) {
        // getKeyCode maps the game action to this device's key code, which differs between
        // devices.
        key(DisplayUtil.instance.getKeyCode(gameAction));
    }

    /** The app's screen on the display, or MicroEmulator's own one (a text box) when no app screen is shown. */
    public static Displayable shown() {
        // DisplayUtil.getCurrent gives null while the emulator shows a Displayable of its own,
        // such as a text box.
        Displayable d = DisplayUtil.getCurrent(display());
        return d != null ? d : display().getCurrent();
    }

    /** Waits until the shown screen has the given title (a splash or an alert takes a few seconds). */
    public static ScreenCanvas await(String title) throws InterruptedException {
        // Up to 200 polls of 100 ms, so about 20 s.
        for (int i = 0; i < 200; i++) {
            if (shown() instanceof ScreenCanvas && title.equals(((ScreenCanvas) shown()).getTitle())) {
                return (ScreenCanvas) shown();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no screen titled " + title + ", shown: "
                + (shown() instanceof ScreenCanvas ? ((ScreenCanvas) shown()).getTitle() : shown()));
    }

    /** Paints the app's canvas (w x h) into an image, saves it as NAME.png in the test home, returns its RGB. */
    public static int[] screenshot(int w, int h, String name) throws Exception {
        Image image = Image.createImage(w, h);
        // Paints the app's canvas through DisplayUtil.instance, not what the emulator window
        // shows.
        DisplayUtil.instance.paint(image.getGraphics());
        int[] rgb = new int[w * h];
        // Scanlength w packs rows one after another, so pixel (x, y) is rgb[y * w + x].
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // TYPE_INT_RGB drops alpha, so the PNG has no transparency.
        BufferedImage png = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        png.setRGB(0, 0, w, h, rgb, 0, w);
        ImageIO.write(png, "png", new File(System.getProperty("user.home"), name + ".png"));
        return rgb;
    }
}

import javax.microedition.midlet.MIDlet;

/** A MIDlet that does nothing: it gives the UI tests a Display. */
public class UiCoreTestMidlet extends MIDlet {
    /**
     * Nothing to start: each test shows its own screens.
     */
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

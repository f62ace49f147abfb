import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A single full-screen canvas that forwards lifecycle, key, size and paint events to whichever
 * Screen is active. Screens are never set on the display themselves.
 */
public class DisplayUtil extends Canvas {

    private DisplayUtil() {}

    public static DisplayUtil instance;

    public Screen activeScreen;
    public Displayable activeDisplayable;

    public void hideNotify() {
        if (activeScreen != null) {
            activeScreen.hideNotify();
        }
    }

    public void showNotify() {
        // Full-screen mode is requested every time the canvas becomes visible.
        setFullScreenMode(true);
        if (activeScreen != null) {
            activeScreen.showNotify();
        }
    }

    public void keyPressed(int keyCode) {
        if (activeScreen != null) {
            activeScreen.keyPressed(keyCode);
        }
    }

    public void keyRepeated(int keyCode) {
        if (activeScreen != null) {
            activeScreen.keyRepeated(keyCode);
        }
    }

    public void keyReleased(int keyCode)
    {
        if (activeScreen != null) {
            activeScreen.keyReleased( keyCode );
        }
    }

    public void sizeChanged(int w, int h) {
        if (activeScreen != null) {
            activeScreen.sizeChanged(w, h);
        }
    }

    public void paint(Graphics g) {
        if (activeScreen != null) {
            activeScreen.paint(g);
        }
    }

    /**
     * Shows the given displayable. Screen instances are painted through the shared canvas,
     * any other displayable is set directly on the display.
     *
     * @param display the display to use
     * @param next the displayable to show, or null to clear the display
     */
    public static void show(Display display, Displayable next) {
        if (next == null) {
            display.setCurrent(null);
            return;
        }

        // Showing the screen that is already active only repaints it, without a second showNotify.
        if (instance != null && instance.activeScreen == next)
        {
            instance.repaint();
            return;
        }

        if (!(next instanceof Screen)) {
            // Leaving a Screen for an ordinary displayable sends it hideNotify and clears the
            // active screen. While that displayable is shown, getCurrent returns it.
            if (instance != null && instance.activeScreen != null && instance.activeDisplayable != next) {
                instance.activeScreen.hideNotify();
                instance.activeScreen = null;
            }
            if (instance != null) {
                instance.activeDisplayable = next;
            }
            display.setCurrent(next);
            return;
        }
        Screen old = null;
        if (instance == null) {
            instance = new DisplayUtil();
        } else {
            old = instance.activeScreen;
        }
        Screen activateScreen = (Screen) next;
        // The alert remembers the displayable that was active before it, unless a return screen
        // was already set.
        if (next instanceof TimedAlert && instance.activeDisplayable != next) {
            TimedAlert timedAlert = (TimedAlert) next;
            if (timedAlert.returnScreen == null) {
                timedAlert.returnScreen = instance.activeDisplayable;
            }
        }
        // The new screen is notified before the old one is hidden, and the fields are switched in
        // between.
        activateScreen.showNotify();
        instance.activeScreen = activateScreen;
        instance.activeDisplayable = next;
        if (old != null) {
            old.hideNotify();
        }
        
        // AppDisplay.currentScreen survives only if it is the screen being shown or the new screen
        // is a TimedAlert.
        if (AppDisplay.currentScreen != next && !(next instanceof TimedAlert)) {
            AppDisplay.currentScreen = null;
        }

        // The canvas is set on the display only when it is not visible yet; otherwise a repaint
        // swaps content in place.
        if (!instance.isShown()) {
            display.setCurrent(instance);
        } else {
            instance.repaint();
        }

    }

    /**
     * Once the shared canvas exists, the tracked displayable is returned rather than the display's
     * own current one, which would be the canvas.
     */
    public static Displayable getCurrent(Display display) {
        if (instance != null)  {
            return instance.activeDisplayable;
        } else {
            return display.getCurrent();
        }
    }

    /**
     * Redraws the canvas by requesting that the DisplayUtil is redrawn.
     * @param canvas
     */
    public static void refresh(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // Screens draw through the shared canvas, so that canvas is repainted instead of the
        // Screen itself.
        if (! (canvas instanceof Screen )) {
            canvas.repaint();
            return;
        }
        if (DisplayUtil.instance != null)
        {
            DisplayUtil.instance.repaint();
        }
        else
        {
            canvas.repaint();
        }
    }


    /**
     * Redraws a part of the canvas by requesting that the DisplayUtil is redrawn.
     * @param canvas
     */
    public static void refreshRegion(Canvas canvas, int x, int y, int width, int height) {
        if (canvas == null) {
            return;
        }
        if (! (canvas instanceof Screen )) {
            canvas.repaint(x, y, width, height);
            return;
        }
        if (DisplayUtil.instance != null)
        {
            DisplayUtil.instance.repaint(x, y, width, height);
        }
        else
        {
            canvas.repaint(x, y, width, height);
        }
    }
    
    /**
     * Determines whether the given displayable is currently visible.
     * @param displayable the displayable that should be visible
     * @return true of the given displayable is really visible
     */
    public static boolean isVisible( Displayable displayable ) {
    	// While the shared canvas is shown, only the tracked displayable counts as visible.
    	if (instance != null && instance.isShown() ) {
    	    return (displayable == instance.activeDisplayable );
    	} else {
    	    return displayable.isShown();
    	}
    }

}

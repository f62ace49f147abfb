/*
 * Runs an endless loop that draws frames for the current screen while it has seen input within the
 * last 180000 ms, animates registered components into a shared dirty region, and refreshes only
 * that region. With no current screen, it polls every 300 ms.
 */
import javax.microedition.lcdui.Displayable;

public class UpdateThread extends Thread {

    public static boolean dirty = false;

    private static CommandList listeners;

    public void run() {
	Surface region = new Surface();
	long interval = 100;
	while (true) {
	    try {
		Thread.sleep(interval);
		ScreenCanvas currentCanvas = AppDisplay.currentScreen;
		if (currentCanvas != null) {
		    long time = System.currentTimeMillis();
		    if (time - currentCanvas.lastEventTime < 180000) {
			currentCanvas.drawFrame(time, region);
			if (listeners != null) {
			    Object[] components = listeners.toArray();
			    for (int i = 0; i < components.length; i++) {
				Component component = (Component)components[i];
				// Components are animated only up to the first null entry of the copied array.
				if (component == null) break;
				component.animate(time, region);
			    }
			}
			if (region.isValid()) {
			    if (DisplayUtil.instance != null) {
				DisplayUtil.refreshRegion(
				    DisplayUtil.instance,
				    region.getMinX(),
				    region.getMinY(),
				    region.getWidth(),
				    region.getHeight());
			    }
			    region.reset();
			    // The interval drops back to 100 ms only after a refreshed frame, so after an idle
			    // spell it stays at 300 until something redraws.
			    interval = 100L;
			}
		    }
		    // Drop the current screen once the display
		    // no longer shows it.
		    if (dirty) {
			Displayable screen = DisplayUtil.getCurrent(AppDisplay.display);
			if (screen != currentCanvas) {
			    AppDisplay.currentScreen = null;
			}
		    }
		} else {
		    // Setting dirty first clears a screen the display no longer shows; the next pass then
		    // resets the display state and clears the flag.
		    if (dirty) {
			AppDisplay.reset();
			dirty = false;
		    }
		    interval = 300L;
		}
	    } catch (InterruptedException ex) {
	    } catch (Throwable throwable) {
		// Any other error is printed and the loop goes on, so one failing frame does not end the
		// thread.
		throwable.printStackTrace();
	    }
	}
    }

    public static void register(Component component) {
	if (listeners == null) {
	    listeners = new CommandList();
	}
	if (!listeners.contains(component)) {
	    listeners.add(component);
	}
    }

    public static void unregister(Component component) {
	if (listeners != null) {
	    listeners.remove(component);
	}
    }
}

/*
 * Runs the startup load: it reads the settings into the manager and loads the chosen language
 * bundle, logging a missing one. It then paces progress steps so the load screen lasts about two
 * seconds before the MIDlet's onLoaded.
 */
import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

public final class LoadTask implements Task
{
private final DocumentManager manager;
private boolean done;

LoadTask(DocumentManager manager)
{
    this.manager = manager;
    done = false;
}

public boolean isDone()
{
    return done;
}

public void onError(Exception ex)
{
    DocumentManager.getMidlet(manager).onError(ex);
}

public void run() throws RecordStoreException
{
    long startTime = System.currentTimeMillis();
    int progress = 0;
    DocumentManager.setSettings(manager, DocumentManager.loadSettingsOf(manager));
    // Load selected language pack
    try
    {
	Strings.loadBundle("/" + DocumentManager.getSettingsOf(manager).language + ".loc");
    }
    catch (IOException e)
    {
	Log.error(e);
    }
    DocumentManager.getMidlet(manager).setLoadProgress(progress++ * 10);
    long elapsed = System.currentTimeMillis() - startTime;
    if (elapsed < 2000)
    {
	// Nine steps remain after the first report; for example, 200 ms elapsed gives (2000-200)/9 =
	// 200 ms per step, reporting 10 through 90.
	long delay = (2000 - elapsed) / (10 - progress);
	while (progress < 10)
	{
	    DocumentManager.getMidlet(manager).setLoadProgress(progress++ * 10);
	    try
	    {
		Thread.sleep(delay);
	    }
	    catch (InterruptedException e)
	    {
		// ignore
	    }
	}
    }
    DocumentManager.getMidlet(manager).onLoaded();
}
}

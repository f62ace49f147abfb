/*
 * Shows a single reusable alert form with an icon and a text. showSuccess, showWarning, showInfo
 * and showError go through showAlert, which installs only the OK command, remembers the screen to
 * return to and displays the form; startTimeout then launches a thread that returns to that screen
 * after a delay derived from the text length. showWait and showQuestion install other commands,
 * leave the return screen unchanged and clear timerActive so a pending timer does nothing.
 * Question commands go to the caller's listener. Each new timer replaces the timer field, so only
 * the latest thread may switch screens.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Der AlertScreen wird genutzt um Fehler oder Hinweise anzuzeigen. Er kann durch Klicken auf
 * "OK" verlassen werden. Wird sonst nichts gemacht, wird mittels eines Threads nach einer
 * Wartezeit (mindestens 3 Sekunden) zum vorherigen Screen gewechselt.
 */
public class AlertScreen
	extends FormScreen
	implements CommandListener, Runnable
{
	public static Image successIcon;
	public static Image infoIcon;
	public static Image errorIcon;
	public static Image warningIcon;
	public static Image questionIcon;
	public static Image waitIcon;
	private IconLabel alertItem;
	private Display display;
	private Displayable returnScreen;
	private long timeoutMillis;
	/**
	 * timerActive and timer are volatile because the timer thread reads them after sleeping, while
	 * the UI thread changes them.
	 */
	private volatile boolean timerActive = false;
	private volatile Thread timer;
	public static final Command okCommand;
	public static Command yesCommand;
	public static Command noCommand;
	public static final Command waitCommand;

	static
	{
		// One try covers all six images, so a failure leaves the failing image and every one after
		// it null; the commands are created after the try and exist either way.
		try
		{
			successIcon = Image.createImage("/alertsuccess.png"); //$NON-NLS-1$
			infoIcon = Image.createImage("/alertinfo.png"); //$NON-NLS-1$
			errorIcon = Image.createImage("/alerterr.png"); //$NON-NLS-1$
			warningIcon = Image.createImage("/alertwarning.png"); //$NON-NLS-1$
			questionIcon = Image.createImage("/alertquestion.png"); //$NON-NLS-1$
			waitIcon = Image.createImage("/wait.png"); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			Log.error(e);
		}
		okCommand = new Command(Strings.getString(93), Command.OK, 1);
		yesCommand = new Command(Strings.getString(72), Command.CANCEL, 1);
		noCommand = new Command(Strings.getString(267), Command.OK, 1);
        waitCommand = new Command("", Command.OK, 1); //$NON-NLS-1$
	}

	public AlertScreen(Display display)
	{
		super(null, AppDisplay.alertFormStyle);
		this.display = display;
		alertItem = new IconLabel(null, ""); //$NON-NLS-1$
		addItem(new Spacer(240, 1), AppDisplay.spacerStyle);
		append2(alertItem);
	}

	public void showSuccess(String text, Displayable previous)
	{
		alertItem.setIcon(successIcon);
		showAlert(text, previous);
		startTimeout(text);
	}

	public void showWarning(String text, Displayable previous)
	{
		alertItem.setIcon(warningIcon);
		showAlert(text, previous);
		startTimeout(text);
	}

	public void showInfo(String text, Displayable previous)
	{
		alertItem.setIcon(infoIcon);
		showAlert(text, previous);
		startTimeout(text);
	}

	public void showError(String text, Displayable previous)
	{
		alertItem.setIcon(errorIcon);
		showAlert(text, previous);
		startTimeout(text);
	}

	/**
	 * Es wird kein Timeout zum Weiterspringen gestartet
	 */
	public void showWait(String text)
	{
		alertItem.setIcon(waitIcon);
		timerActive = false;
		removeCommand(yesCommand);
		removeCommand(noCommand);
		removeCommand(okCommand);
		addCommand(waitCommand);
		setCommandListener(this);
		alertItem.setText(text);
		DisplayUtil.show(display, this);
	}

	/**
	 * Es wird kein Timeout zum Weiterspringen gestartet
	 */
	public void showQuestion(String text, CommandListener listener)
	{
		alertItem.setIcon(questionIcon);
		timerActive = false;
		removeCommand(okCommand);
		removeCommand(waitCommand);
		addCommand(yesCommand);
		addCommand(noCommand);
		setCommandListener(listener);
		alertItem.setText(text);
		DisplayUtil.show(display, this);
	}

	private void showAlert(String text, Displayable previous)
	{
		removeCommand(yesCommand);
		removeCommand(noCommand);
		removeCommand(waitCommand);
		addCommand(okCommand);
		setCommandListener(this);
		returnScreen = previous;
		alertItem.setText(text);
		DisplayUtil.show(display, this);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == okCommand)
		{
			// The previous screen is shown before timerActive is cleared; a timer waking in
			// between finds another screen current and does nothing.
			DisplayUtil.show(display,returnScreen);
			timerActive = false;
		}
	}

	public void run()
	{
		try
		{
			Thread.sleep(timeoutMillis);
			// All three checks must hold: the alert was not dismissed or replaced by a wait or
			// question, no newer alert has started its own timer, and this form is still on
			// screen.
			if (timerActive && timer == Thread.currentThread() && DisplayUtil.getCurrent(display) == this)
			{

				DisplayUtil.show(display, returnScreen);
			}
		}
		catch (InterruptedException e)
		{
			// Bleiben wir halt bis sich jemand ändert
		}
	}

	private void startTimeout(String text)
	{
		if (text != null)
		{
			// Integer division gives one second per full ten characters, with a floor of three
			// seconds: 45 characters give 4000 ms, while 25 characters give 2000 ms and are raised
			// to 3000.
			timeoutMillis = text.length() / 10 * 1000;
			if (timeoutMillis < 3000)
				timeoutMillis = 3000;
			Log.log("Timeout: " + timeoutMillis); //$NON-NLS-1$
		}
		else
		{
			timeoutMillis = 3000;
		}
		timerActive = true;
		timer = new Thread(this);
		timer.start();
	}
}

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * An alert that dismisses itself after a timeout and returns to the screen shown before it.
 */
public class TimedAlert extends ScreenCanvas implements CommandListener
{
	/** The default command used to dismiss this alert. */
	public static Command defaultCommand = AppDisplay.defaultAlertCommand;
	
	/** The timeout to use for this alert, as a number of milliseconds; 3 seconds by default. */
	private int timeout = 3000;
	
	/**
	 * The time in milliseconds since 'January 1, 1970, 00:00:00 GMT' at which
	 * this screen was last shown.
	 */
	private long shownAt;
	
	/** An optional item drawn on top of this screen. */
	private BaseItem ticker;
	
	private Component animator;

	/** The initial screen to display when this screen disappears. */
	public Displayable returnScreen;
	
	/** The number of commands registered through addCommand. */
	private int commandCount;

	public TimedAlert(String title, Localizer style)
	{
		super(title, style, true);
	}
	
	/**
	 * Registers the requested command among the commands bound to this screen.
	 * 
	 * @param command
	 *            The command to register.
	 */
	public void addCommand(Command command)
	{
		// Remove the default command and replace it by this command
		super.removeCommand(TimedAlert.defaultCommand);
		super.addCommand(command);
		
		// Disable the timer, as soon as there's more than one command
		this.commandCount++;
		if (this.commandCount > 1)
		{
			// -2 marks the timeout as disabled; drawFrame checks for exactly this value.
			this.timeout = -2;
		}
	}
	
	public void removeCommand(Command command)
	{
		super.removeCommand(command);
		// Assumes the command was registered through addCommand; removing any other command still
		// lowers the count and can put back the default command too early.
		this.commandCount--;
		if (this.commandCount == 0)
		{
			super.addCommand(TimedAlert.defaultCommand);
		}
	}

	/**
	 * If the given listener is null, then an internal listener is used to
	 * dismiss the screen when a 'default' command is received. If this listener
	 * is not null, then commands received by this screen are passed to this
	 * listener.
	 * 
	 * @param listener
	 *            The command listener to register, or <code>null</code> to
	 *            use our own listener to dismiss this screen.
	 */
	public void setCommandListener(CommandListener listener)
	{
		if (listener == null)
		{
			// The user didn't set a command listener,
			// we'll dismiss the screen when user press a key
			super.setCommandListener(this);
		}
		else
		{
			// Otherwise, simply forward the listener,
			// as the user will take care of hiding the screen
			super.setCommandListener(listener);
		}
	}
	
	public String computeTitle()
	{
		return "alert";
	}
	
	public void drawFrame(long timeMillis, Surface g)
	{
		// Draw the main screen
		super.drawFrame(timeMillis, g);
		
		// Draw the ticker on top of the screen
		if (this.ticker != null)
		{
			this.ticker.animate(timeMillis, g);
		}
		if (this.animator != null)
		{
			this.animator.animate(timeMillis, g);
		}
		
		// Now, let's see wether we've got to dismiss this screen or not
		if ((this.timeout != -2) && ((timeMillis - this.shownAt) > this.timeout))
		{
			this.commandAction(TimedAlert.defaultCommand, this);
		}
	}
	
	// Implement <code>CommandListener</code> //

	public void commandAction(Command command, Displayable displayable)
	{
		if (this.returnScreen == null)
		{
			return;
		}
		
		// Dismiss this screen and revert back to the previous one
		Displayable goAway = this.returnScreen;
		// The field is cleared before the screen is switched, so a second command or timeout
		// cannot switch screens again.
		this.returnScreen = null;
		DisplayUtil.show(AppDisplay.display, goAway);
	}
	
	public void showNotify()
	{
		// Resets the timeout each time the alert is shown.
		this.shownAt = System.currentTimeMillis();
		
		// Remember the current screen
		if (this.returnScreen == null)
		{
			Displayable previous = DisplayUtil.getCurrent(AppDisplay.display);
			// The alert itself is never stored as its own return screen.
			if ((previous != this) && (previous != null))
			{
				this.returnScreen = previous;
			}
		}

		super.showNotify();
	}
}

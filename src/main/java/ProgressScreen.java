/*
 * Form showing a loading bar, a percentage line and a part counter for a running job. setImages
 * starts it at 0 %, setProgress moves the bar and text together, and showPartProgress shows the
 * counter only for multi-part jobs. initialize clears everything so the screen can be reused. The
 * cancel command shows a wait message and marks the controller cancelled.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class ProgressScreen extends FormScreen implements CommandListener {
	private PhotoScreenController app;
	private LoadingView progressBar;
	private TextItem statusItem;
	private TextItem detailItem;
	private Command cancelCommand;
	private String partLabel;
	private String percentLabel;

	public ProgressScreen(PhotoScreenController app) {
		super(Strings.getString(4), AppDisplay.progressScreenStyle);
		this.app = app;
		progressBar = new LoadingView();
		partLabel = Strings.getString(43);
		percentLabel = Strings.getString(265); 
		cancelCommand = new Command(Strings.getString(21), Command.CANCEL, 1);
		
		
		
		statusItem = new TextItem(null, Strings.getString(187), AppDisplay.progressTextStyle);
		detailItem = new TextItem(null, "", AppDisplay.progressTextStyle);
		append2(progressBar);
		append2(statusItem);
		append2(detailItem);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public void setImages(Image image, Image icon) {
		progressBar.setContent(image, icon);
		statusItem.setText(percentLabel + " 0 %"); 
	}

	public void showPartProgress(int current, int total) {
		// A single part leaves the line empty rather than showing 1/1.
		if (total > 1)detailItem.setText(partLabel + " " + current + "/" + total);	
		else detailItem.setText("");
	}

	public void setProgress(int percent) {
		progressBar.setProgress(percent);
		statusItem.setText(percentLabel + " " + percent + " " + "%"); 
	}

	public void initialize() {
		statusItem.setText("");
		detailItem.setText("");
		progressBar.setContent(null, null);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == cancelCommand) {
			// The wait message is shown before the controller is marked cancelled.
			app.getAlerts().showWait(Strings.getString(261));
			app.markCancelled();
		}
	}
}
// End of file

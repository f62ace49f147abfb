/*
 * Runs a setup flow in which each command moves to the next step, chosen by the state field
 * whichever command or screen fired it. showSplash (state 0) offers a language choice. Its command
 * stores the language, loads the matching string bundle and wakes the thread waiting on the given
 * lock. From showMainMenu (state 3), commands lead through the account page, the sender page and
 * four info pages (states 4 to 9), then to the midlet's main form. Every page from state 3 on
 * shares one lazily built form that is cleared and refilled, and the fields a page builds are read
 * by the command that leaves it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class ScreenController implements CommandListener {

	private EditableTextField emailField;
	private EditableTextField passwordField;
	private EditableTextField plainTextField;
	private EditableTextField phoneField;

	private ChoiceGroup languageChoice;
	private ComomboMidlet midlet;
	private FormScreen form;
	private Display display;

	private Command nextCommand;
	private Command continueCommand;
	private Object lock;

	/**
	 * Current step: 0 splash, 3 main menu, 4 account, 5 sender, 6 to 9 the info pages.
	 */
	private int state = 0;

	private AppSettings settings;

	public ScreenController(ComomboMidlet midlet) {
		this.midlet = midlet;
		this.settings = midlet.getManager().getSettings();
		this.display = midlet.getDisplay();
	}

	/**
	 * The caller passes the object it waits on. commandAction synchronizes on it and notifies it,
	 * so lock must not be null.
	 */
	public void showSplash(Object lock) {
		this.state = 0;
		this.lock = lock;

		// The splash builds its own form, command and listener rather than using the shared form.
		FormScreen pan = new FormScreen(Strings.getString(240), AppDisplay.screenStyle);

		this.continueCommand = new Command(Strings.getString(102), Command.CANCEL, 1);

		pan.setCommandListener(this);
		pan.addCommand(this.continueCommand);

		try {
			pan.append2(new ImageItem("", Image.createImage("/s4.png"), 0, "", AppDisplay.headerImageStyle));
		} catch (IOException e) {
			Log.error(e);
		}

		this.languageChoice = new ChoiceGroup(Strings.getString(158), Choice.EXCLUSIVE, AppDisplay.choiceGroupStyle);

		languageChoice.append(Strings.getString(242), null, AppDisplay.choiceItemStyle);
		languageChoice.append(Strings.getString(148), null, AppDisplay.choiceItemStyle);

		// Index 0 is preselected, which commandAction maps to English.
		languageChoice.setSelectedIndex(0, true);

		pan.append2(this.languageChoice);

		DisplayUtil.show(this.display, pan);
	}

	public void showMainMenu() {
		this.state = 3;

		FormScreen menu = getForm();
		menu.clear();

		menu.setTitle(Strings.getString(48));

		menu.addText(Strings.getString(217), AppDisplay.textStyle);
		menu.addText(Strings.getString(239), AppDisplay.textStyle);
		menu.addText(Strings.getString(260), AppDisplay.textStyle);
		menu.addText(Strings.getString(114), AppDisplay.textStyle);

		DisplayUtil.show(this.display, menu);
	}

	/**
	 * Creates fresh email and password fields on each visit; the command handled in state 4 reads
	 * them, so this page must be shown first.
	 */
	private void showAccountPage() {
		this.state = 4;

		FormScreen pan = getForm();
		pan.clear();

		pan.setTitle(Strings.getString(57));

		emailField = new EditableTextField(Strings.getString(127), "", 128, TextField.EMAILADDR, AppDisplay.textFieldStyle);
		passwordField = new EditableTextField(Strings.getString(215), "", 128, TextField.PASSWORD, AppDisplay.textFieldStyle);

		ImageItem e = null;
		try {
			e = new ImageItem("", Image.createImage("/s1.png"), 0, "", AppDisplay.headerImageStyle);
		} catch (IOException e1) {
			Log.error(e1);
		}

		if(e != null)
			pan.append2(e);

		pan.addText(Strings.getString(139), AppDisplay.textStyle);
		pan.append2(emailField);
		pan.append2(passwordField);
		pan.addText(Strings.getString(20), AppDisplay.textStyle);

		DisplayUtil.show(this.display, pan);

	}

	/**
	 * The name and phone fields created here are read when state 5 handles the next command.
	 */
	private void showSenderPage() {
		this.state = 5;

		FormScreen pan = getForm();
		pan.clear();
		pan.setTitle(Strings.getString(58));

		ImageItem e = null;

		try {
			e = new ImageItem("", Image.createImage("/s0.png"), 0, "", AppDisplay.headerImageStyle);
		} catch (IOException e1) {
			Log.error(e1);
		}

		plainTextField = new EditableTextField(Strings.getString(151), "", 128, TextField.ANY, AppDisplay.textFieldStyle);
		phoneField = new EditableTextField(Strings.getString(50), "", 128, TextField.PHONENUMBER, AppDisplay.textFieldStyle);

		if(e != null)
			pan.append2(e);

		pan.addText(Strings.getString(233), AppDisplay.bodyTextStyle);


		pan.append2(plainTextField);
		pan.append2(phoneField);

		DisplayUtil.show(this.display, pan);
	}

	private void showInfoPage() {
		this.state = 6;


		FormScreen pan = getForm();
		pan.clear();
		pan.setTitle(Strings.getString(204));


		try {
			pan.append2(new ImageItem("", Image.createImage("/i1.png"), 0, "", AppDisplay.infoImageStyle));
		} catch (IOException e1) {
			// the picture is optional
		}


		pan.addText(Strings.getString(238), AppDisplay.textStyle);
		pan.addText(Strings.getString(224), AppDisplay.textStyle);

		DisplayUtil.show(this.display, pan);
	}

	private void showInfoPageTwo() {
		this.state = 7;


		FormScreen pan = getForm();
		pan.clear();
		pan.setTitle(Strings.getString(204));


		try {
			pan.append2(new ImageItem("", Image.createImage("/i2.png"), 0, "", AppDisplay.infoImageStyle));
		} catch (IOException e1) {
			// the picture is optional
		}


		pan.addText(Strings.getString(268), AppDisplay.textStyle);

		DisplayUtil.show(this.display, pan);
	}

	private void showInfoPageThree() {
		this.state = 8;


		FormScreen pan = getForm();
		pan.clear();
		pan.setTitle(Strings.getString(204));


		try {
			pan.append2(new ImageItem("", Image.createImage("/i3.png"), 0, "", AppDisplay.infoImageStyle));
		} catch (IOException e1) {
			// the picture is optional
		}


		pan.addText(Strings.getString(75), AppDisplay.textStyle);

		DisplayUtil.show(this.display, pan);
	}

	private void showInfoPageFour() {
		this.state = 9;


		FormScreen pan = getForm();
		pan.clear();
		pan.setTitle(Strings.getString(204));


		try {
			pan.append2(new ImageItem("", Image.createImage("/i4.png"), 0, "", AppDisplay.infoImageStyle));
		} catch (IOException e1) {
			// the picture is optional
		}


		pan.addText(Strings.getString(71), AppDisplay.textStyle);
		pan.addText(Strings.getString(82), AppDisplay.textStyle);

		DisplayUtil.show(this.display, pan);
	}


	/**
	 * Builds the shared form once, with its single command and this listener; later pages reuse it
	 * after clear().
	 */
	private FormScreen getForm() {
		if(form == null) {
			this.form = new FormScreen("", AppDisplay.screenStyle);

			this.nextCommand = new Command(Strings.getString(102), Command.CANCEL, 1);

			this.form.addCommand(this.nextCommand);
			this.form.setCommandListener(this);
		}

		return this.form;
	}

	/**
	 * The command and displayable passed in are not consulted; the current state alone decides
	 * what happens, usually showing the next page, which sets the next state. Any other state
	 * value changes nothing.
	 */
	public void commandAction(Command c, Displayable d) {

		switch(state) {
			case 0: {
				// language chosen on the splash screen

				switch(languageChoice.getSelectedIndex()) {
					case 1: {
						// German
						this.settings.language = "de";

						break;
					}

					default: {
						// English
						this.settings.language = "en";
						break;
					}
				}

				// Loads a bundle such as /de.loc. A failed load is only logged, and the lock is
				// still notified.
				try {
					Strings.loadBundle("/" + this.settings.language + ".loc");
				} catch (IOException e) {
					Log.error(e);
				}

				// notify needs the lock's monitor or Java throws IllegalMonitorStateException; it
				// wakes one waiting thread.
				synchronized (lock) {
					lock.notify();
				}
				break;
			}

			case 3: {
				showAccountPage();
				break;
			}

			// Copies the account entries into the settings before building the sender page.
			case 4: {
				settings.setLabel(this.emailField.getText2());
				settings.password = this.passwordField.getText2();

				showSenderPage();
				break;
			}

			case 5: {
				this.settings.senderName = plainTextField.getText2();
				this.settings.setSummary(phoneField.getText2());

				showInfoPage();
				break;
			}

			case 6: {
				showInfoPageTwo();
				break;
			}

			case 7: {
				showInfoPageThree();
				break;
			}
			case 8: {
				showInfoPageFour();
				break;
			}

			// The last info page leads to the midlet's main form; state stays 9.
			case 9: {
				DisplayUtil.show(this.display, this.midlet.getMainForm());
				break;
			}

		}
	}
}

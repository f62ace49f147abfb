/*
 * Edit form for a FaxJob. The constructor builds a phone field that autocompletes from the
 * settings' shortcut list, a name field and a two-entry option group, and routes the back and save
 * commands to commandAction. setAccount loads a job into the fields, so it must run before either
 * command is used, because commandAction reads and writes that job. On save the number is checked
 * for length and prefix, added to the shortcut list and written back into the job together with
 * the name and the first option. The job then goes to the controller, with the second option as a
 * flag. A failed check shows an info alert that returns to this form.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Bearbeiten eines Accounts
 */
public class AccountEditForm
	extends FormScreen
	implements CommandListener
{

	private PhotoScreenController controller;
	private Command backCommand;
	private Command saveCommand;
	private ImageItem iconField;
	private AutoCompleteField phoneField;
	private RecentList accountStore;
	private EditableTextField nameField;
	private ChoiceGroup optionsGroup;
	private FaxJob account;

	public AccountEditForm(PhotoScreenController controller, AppSettings settings)
	{
		super(Strings.getString(0), AppDisplay.accountFormStyle);
		this.controller = controller;
		this.accountStore = settings.shortcutList;
		createComponents();
		
		// The icon is null when createComponents could not load the image resource, and the form
		// is then built without it.
		if (iconField != null)
			append2(iconField);
		addText(Strings.getString(159), AppDisplay.introTextStyle);
		append2(phoneField);
		append2(nameField);
		append2(new Spacer(200, 8));
		append2(optionsGroup);
		append2(new Spacer(200, 0));
		
		addCommand(backCommand);
		addCommand(saveCommand);
		setCommandListener(this);
	}

	private void createComponents()
	{
		backCommand = new Command(Strings.getString(176), Command.SCREEN, 1);
		saveCommand = new Command(Strings.getString(172), Command.CANCEL, 1);
		try
		{
			iconField = new ImageItem("", Image.createImage("/hs2.png"), 0, "",
				AppDisplay.iconStyle); //$NON-NLS-2$
		}
		catch (IOException e1)
		{
			// ohne Icon weiter
		}
		// The suggestions are taken from the shortcut list at construction time; setAccount
		// refreshes them, since saves may have added numbers in between.
		phoneField = new AutoCompleteField(null, "", 128, //
			3, accountStore.getElements(), true, AppDisplay.textFieldStyle);
		nameField = new EditableTextField(Strings.getString(19), "", 128, //
			0, AppDisplay.textFieldStyle);
		optionsGroup = new ChoiceGroup("Optionen:", 2, AppDisplay.choiceGroupStyle);
		optionsGroup.append(Strings.getString(135), null, AppDisplay.choiceItemStyle);
		optionsGroup.append(Strings.getString(221), null, AppDisplay.choiceItemStyle);
		// reset has to run last, because it needs nameField, phoneField and optionsGroup to exist
		// already.
		reset();
	}

	/**
	 * Zurücksetzen aller Felder
	 */
	public void reset()
	{
		clearFields();
		optionsGroup.setSelectedIndex(0, true);
		optionsGroup.setSelectedIndex(1, true);
	}

	public void clearFields()
	{
		nameField.setText2(""); //$NON-NLS-1$
		phoneField.setText2(""); //$NON-NLS-1$
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == saveCommand)
		{
			String number = phoneField.getText2();
			if (number != null && number.trim().length() >= 5)
			{
				if (isValidNumber(number))
				{
					// The phone field's text is stored as the job's username and the name field's
					// text as its phone, the same pairing setAccount uses when reading them back;
					// option 0 becomes the enabled flag, while option 1 is only passed on to
					// startConversion.
					accountStore.add(number);
					account.setUsername(number);
					account.setPhone(nameField.getText2());
					account.setEnabled(optionsGroup.isSelected(0));
					controller.startConversion(account, optionsGroup.isSelected(1));
				}
				else
				{
					// Fehler: Keine gültige Nummer
					controller.getAlerts().showInfo(Strings.getString(105), this);
				}
			}
			else
			{
				// Fehler: zu kurze Nummer
				controller.getAlerts().showInfo(Strings.getString(236),this);
			}
		}
		else if (c == backCommand)
		{
			phoneField.createTextBox();
			controller.stepBack(this, account);
		}
	}

	/**
	 * Lädt Daten in das Formular
	 */
	public void setAccount(FaxJob account)
	{
		this.account = account;
		String[] numbers = accountStore.getElements();
		phoneField.setChoices(numbers);
		phoneField.setText2(account.username); // Erstmal Nummer
		nameField.setText2(account.phone);
		// Option 0 shows the job's enabled flag and option 1 its visible flag, the same order
		// commandAction reads them in.
		optionsGroup.setSelectedIndex(0, account.enabled);
		optionsGroup.setSelectedIndex(1, account.visible);
		selectMenuIndex(2);// Empfänger direkt auswählen
	}

	/**
	 * Prüft ob es sich wahrscheinlich um eine reale Nummer handelt: sie muss mit +, 00 oder 011 beginnen.
	 *
	 * @param number
	 * @return
	 */
	private boolean isValidNumber(String number)
	{
		// Requiring more than two characters keeps charAt(2) in range: "+4930..." passes on its
		// first character, "0049..." and "011..." pass the second check, and "0171..." fails
		// because its third character is 7.
		if (number != null && number.length() > 2)
		{
			if (number.charAt(0) == '+')
				return true;
			if (number.charAt(0) == '0'
				&& (number.charAt(1) == '0' || (number.charAt(1) == '1' && number.charAt(2) == '1')))
				return true;
		}
		return false;
	}
}

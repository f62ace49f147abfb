/*
 * Builds a form for sending a FaxJob to an e-mail address. It has an auto-completing address field
 * filled from a recent-recipients list, a text field whose content is stored as the job's phone
 * value, and one checkbox option. loadMessage has to run before send, because it sets the job that
 * commandAction fills in. It also refreshes the address choices and copies the job's values into
 * the fields. On send, a valid address is added to the recent list and the job is passed to the
 * controller for conversion. Back closes the choice list and steps back with the job.
 */
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class ComposeScreen extends FormScreen implements CommandListener {
    private PhotoScreenController host;

    private ImageItem header;
    private RecentList recipients;

    // Form Items
    private AutoCompleteField toField;
    private EditableTextField bodyField;

    // Menu
    private Command backCommand;
    private Command sendCommand;

    // Options
    private ChoiceGroup optionsGroup;

    private FaxJob message;

    public ComposeScreen(PhotoScreenController host, AppSettings settings) {
        super(Strings.getString(211), AppDisplay.genericScreen);
        this.host = host;

        recipients = settings.keywordList;

        initComponents();

        // The header is appended only if its image loaded; otherwise header stays null.
        if (header != null)
            append(header);
        append(toField);
        append(bodyField);
        append(new Spacer(200, 8));
        append(optionsGroup);

        addCommand(backCommand);
        addCommand(sendCommand);
        setCommandListener(this);
    }

    private void initComponents() {
        Log.log("init!!!");
        // Menu
        backCommand = new Command(Strings.getString(176), Command.SCREEN, 1);
        sendCommand = new Command(Strings.getString(172), Command.CANCEL, 1);

        // Form
        try {
            header = new ImageItem("", Image.createImage("/email.png"), 0, "", AppDisplay.pictoItem);
        } catch (IOException e) {
        }

        // constraints 1: e-mail address
        toField = new AutoCompleteField(Strings.getString(159), "", 128, 1, null, true,
                AppDisplay.inputField);

        // constraints 0: any text
        bodyField = new EditableTextField(Strings.getString(19), "", 128, 0,
                AppDisplay.inputField);

        // Options
        optionsGroup = new ChoiceGroup("Optionen:", Choice.MULTIPLE, AppDisplay.checkBox);
        optionsGroup.append(Strings.getString(221), null, AppDisplay.checkBoxItem);
    }

    public void commandAction(Command command, Displayable displayable) {
        Log.log("commandAction");
        if (command == sendCommand) {
            String email = toField.getText();
            // An invalid address only brings up a warning; nothing is added to the list or
            // converted.
            if (isValidEmail(email)) {
                recipients.add(email);
                message.setRealName(email);
                message.setPhone(bodyField.getText());
                host.startConversion(message, optionsGroup.isSelected(0));
            } else {
                host.getAlerts().showWarning(Strings.getString(73), this);
            }
        } else if (command == backCommand) {
            // createTextBox clears the address choice list and scrolls the form back before the
            // screen is left.
            toField.createTextBox();
            host.stepBack(this, message);
        }
    }

    public void loadMessage(FaxJob message) {
        this.message = message;

        String[] keywords = recipients.getElements();
        // The choices are read from the recent list each time a job is loaded, so addresses added
        // by earlier sends appear.
        toField.setChoices(keywords);

        toField.setText2(message.realName);
        bodyField.setText2(message.phone);

        // Checkbox 0 mirrors message.visible, and its state is passed to startConversion on send.
        optionsGroup.setSelectedIndex(0, message.visible);

        selectMenuIndex(1);
    }

    /**
     * The fixed string from entry 154 is accepted as it is. Any other address needs exactly one
     * '@', followed later by a last dot.
     */
    private boolean isValidEmail(String email) {
        if (email != null && email.equals(Strings.getString(154)))
            return true;
        if (email == null || email.length() == 0)
            return false;
        int i = email.indexOf('@');
        int j = email.lastIndexOf('@');
        if (i == -1 || i != j)
            return false;
        j = email.lastIndexOf('.');
        // the last dot must follow the '@' and leave at least two characters
        return j > i && j < email.length() - 2;
    }
}

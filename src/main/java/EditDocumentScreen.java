/*
 * Form that edits the login name and password kept in the shared application settings, then sends
 * one document. The constructor fills both fields from the settings object that the owner's
 * document manager holds. On save, commandAction checks the name, writes both values back, calls
 * saveSettings on that same manager and hands the document to the owner's send. On cancel, the
 * document gets state -1 and the owner's login is cancelled. The form's item order is icon (if it
 * loaded), name, a 5-pixel spacer, then password.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class EditDocumentScreen extends FormScreen implements CommandListener {
    private PhotoScreenController owner;
    private FaxJob document;
    private AppSettings settings;
    private EditableTextField nameField;
    private EditableTextField passwordField;
    private Command saveCommand;
    private Command cancelCommand;
    private ImageItem iconItem;

    public EditDocumentScreen(PhotoScreenController owner, FaxJob document) {
        super(Strings.getString(30), AppDisplay.genericScreen);
        this.owner = owner;
        this.document = document;
        // commandAction writes the edited values into this object before calling saveSettings on
        // the same manager.
        settings = owner.getDocumentManager().getSettings();
        saveCommand = new Command(Strings.getString(93), Command.CANCEL, 1);
        cancelCommand = new Command(Strings.getString(21), Command.SCREEN, 1);

        // A failed icon load is only logged; iconItem then stays null and the check below leaves
        // it out of the form.
        try {
            iconItem = new ImageItem("", Image.createImage("/s1.png"), 0, "", AppDisplay.pictoItem);
        } catch (IOException e) {
            Log.error(e);
        }
        // Both fields take up to 128 characters; the name field uses the e-mail address constraint
        // and the password field masks its input.
        nameField = new EditableTextField(Strings.getString(29), "", 128, TextField.EMAILADDR, AppDisplay.inputField);
        passwordField = new EditableTextField(Strings.getString(178), "", 128, TextField.PASSWORD, AppDisplay.inputField);
        nameField.setText2(settings.getLabel());
        passwordField.setText2(settings.password);

        if (iconItem != null) {
            append2(iconItem);
        }
        append2(nameField);
        append2(new Spacer(200, 5));
        append2(passwordField);
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            String name = nameField.getText2();
            String password = passwordField.getText2();
            // A null name, or one of three or fewer characters after trimming, shows a warning and
            // keeps the form open. For example, "  abc " trims to 3 characters and is rejected.
            // The stored name keeps its surrounding spaces.
            if (name != null ? name.trim().length() > 3 : false) {
                settings.setLabel(name);
                settings.password = password;
                owner.getDocumentManager().saveSettings();
                // For kind 4 with flagA (use the login as name) set, the entered name also becomes the document's
                // realName.
                if (document.kind == 4 && settings.flagA) {
                    document.realName = name;
                }
                owner.send(document);
            } else {
                owner.getAlerts().showWarning(Strings.getString(231), this);
            }
        } else if (command == cancelCommand) {
            // State -1 is set before the owner is told, so the document already carries it when
            // the login is cancelled.
            document.setState(-1);
            owner.cancelLogin();
        }
    }
}

/*
 * Settings list screen with five entries, each opening one shared sub-form that edits part of the
 * AppSettings record held by the midlet's manager. commandAction handles three sources: the list
 * itself, the sub-form, and any other displayable, whose yes or no reply concerns the language
 * change. Selecting an entry stores its index in selectedIndex, which later decides both which
 * sub-form is showing and which fields saveSettings copies back. The language entry skips
 * saveSettings: on save it compares the choice with the current language and, after a yes answer,
 * sets it and restarts the midlet.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public class SettingsMenu extends ListScreen implements CommandListener {
    private Displayable returnScreen;
    private ComomboMidlet midlet;
    /**
     * Shared with the manager; saveSettings writes into it and then asks the manager to persist
     * it.
     */
    private AppSettings settings;
    private Display display;
    private Command backCommand;
    private Command selectCommand;
    private Command saveCommand;

    /**
     * user info form
     */
    private EditableTextField nameField;
    private EditableTextField passwordField;

    /**
     *  details form
     */
    private EditableTextField firstDetailField;
    private EditableTextField secondDetailField;

    /**
     *  options form
     */
    private ChoiceGroup optionsGroup;

    /**
     *  flags form
     */
    private ChoiceGroup flagGroup;

    /**
     *  language form
     */
    private ChoiceGroup languageGroup;

    /**
     * used as user form separator
     */
    private Spacer spacer;

	/**
     * Sub screen for edting settings.
     */
    private FormScreen subScreen;

    /**
     * Image header of settings sub screen.
     */
    private ImageItem headerItem;

    /**
     * Index of the list entry whose form is showing. saveSettings reads that entry's form fields,
     * which exist only after that form has been built.
     */
    private int selectedIndex;
    /**
     * Pending language choice, copied into settings only after a yes answer to the restart
     * question.
     */
    private String selectedLanguage = "en";

    public SettingsMenu(ComomboMidlet midlet) {
        super(Strings.getString( 205 ), Choice.IMPLICIT, AppDisplay.settingsListStyle);
        this.midlet = midlet;
        this.settings = midlet.getManager().getSettings();
        this.display = this.midlet.getDisplay();

        // init commands
        this.backCommand = new Command(Strings.getString( 176 ), Command.SCREEN, 1);
        this.saveCommand = new Command(Strings.getString( 128 ), Command.CANCEL, 1);
        this.selectCommand = new Command(Strings.getString( 17 ), Command.CANCEL, 1);

        // Header for all settings items
        this.headerItem = new ImageItem("", null, 0, "",
                AppDisplay.headerImageStyle);

        // FormScreen spacer
        this.spacer = new Spacer(200, 5);

        // main menu
        this.append( Strings.getString( 121 ), null, AppDisplay.listItemStyle);
        this.append( Strings.getString( 85 ), null, AppDisplay.listItemStyle);
        this.append( Strings.getString( 35 ), null, AppDisplay.listItemStyle);
        this.append( Strings.getString( 257 ), null, AppDisplay.listItemStyle);
        this.append( Strings.getString( 208 ), null, AppDisplay.listItemStyle);

        this.addCommand(backCommand);
        this.addCommand(selectCommand);
        this.setCommandListener(this);
    }

    public void setReturnScreen(Displayable s) {
        this.returnScreen = s;
        DisplayUtil.show(this.display, this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (displayable == this) {
            if (command == ListScreen.okCommand2) {
                // size() is the selected entry's index.
                this.selectedIndex = this.getSelectedIndex();
                // The header shows the selected entry's image and is the same item appended to
                // every sub-form.
                this.headerItem.setImage( this.imageAt(this.selectedIndex) );

                // Indices 0 to 4 follow the append order in the constructor, with index 0 opening
                // the details form and 1 the name form; any other index does nothing.
                switch (this.selectedIndex) {
                    case 0: showDetailsForm(); break;
                    case 1: showNameForm(); break;
                    case 2: showOptionsForm(); break;
                    case 3: showFlagForm(); break;
                    case 4: showLanguageForm(); break;
                }
            } else if (command == this.backCommand) {
                DisplayUtil.show(this.display, this.returnScreen);
            } else if (command == this.selectCommand) {
                // The select command re-enters this method as okCommand2, so both commands take
                // the same path.
                this.commandAction(ListScreen.okCommand2, displayable);
            }
        } else if (displayable == this.subScreen) {
            // The same backCommand is on both the list and the sub-form; the displayable tells
            // which back was pressed.
            if (command == this.backCommand) {
                DisplayUtil.show(this.display, this);
            } else if (command == this.saveCommand) {
                // change language without saving settings
                if (this.selectedIndex == 4) {
                    switch (this.languageGroup.getSelectedIndex()) {
                        case 0: this.selectedLanguage = "en"; break;
                        case 1: this.selectedLanguage = "de"; break;
                        default:
                            this.selectedLanguage = "en";
                    }

                    // ask for update when changed
                    if (!this.settings.language.equals(this.selectedLanguage)) {
                        midlet.getAlerts().showQuestion(Strings.getString( 191 ),
                                            this);
                    }
                } else {
                    saveSettings();
                    midlet.getAlerts().showSuccess(Strings.getString( 107 ), this);
                }
            }
        } else {
            // Commands from any displayable other than the list and the sub-form arrive here,
            // where only yesCommand and noCommand are acted on.
            if (command == AlertScreen.yesCommand) {
                // restart midlet component
                this.settings.language = this.selectedLanguage;
                midlet.restart();
            } else if (command == AlertScreen.noCommand) {
                DisplayUtil.show(this.display, this);
            }
        }
    }

    /**
     * Show form for editing user name
     */
    private void showNameForm() {
        // The fields are created anew each time the form opens, so unsaved edits from an earlier
        // visit are discarded.
        FormScreen form = this.getSubScreen();
        form.clear();
        form.setTitle(Strings.getString( 30 ));

        // header image
        form.append2(this.headerItem);

        this.nameField = new EditableTextField( Strings.getString( 29 ),
                "", 128, TextField.EMAILADDR, AppDisplay.textFieldStyle );
        this.passwordField = new EditableTextField( Strings.getString( 178 ) ,
                "", 128, TextField.PASSWORD, AppDisplay.textFieldStyle );

        this.nameField.setText2(this.settings.getLabel());
        this.passwordField.setText2(this.settings.password);

        form.append2(this.spacer);
        form.addText( Strings.getString( 210 ), AppDisplay.labelStyle );
        form.append2(this.nameField);

        form.append2(this.spacer);
        form.append2(this.passwordField);

        DisplayUtil.show(this.display, form);
        form.selectMenuIndex(0);
    }

    /**
     * Show form for editing details
     */
    private void showDetailsForm() {
        FormScreen form = this.getSubScreen();
        form.clear();
        form.setTitle( Strings.getString( 58 ));

        // header image
        form.append2(this.headerItem);

        this.firstDetailField = new EditableTextField(
                Strings.getString( 151 ), "", 128, TextField.ANY, AppDisplay.textFieldStyle );
        this.secondDetailField = new EditableTextField(
                Strings.getString( 50 ), "", 128, TextField.PHONENUMBER, AppDisplay.textFieldStyle );

        this.firstDetailField.setText2(this.settings.senderName);
        // The second field is bound to the summary; saving it goes through setSummary, which also
        // adds it to the settings' shortcut list.
        this.secondDetailField.setText2(this.settings.getSummary());

        form.append2(this.spacer);
        form.addText( Strings.getString( 233 ), AppDisplay.labelStyle);
        form.append2(this.firstDetailField);

        form.append2(this.spacer);
        form.append2(this.secondDetailField);

        DisplayUtil.show(this.display, form);
        form.selectMenuIndex(0);
    }

    /**
     * Show form for editing options
     */
    private void showOptionsForm() {
        FormScreen form = this.getSubScreen();
        form.clear();
        form.setTitle( Strings.getString( 184 ));

        // header image
        form.append2(this.headerItem);

        this.optionsGroup = new ChoiceGroup(
                Strings.getString( 80 ),
                Choice.EXCLUSIVE, AppDisplay.choiceGroupStyle);

        this.optionsGroup.append(
                Strings.getString( 251 ),
                null, AppDisplay.choiceItemStyle);

        this.optionsGroup.append(
                Strings.getString( 247 ),
                null, AppDisplay.choiceItemStyle);

        // select flag
        int selIndex = this.settings.withCover ? 0 : 1;

        this.optionsGroup.setSelectedIndex(selIndex, true);
        form.append2(this.optionsGroup);
        DisplayUtil.show(this.display, form);
    }

    private void showFlagForm() {
        FormScreen form = this.getSubScreen();
        form.clear();
        form.setTitle( Strings.getString( 179 ));

        // header image
        form.append2(this.headerItem);

        this.flagGroup = new ChoiceGroup(
                Strings.getString( 16 ),
                Choice.EXCLUSIVE, AppDisplay.choiceGroupStyle);

        this.flagGroup.append(
                Strings.getString( 251 ),
                null, AppDisplay.choiceItemStyle);

        this.flagGroup.append(
                Strings.getString( 247 ),
                null, AppDisplay.choiceItemStyle);

        // Same mapping for showPreview: the first choice selected means true.
        int selIndex = this.settings.showPreview ? 0 : 1;

        this.flagGroup.setSelectedIndex(selIndex, true);
        form.append2(this.flagGroup);
        DisplayUtil.show(this.display, form);
    }

    /**
     * Show form for editing language
     */
    private void showLanguageForm() {
        FormScreen form = this.getSubScreen();
        form.clear();
        form.setTitle( Strings.getString( 240 ));

        // header image
        form.append2(this.headerItem);

        this.languageGroup = new ChoiceGroup(
                Strings.getString( 158 ),
                Choice.EXCLUSIVE, AppDisplay.choiceGroupStyle);

        this.languageGroup.append(
                Strings.getString( 242 ) ,
                null, AppDisplay.choiceItemStyle);

        this.languageGroup.append(
                Strings.getString( 148 ),
                null, AppDisplay.choiceItemStyle);

        // Any stored language other than "de" preselects the first choice.
        int selIndex = 0;
        if ( this.settings.language.equals("de")) {
            selIndex = 1;
        }

        this.languageGroup.setSelectedIndex(selIndex, true);
        form.append2(this.languageGroup);
        DisplayUtil.show(this.display, form);
    }

    /**
     * Created once and reused by every form. Each show method clears it before refilling it, and
     * the commands and listener are attached only at creation.
     */
    private FormScreen getSubScreen() {
        if (this.subScreen == null) {
            this.subScreen = new FormScreen(Strings.getString( 205 ),
                    AppDisplay.formStyle);
            this.subScreen.addCommand(this.backCommand);
            this.subScreen.addCommand(this.saveCommand);
            this.subScreen.setCommandListener(this);
        }
        return this.subScreen;
    }

    private void saveSettings() {
        // Index 4 has no case because the language is applied through the restart question; any
        // index without a case still reaches the persist call below.
        switch (this.selectedIndex) {
            case 0:
                this.settings.senderName = this.firstDetailField.getText2();
                this.settings.setSummary(this.secondDetailField.getText2());
                break;

            case 1:
                // setLabel also sets the title, so this adds the name to keywordList as well.
                this.settings.setLabel(this.nameField.getText2());
                this.settings.password =  this.passwordField.getText2();
                break;

            case 2:
                this.settings.withCover = this.optionsGroup.getSelectedIndex() == 0;
                break;

            case 3:
                this.settings.showPreview = this.flagGroup.getSelectedIndex() == 0;
                break;
        }

		// Persists the whole record, not just the fields changed above.
		midlet.getManager().saveSettings();
	}
}

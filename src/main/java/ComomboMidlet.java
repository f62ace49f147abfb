/*
 * Runs the application's lifecycle and its main menu. The first startApp shows the about screen
 * with load progress and starts the DocumentManager's load; onLoaded then drops that screen and,
 * on a background thread, shows the language splash once, then either the welcome pages once or
 * the main list, or the info screen when FileUtils reports no file access. Screens are built
 * lazily by their getters and cached in fields, so restart can null them to rebuild everything in
 * a newly loaded language. commandAction handles the main list and the info screen, sending each
 * list entry to the photo controller, list menu, settings or navigator.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ComomboMidlet extends MIDlet implements CommandListener {

    private DocumentManager manager;
    private AboutScreen aboutScreen = new AboutScreen();
    private ListScreen mainForm;
    private ItemListScreen listMenu;
    private Displayable infoScreen;
    private Display display;
    private Command exitCommand;
    private Command okCommand;
    private Command outboxCommand;
    private PhotoScreenController rootScreen;
    private SettingsMenu settingsMenu;
    private MainMenu navigator;
    private AlertScreen loadingScreen;

    public void startApp() {
        // The AppDisplay statics are set on every startApp, including a resume after pauseApp.
        AppDisplay.display = Display.getDisplay(this);
        AppDisplay.midlet = this;
        // A null display marks the first start, so the about screen, manager and load are set up
        // only once even if startApp runs again.
        if (display == null) {
            display = Display.getDisplay(this);
            // The about screen stays up during loading; setLoadProgress moves its progress until
            // onLoaded drops it.
            DisplayUtil.show(display, aboutScreen);
            manager = new DocumentManager(this);
            manager.loadAsync();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Only mainForm and infoScreen are handled; commands from any other displayable are ignored
     * here.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == mainForm) {
            if (command == ListScreen.okCommand2) {
                // The index follows the append order in getMainForm. For example, the fourth entry
                // (index 3, string 122) opens the list menu, the same as outboxCommand, whose
                // label is also string 122.
                switch (mainForm.getSelectedIndex()) {
                    case 0:
                        getPhotoController().setMode(1);
                        break;
                    case 1:
                        getPhotoController().setMode(5);
                        break;
                    case 2:
                        getPhotoController().setMode(3);
                        break;
                    case 3:
                        getListMenu().showStartScreen();
                        break;
                    case 4:
                        getSettingsMenu().setReturnScreen(mainForm);
                        break;
                    case 5:
                        getNavigator().showOverlay(mainForm);
                        break;
                }
            } else if (command == exitCommand) {
                exit();
            } else if (command == okCommand) {
                // okCommand is replayed as okCommand2 so the same switch on the selected index
                // runs.
                commandAction(ListScreen.okCommand2, displayable);
            } else if (command == outboxCommand) {
                getListMenu().showStartScreen();
            }
        } else if (displayable == infoScreen) {
            // Any command on the info screen exits; exitCommand is the only one added to it.
            exit();
        }
    }

    public void exit() {
        // manager is still null if exit runs before the first startApp has finished its setup.
        if (manager != null) {
            manager.saveSettings();
        }
        // destroyApp does nothing, so the saved settings above are the only cleanup before
        // notifyDestroyed.
        destroyApp(true);
        DisplayUtil.show(getDisplay(), null);
        notifyDestroyed();
    }

    public void goBack() {
        // Uses the field rather than getMainForm, so the main list must already have been built.
        DisplayUtil.show(display, mainForm);
    }

    /**
     * Switches to the language in the settings: they are saved, the bundle is loaded and the
     * screens are built again in the new language, starting with the main list.
     */
    public void restart() {
        manager.saveSettings();
        try {
            // The bundle name comes from the saved language, e.g. language "de" gives "/de.loc"; a
            // failed load is only logged and the rebuild goes on.
            Strings.loadBundle("/" + manager.getSettings().language + ".loc");
        } catch (java.io.IOException e) {
            Log.error(e);
        }
        // Commands are rebuilt before the screens are cleared, so getMainForm adds the new
        // okCommand and exitCommand that commandAction compares against.
        createCommands();
        // The commands the alerts and text fields share take the new language too.
        AlertScreen.yesCommand = new Command(Strings.getString(72), Command.CANCEL, 1);
        AlertScreen.noCommand = new Command(Strings.getString(267), Command.OK, 1);
        AppDisplay.cancelCommand = new Command(Strings.getString(110), Command.CANCEL, 1);
        EditableTextField.deleteCommand = new Command(Strings.getString(161), Command.CANCEL, 1);
        // Each cleared field is rebuilt by its getter on next use with the new strings;
        // aboutScreen is not among them.
        mainForm = null;
        listMenu = null;
        infoScreen = null;
        rootScreen = null;
        settingsMenu = null;
        navigator = null;
        loadingScreen = null;
        DisplayUtil.show(display, getMainForm());
    }

    public void setLoadProgress(int percent) {
        aboutScreen.setProgress(percent);
    }

    public void onLoaded() {
        // Commands must exist before the thread below builds the main list or info screen, which
        // add them.
        createCommands();
        aboutScreen.setProgress(100);
        // aboutScreen is dropped after its final step, so setLoadProgress called afterwards throws
        // NullPointerException.
        aboutScreen = null;
        // The work runs on its own thread because it may block in monitor.wait until the language
        // is chosen.
        new Thread() {
            public void run() {
                AppSettings settings = getManagerFrom(ComomboMidlet.this).getSettings();
                ScreenController controller = null;
                if (settings.chooseLanguage) {
                    controller = new ScreenController(ComomboMidlet.this);
                    Object monitor = new Object();
                    // block until the monitor is notified; it is held from before the splash shows,
                    // so the splash's notify cannot come before the wait
                    synchronized (monitor) {
                        controller.showSplash(monitor);
                        // Clearing chooseLanguage shows the splash only once.
                        settings.chooseLanguage = false;
                        try {
                            // An interrupt is ignored and start up goes on as if a language had
                            // been chosen.
                            monitor.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    // The commands take the labels of the language just chosen.
                    createCommands();
                }
                // Without file access neither the welcome pages nor the main list is shown, only
                // the info screen, whose one command exits.
                if (FileUtils.isAvailable()) {
                    if (settings.showWelcome) {
                        // Reuses the controller made for the splash when both first-run steps
                        // happen in one start.
                        if (controller == null) {
                            controller = new ScreenController(ComomboMidlet.this);
                        }
                        controller.showMainMenu();
                        // Clearing showWelcome shows the welcome pages only once; later starts
                        // go straight to the main form.
                        settings.showWelcome = false;
                    } else {
                        DisplayUtil.show(getDisplayFrom(ComomboMidlet.this),
                            getMainForm());
                    }
                } else {
                    DisplayUtil.show(getDisplayFrom(ComomboMidlet.this),
                        getInfoScreen());
                }
            }
        }.start();
    }

    /**
     * Only rebuilds the commands; no screen is shown here, so the about screen stays up.
     */
    public void onError(Exception ex) {
        createCommands();
    }

    public Display getDisplay() {
        return display;
    }

    /**
     * Built once, with six entries in the exact order the switch in commandAction expects;
     * createCommands must have run so okCommand and exitCommand are not null.
     */
    public Displayable getMainForm() {
        if (mainForm == null) {
            mainForm = new ListScreen(Strings.getString(90),
                    Choice.IMPLICIT, AppDisplay.mainScreen);
            mainForm.append(Strings.getString(6), null,
                    AppDisplay.mainCommand);
            mainForm.append(Strings.getString(180), null,
                    AppDisplay.mainCommand);
            mainForm.append(Strings.getString(49), null,
                    AppDisplay.mainCommand);
            mainForm.append(Strings.getString(122), null,
                    AppDisplay.mainCommand);
            mainForm.append(Strings.getString(22), null,
                    AppDisplay.mainCommand);
            mainForm.append(Strings.getString(26), null,
                    AppDisplay.mainCommand);
            mainForm.setCommandListener(this);
            mainForm.addCommand(okCommand);
            mainForm.addCommand(exitCommand);
        }
        return mainForm;
    }

    public ItemListScreen getListMenu() {
        if (listMenu == null) {
            listMenu = new ItemListScreen(this);
        }
        return listMenu;
    }

    public DocumentManager getManager() {
        return manager;
    }

    public MainMenu getNavigator() {
        if (navigator == null) {
            navigator = new MainMenu(this);
        }
        return navigator;
    }

    private SettingsMenu getSettingsMenu() {
        if (settingsMenu == null) {
            settingsMenu = new SettingsMenu(this);
        }
        return settingsMenu;
    }

    public AlertScreen getAlerts() {
        if (loadingScreen == null) {
            // Created once with the display held at the time of the first call.
            loadingScreen = new AlertScreen(display);
        }
        return loadingScreen;
    }

    public PhotoScreenController getPhotoController() {
        if (rootScreen == null) {
            rootScreen = new PhotoScreenController(this);
        }
        return rootScreen;
    }

    public void discardJob(FaxJob entry) {
        // Passes the listMenu field as is, which stays null until getListMenu has been called.
        manager.discardDocument(entry, listMenu);
    }

    public Displayable getInfoScreen() {
        if (infoScreen == null) {
            // Built once; populatePlatformForm fills the form and exitCommand is its only command.
            FormScreen contactScreen = new FormScreen(
                    Strings.getString(3), AppDisplay.hilfeScreen);
            contactScreen.addCommand(exitCommand);
            contactScreen.setCommandListener(this);
            MainMenu.populatePlatformForm(contactScreen);
            infoScreen = contactScreen;
        }
        return infoScreen;
    }

    /**
     * Each call makes new Command objects, and commandAction compares commands by identity, so
     * screens built before a later call keep the old ones; restart clears the screens after
     * calling it.
     */
    private void createCommands() {
        exitCommand = new Command(Strings.getString(226), Command.SCREEN, 1);
        okCommand = new Command(Strings.getString(17), Command.CANCEL, 1);
        outboxCommand = new Command(Strings.getString(122), Command.SCREEN, 1);
    }

    /**
     * Static accessors let the anonymous thread in onLoaded read these fields.
     */
    public static DocumentManager getManagerFrom(ComomboMidlet midlet) {
        // Reads the private field for code in the anonymous thread, which reaches it through the
        // outer instance passed in.
        return midlet.manager;
    }

    public static Display getDisplayFrom(ComomboMidlet midlet) {
        return midlet.display;
    }
}

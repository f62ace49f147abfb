/*
 * Wraps a ChoiceGroup that is built focused and installed as the screen's menu, holding
 * CheckableItems of the list's type. append goes through appendItem, which gives command ownership
 * to the list when the first item arrives. removeCommand tracks whether the default OK command is
 * still active.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * List screen whose only content is a full-screen ChoiceGroup; type must be EXCLUSIVE, MULTIPLE or
 * IMPLICIT.
 */
public class ListScreen extends ScreenCanvas{

    /**
     * Shared by all list screens. The constructor replaces it when the localized label is not the
     * same string object as the command's label.
     */
    public static Command okCommand2 = new Command(Strings.getString(13), Command.ITEM, 3);
    private Command activeCommand;
    private ChoiceGroup list;
    public int listType;




    /**
     * Both shorter constructors lead into the CheckableItem[] one; this one passes no items.
     */
    public ListScreen(String title, int type, Localizer localizer) {
        this(title, type, new String[0], new Image[0], localizer);
    }

    public ListScreen(String title, int type, String[] items, Image[] icons, Localizer localizer) {
        this(title, type, ChoiceGroup.createItems(items, icons, type, localizer), localizer);
    }

    public ListScreen(String title, int type, CheckableItem[] items, Localizer localizer) {
        super(title, localizer, false);
        this.activeCommand = okCommand2;
        // Any type other than these three throws IllegalArgumentException before the list is
        // built.
        if (type != Choice.EXCLUSIVE && type != Choice.MULTIPLE && type != Choice.IMPLICIT) {
            throw new IllegalArgumentException();
        } else {
            this.listType = type;
            String okLabel = Strings.getString(13);
            if (okLabel != okCommand2.getLabel()) {
                okCommand2 = new Command(okLabel, Command.ITEM, 3);
                this.activeCommand = okCommand2;
            }

            // The group is marked focused, pointed back at this screen and stored as the screen's
            // menu.
            this.list = new ChoiceGroup(null, this.listType, items, localizer, true);
            this.list.focusPending = true;
            this.list.screen = this;
            this.list.focused = true;
            super.menu = this.list;
        }
    }

    public Image imageAt(int i) {
        return this.itemAt(i).getImage();
    }

    /**
     * Throws ClassCastException if the item at i is not a CheckableItem.
     */
    public CheckableItem itemAt(int i) {
        return (CheckableItem)this.list.getItem(i);
    }

    public int append(String item, Image img, Localizer localizer) {
        return this.appendItem(new CheckableItem(item, img, this.listType, localizer));
    }

    public int appendItem(CheckableItem item) {
        int r = this.list.append(item);
        // On the first item the list takes the commands, except in an IMPLICIT list while an active
        // command is still set.
        if (r == 0 && (this.listType != Choice.IMPLICIT || this.activeCommand == null)) {
            this.setCommandOwner(this.list);
        }

        return r;
    }

    public int getSelectedIndex() {
        return this.list.getSelectedIndex();
    }

    /**
     * Clearing the active command lets the first item of an IMPLICIT list take command ownership
     * later.
     */
    public void removeCommand(Command cmd) {
        if (cmd == this.activeCommand) {
            this.activeCommand = null;
        }

        super.removeCommand(cmd);
    }

    public String computeTitle() {
        return "list";
    }



}

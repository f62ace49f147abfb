import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * A soft-key label or menu entry of the CommandController that shows a command's text; FIRE on it
 * fires the command through the screen.
 */
public class CommandItem extends BaseItem {

    public final Command command;
    /** An entry that stays in the menu even when it is the only one. */
    public boolean implicit;

    public CommandItem(Command command, Component parent, Localizer style) {
        super(command.getLabel(), null, style);
        this.command = command;
        this.parent = parent;
    }

    /**
     * The label is the item's own text: the command's text, or what the bar shows instead.
     */
    public void setLabel(String text) {
        setText(text);
    }

    public boolean handleKeyPressed(int keyCode, int gameAction) {
        // Key 5 is excluded even when it maps to FIRE; it goes to the base handler instead of
        // firing the command.
        if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            ScreenCanvas screen = getScreen();
            // Without a screen the item is not shown, and the key falls through to the base
            // handler.
            if (screen != null) {
                screen.fireCommand(command);
                return true;
            }
        }
        return super.handleKeyPressed(keyCode, gameAction);
    }
}

/*
 * Receives a command together with the component it was issued for.
 */
import javax.microedition.lcdui.Command;

public interface CommandHandler {
    void onItemCommand(Command command, Component item);
}

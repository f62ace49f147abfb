/*
 * Lists the stored fax jobs as thumbnails and runs the commands that act on them. These are reuse
 * or resend of the selected job, deletion of one or all jobs after a confirmation question, and a
 * status check of the listed jobs. The constructor asks the manager for the list with this screen
 * as listener. The listener methods documentsLoaded, documentStored, documentDeleted and
 * validDocumentsLoaded then update the list, the title and the commands. Sync, delete and
 * delete-all are added when the list gains its first job and removed when it empties, while share
 * or save is chosen each time the menu soft key is pressed.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ItemListScreen extends FormScreen implements CommandListener,
        ResultListener, ListListener {
    private ComomboMidlet app;
    private Command menuCommand;
    private Command backCommand;
    private Command deleteCommand;
    private Command deleteAllCommand;
    private Command shareCommand;
    private Command saveCommand;
    private Command syncCommand;
    private ThumbnailListView listModel;
    private long requestStartTime;

    public ItemListScreen(ComomboMidlet app) {
        super(Strings.getString(248), AppDisplay.formStyle);
        this.app = app;
        syncCommand = new Command(Strings.getString(2), Command.BACK, 1);
        backCommand = new Command(Strings.getString(176), Command.SCREEN, 1);
        shareCommand = new Command(Strings.getString(172), Command.SCREEN, 2);
        saveCommand = new Command(Strings.getString(111), Command.SCREEN, 2);
        deleteCommand = new Command(Strings.getString(9), Command.SCREEN, 3);
        deleteAllCommand = new Command(Strings.getString(223), Command.SCREEN, 4);
        menuCommand = new Command(Strings.getString(26), Command.SCREEN, 5);
        listModel = new ThumbnailListView(this);
        append2(listModel);
        addCommand(backCommand);
        addCommand(menuCommand);
        setCommandListener(this);
        // The list is requested as soon as the screen exists, with this screen passed as the
        // listener for the reply.
        app.getManager().requestList(this);
    }

    /**
     * Share and save are not added here; handleMenuKeyDown adds one of them when the menu key is
     * pressed, which is why removeItemCommands removes both as well.
     */
    private void addItemCommands() {
        addCommand(syncCommand);
        addCommand(deleteCommand);
        addCommand(deleteAllCommand);
    }

    private void removeItemCommands() {
        removeCommand(syncCommand);
        removeCommand(shareCommand);
        removeCommand(saveCommand);
        removeCommand(deleteCommand);
        removeCommand(deleteAllCommand);
    }

    public void showStartScreen() {
        DisplayUtil.show(app.getDisplay(), this);
    }

    private void deleteItem(FaxJob item) {
        app.getManager().requestDelete(item, this);
    }

    /**
     * Delete-all asks the manager for the valid list; validDocumentsLoaded removes whatever items
     * it receives from the view and reports their count.
     */
    private void deleteAllItems() {
        app.getManager().requestValidList(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Only commands raised on this screen are handled here; the confirmation dialogs below use
        // their own listeners.
        if (displayable == this) {
            if (command == backCommand) {
                app.goBack();
            }
            else if (command == menuCommand) {
                app.getNavigator().showOverlay(this);
            }
            else if (command == saveCommand) {
                // With nothing selected the screen is simply shown again.
                FaxJob item = listModel.getSelectedItem();
                if (item != null) {
                    app.getPhotoController().reuse(item, this);
                }
                else {
                    showStartScreen();
                }
            }
            else if (command == shareCommand) {
                FaxJob item = listModel.getSelectedItem();
                if (item != null) {
                    app.getPhotoController().resend(item, this);
                }
                else {
                    showStartScreen();
                }
            }
            else if (command == deleteCommand) {
                app.getAlerts().showQuestion(Strings.getString(106), new CommandListener() {
                    public void commandAction(Command c, Displayable d) {
                        if (c == AlertScreen.yesCommand) {
                            // The selection is read again after the user confirms, not when the
                            // dialog opened.
                            FaxJob item = listModel.getSelectedItem();
                            if (item != null) {
                                deleteItem(item);
                            }
                            else {
                                showStartScreen();
                            }
                        }
                        else {
                            showStartScreen();
                        }
                    }
                });
            }
            else if (command == deleteAllCommand) {
                app.getAlerts().showQuestion(Strings.getString(52), new CommandListener() {
                    public void commandAction(Command c, Displayable d) {
                        if (c == AlertScreen.yesCommand) {
                            deleteAllItems();
                        }
                        else {
                            showStartScreen();
                        }
                    }
                });
            }
            else if (command == syncCommand) {
                app.getAlerts().showWait(Strings.getString(33));
                // Start time of the status check, used by batchFinished to keep its result from
                // appearing in under two seconds.
                requestStartTime = System.currentTimeMillis();
                app.getManager().submitStatusCheck(listModel.getItems(), this);
            }
        }
    }

    public void documentsLoaded(FaxJob[] items) {
        listModel.setItems(items);
        // A null array counts as empty, and commands for items are added only when at least one
        // job is present.
        int count = items != null ? items.length : 0;
        if (count > 0) {
            addItemCommands();
        }
        updateTitle(0, count);
        DisplayUtil.refresh(this);
    }

    public void documentStored(FaxJob item) {
        // Counted before adding, so item commands are added only when the list goes from empty to
        // one job.
        int oldCount = listModel.getItemCount();
        listModel.addItem(item);
        updateTitle(0, listModel.getItemCount());
        if (oldCount == 0) {
            addItemCommands();
        }
        DisplayUtil.refresh(this);
    }

    public void documentDeleted(FaxJob item, boolean success) {
        // A failed deletion leaves the list and the commands untouched and only shows a message.
        if (success) {
            listModel.removeItem(item);
            int count = listModel.getItemCount();
            updateTitle(0, count);
            app.getAlerts().showInfo(Strings.getString(259), this);
            if (count == 0) {
                removeItemCommands();
            }
        }
        else {
            app.getAlerts().showInfo(Strings.getString(234), this);
        }
    }

    /**
     * index is zero-based and shown one-based: index 0 of 5 gives a title ending in (1/5), and an
     * empty list gives (0).
     */
    public void updateTitle(int index, int totalcount) {
        if (totalcount > 0) {
            setTitle(Strings.getString(248) + " (" + Integer.toString(index + 1)
                    + "/" + Integer.toString(totalcount) + ")");
        }
        else {
            setTitle(Strings.getString(248) + " (" + Integer.toString(0) + ")");
        }
    }

    public void validDocumentsLoaded(Vector items) {
        if (items != null) {
            listModel.removeItems(items);
            int count = listModel.getItemCount();
            updateTitle(0, count);
            // The number of removed items is put in front of the localized text.
            app.getAlerts().showInfo(items.size() + Strings.getString(173), this);
            if (count == 0) {
                removeItemCommands();
            }
        }
        else {
            app.getAlerts().showInfo(Strings.getString(220), this);
        }
    }

    public void onError(Exception e) {
        app.getAlerts().showError(e.getClass().getName(), this);
    }

    /**
     * Batch errors map to messages by type. I/O, coded and interrupted failures each have their
     * own text, and anything else shows its class name.
     */
    public void batchFailed(Exception e) {
        if (e instanceof IOException) {
            app.getAlerts().showError(Strings.getString(149), this);
        }
        else if (e instanceof CodedException) {
            app.getAlerts().showError(Strings.getString(197), this);
        }
        else if (e instanceof InterruptedException) {
            app.getAlerts().showWarning(Strings.getString(123), this);
        }
        else {
            app.getAlerts().showError(e.getClass().getName(), this);
        }
    }

    public void batchFinished(int type, int count) {
        long endTime = System.currentTimeMillis();
        long diff = endTime - requestStartTime;
        // Pads the wait to two seconds: if the check took 500 ms, the calling thread sleeps 1500
        // ms before the result alert is shown.
        if (diff < 2000) {
            try {
                Thread.sleep(2000 - diff);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        String message = null;
        // Type 0 is reported as a warning. Otherwise a count of 0 gets a fixed message, and a
        // larger count is formatted into message 0.
        if (type == 0) {
            message = Strings.getString(79);
            app.getAlerts().showWarning(message, this);
        }
        else {
            if (count == 0) {
                message = Strings.getString(34);
                app.getAlerts().showInfo(message, this);
            }
            else {
                String countStr = Integer.toString(count);
                message = Strings.formatString(0, countStr);
                app.getAlerts().showInfo(message, this);
            }
        }
    }

    public boolean handleMenuKeyDown(int key, int status) {
        // Only acts while the command bar is showing.
        if (!isCommandBarHidden()) {
            // Soft key -6 picks the menu entry before the menu opens: jobs of type -1 offer share,
            // the rest offer save.
            if (key == -6) {
                FaxJob selectedItem = listModel.getSelectedItem();
                if (selectedItem != null) {
                    if (selectedItem.type == -1) {
                        addCommand(shareCommand);
                        removeCommand(saveCommand);
                    }
                    else {
                        addCommand(saveCommand);
                        removeCommand(shareCommand);
                    }
                }
            }
        }
        // The key is always passed on to the superclass afterwards.
        return super.handleMenuKeyDown(key, status);
    }
}

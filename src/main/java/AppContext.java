/*
 * Screen for browsing photos found on the device and collecting them into a FaxJob that is handed
 * to the host PhotoScreenController. Refresh asks the host's document manager to fetch, and the
 * results come back through onResult or onError into the PageGridScreen list. Viewing a photo
 * opens an ImagePreviewForm while a background thread reads and decodes the file. commandAction
 * serves this screen and two lazily created preview forms. They share cmdBack and cmdDone and are
 * told apart by the Displayable argument. setSelection must be called before any command that
 * reads the selection.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class AppContext extends FormScreen
        implements CommandListener, ResultCallback, ContentListener
{
    private boolean canEdit = true;

    private Command cmdHelp;
    private Command cmdBack;
    private Command cmdDone;
    private Command cmdRefresh;
    private Command cmdSelect;
    private Command cmdDeselectAll;
    private Command cmdView;

    private PhotoScreenController host;
    private PageGridScreen listView;
    private PreviewScreen detailForm;
    private ImagePreviewForm progressForm;

    /**
     * Job being assembled, supplied from outside through setSelection; this class reads it to
     * submit, clear or test entries.
     */
    private FaxJob selection;

    /**
     * Number of entries in the last fetch result, 0 after an empty or null result; cmdDone uses it
     * to choose which warning to show.
     */
    private int pageCount = 0;

    public AppContext(PhotoScreenController host)
    {
        super(Strings.getString(54), AppDisplay.defaultStyle);

        this.host = host;
        listView = new PageGridScreen(this);
        append2(listView);
        // build commands
        cmdHelp = new Command(Strings.getString(26), Command.HELP, 3);
        cmdBack = new Command(Strings.getString(176), Command.SCREEN, 1);
        cmdRefresh = new Command(Strings.getString(145), Command.SCREEN, 3);
        // canEdit starts true, so cmdSelect is always built, but it is only added to this screen
        // from handleMenuKeyDown.
        if (canEdit) {
            cmdSelect = new Command(Strings.getString(17), Command.SCREEN, 2);
        }
        cmdDeselectAll = new Command(Strings.getString(5), Command.SCREEN, 2);
        cmdView = new Command(Strings.getString(162), Command.SCREEN, 2);
        cmdDone = new Command(Strings.getString(172), Command.CANCEL, 1);
        addCommand(cmdBack);
        addCommand(cmdRefresh);
        addCommand(cmdHelp);
        addCommand(cmdDone);

        setCommandListener(this);
    }

    public PhotoScreenController getHost()
    {
        return host;
    }

    public void commandAction(Command cmd, Displayable d)
    {
        if (d == this) {
            // Done submits the job if it holds either entries or pages already made. With nothing
            // chosen, the warning depends on the list: when the list has photos it stays on this
            // screen, otherwise it returns to the host's current screen.
            if (cmd == cmdDone) {
                try {
                    if (selection.getCount() > 0 || selection.getPageCount() > 0) {
                        host.handleRequest(selection);
                    } else {
                        if (pageCount > 0) {
                            host.getAlerts().showWarning(Strings.getString(266), this);
                        } else {
                            host.getAlerts().showWarning(Strings.getString(263), host.getCurrentScreen());
                        }
                    }
                    // The cursor is reset after both the submit path and the warning paths.
                    listView.resetCursor();
                } catch (Exception e) {
                    host.getAlerts().showError(e.getClass().getName(), this);
                }
            } else if (cmd == cmdRefresh) {
                // The view command is removed while the list reloads. onResult adds it back
                // only if entries are found.
                removeCommand(cmdView);
                listView.showLoading();
                // Loading runs through the document manager with this screen as callback, passing
                // refreshTime; the list is filled later by onResult or onError.
                host.getDocumentManager().startFetch(this, PhotoScreenController.refreshTime);
                return;
            } else if (cmd == cmdBack) {
                listView.resetCursor();
                host.onDisplayableHidden(this);
            } else if (cmd == cmdSelect) {
                listView.toggleSelectedItem();
                return;
            } else if (cmd == cmdDeselectAll) {
                selection.clearEntries();
                return;
            } else if (cmd == cmdHelp) {
                host.showHelp(this);
                return;
            } else if (cmd == cmdView) {
                // View opens the highlighted entry; with no entry highlighted the command does
                // nothing.
                TimestampedEntry entry = listView.getSelectedItem();
                if (entry != null) {
                    viewPhoto(entry);
                    return;
                }
            }
        } else if (d == detailForm) {
            if (cmd == cmdBack) {
                // initialize is called on the detail form on each path that leaves it, before the
                // list is shown again.
                detailForm.initialize();
                DisplayUtil.show(host.getDisplay(), this);
            } else if (cmd == cmdHelp) {
                host.showHelp(detailForm);
                return;
            } else if (cmd == cmdSelect) {
                detailForm.initialize();
                listView.addSelectedItem();
                DisplayUtil.show(host.getDisplay(), this);
            } else if (cmd == cmdDone) {
                // Done here first adds the item under the list cursor to the selection, so it is
                // part of the job sent to the host.
                detailForm.initialize();
                // add current page
                listView.addSelectedItem();
                host.handleRequest(selection);
                listView.resetCursor();
            }
        }
        else if (d == progressForm) {
        	Log.log("back!!!");
            // Back clears the decoded image from the preview before returning to the list.
            if (cmd == cmdBack) {
            	progressForm.clearImage();
                DisplayUtil.show(host.getDisplay(), this);
            } else if (cmd == cmdDone) {
            	progressForm.clearImage();
                // add current page
                listView.addSelectedItem();
                host.handleRequest(selection);
                listView.resetCursor();
            }
        }
    }

    public void onResult(TimestampedEntry[] entries)
    {
        // A null or empty result leaves cmdView off, since Refresh removed it, and sets pageCount
        // to 0; setItems still receives the null or empty array.
        if (entries != null && entries.length > 0) {
            addCommand(cmdView);
            pageCount = entries.length;
        } else {
            pageCount = 0;
        }
        listView.setItems(entries);
    }

    public void onError(Exception e)
    {
        // Errors go to the host for reporting, and the list is cleared by passing null, the same
        // as an empty result.
        host.reportException(e);
        listView.setItems(null);
    }

    public void setSelection(FaxJob state)
    {
        this.selection = state;
    }

    public FaxJob getSelection()
    {
        return selection;
    }

    public boolean handleMenuKeyDown(int keyCode, int keyFlags)
    {
        // The command set is only adjusted while the command bar is showing; the key is then
        // passed on to the superclass in every case.
        if (!isCommandBarHidden()) {
            // Key -6 is checked before the command bar opens, so cmdSelect and cmdDeselectAll
            // match the current item and selection.
            if (keyCode == -6) {
                if (canEdit) {
                    TimestampedEntry entry = listView.getSelectedItem();
                    if (entry != null) {
                        // A chosen entry does not offer cmdSelect, which toggles the selection.
                        if (selection.containsEntry(entry)) {
                            removeCommand(cmdSelect);
                        } else {
                            addCommand(cmdSelect);
                        }
                    }
                }
                // remove/add deselect-all command
                if (selection.getCount() > 0) {
                    addCommand(cmdDeselectAll);
                } else {
                    removeCommand(cmdDeselectAll);
                }
            }
        }
        return super.handleMenuKeyDown(keyCode, keyFlags);
    }

    private PreviewScreen getDetailForm()
    {
        // Created on first use and kept; it carries the shared Back and Done commands and reports
        // to this listener.
        if (detailForm == null) {
            detailForm = new PreviewScreen();
            detailForm.addCommand(cmdBack);
            detailForm.addCommand(cmdDone);
            detailForm.setCommandListener(this);
        }
        return detailForm;
    }

    public void handleImageEvent(ImageEvent e)
    {
        // A null event is ignored.
        if (e == null) {
            return;
        }
        Image src = e.toImage();
        PreviewScreen f = getDetailForm();
        // The image is converted first, then the calling thread polls every 300 ms until the form
        // has been painted; an interrupt is swallowed and polling goes on.
        while (!f.isPainted()) {
            try {
                Thread.currentThread().sleep(300);
            } catch (InterruptedException ex) {
            }
        }
        getDetailForm().setPreview(src);
    }

    public void handleDecodedImage(DecodedImage src)
    {

    }

    public void handleBitmap(Bitmap bgImage)
    {
    }

    public void handleException(Exception e)
    {
    }

    private void viewPhoto(final TimestampedEntry entry) {
        // The wait state is set and the form shown on the calling thread, while reading and
        // decoding run on a new thread so the display is not blocked.
        final ImagePreviewForm progress = getProgressForm();
        progress.showWait();
        
        DisplayUtil.show(host.getDisplay(), progress);

        new Thread() {

            private final TimestampedEntry entryField = entry;
            private final ImagePreviewForm progressField = progress;
            
            public void run() {
                // give the ui a moment for drawing (showWait())
                try {
                    Thread.currentThread().sleep(300);
                } catch (InterruptedException ex) {
                }
                
                try {
                    // The file path is entryField.value followed directly by entryField.name, so
                    // value must already end with a separator.
                    Log.log("beging...");

                    // read file
                    byte[] data = FileUtils.readAllBytes(entryField.value + entryField.name);

                    // decode image
                    ByteBuffer2 buffer = new ByteBuffer2();
                    buffer.setData(data);
                    DecodedImage image = new DecodedImage(buffer);
                    Log.log("...end");
                    
                    // wait until form is painted
                    while (!progressField.isPainted()) {
                        try {
                            Thread.currentThread().sleep(300);
                        } catch (InterruptedException e) {
                        }
                    }
                    
                    // set image on form
                    progressField.setImage(image);

                } catch (Exception e) {
                	// Any failure while reading or decoding is only logged; the form keeps what
                	// showWait put on it until Back or Done.
                	Log.error(e);
                }
            };
            
        }.start();
    }
    
    private ImagePreviewForm getProgressForm()
    {
        // The form is created lazily and reused. It shares cmdBack and cmdDone, so commandAction
        // tells the screens apart by displayable.
        if (progressForm == null) {
        	progressForm = new ImagePreviewForm();
            progressForm.addCommand(cmdBack);
            progressForm.addCommand(cmdDone);
            progressForm.setCommandListener(this);
        }
        return progressForm;
    }

}

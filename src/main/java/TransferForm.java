/*
 * Shows the progress of a FaxJob transfer: the job's name, phone and size, a status line, a
 * progress bar and a cancel command. The transfer code drives the form through ProgressMonitor
 * calls. setState(1) starts an indeterminate animation on a background thread, started switches to
 * state 2, setProgress updates the percentage, and finished, failed or cancelled end the transfer.
 * The animation thread exits once state leaves 1 or workerThread no longer refers to it; the end
 * calls and cancelling both clear that field.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class TransferForm extends FormScreen implements CommandListener,
        ProgressMonitor {
    private ProgressBar progressBar;
    private TextItem hintItem;
    private ImageItem imageItem;
    private PhotoScreenController model;
    private int state;
    private int animationStep;
    private Action cancelAction;
    private TextItem textItem;
    private boolean isCanceled;
    private Thread workerThread;
    private Command cancelCommand;
    private TextItem fileNameItem;
    private TextItem fileSizeItem;
    private TextItem filePathItem;

    public TransferForm(PhotoScreenController model) {
        super(Strings.getString(253), AppDisplay.screenStyle);
        this.model = model;
        cancelCommand = new Command(Strings.getString(21), Command.CANCEL, 1);
        try {
            // If the image resource fails to load, imageItem stays null and is not appended.
            imageItem = new ImageItem("", Image.createImage("/sending.png"), 0, "", AppDisplay.imageStyle);
        } catch (IOException e) {
        }

        fileNameItem = new TextItem(Strings.getString(159), null, AppDisplay.infoStyle);
        filePathItem = new TextItem(Strings.getString(19), null, AppDisplay.infoStyle);
        fileSizeItem = new TextItem(Strings.getString(10), null, AppDisplay.infoStyle);
        hintItem = new TextItem(Strings.getString(130), null, AppDisplay.infoStyle);
        textItem = new TextItem(null, null, AppDisplay.statusStyle);
        progressBar = new ProgressBar(null);
        if (imageItem != null) {
            super.append2(imageItem);
        }

        super.append2(fileNameItem);
        super.append2(filePathItem);
        super.append2(fileSizeItem);
        super.addItem(new Spacer(1, 1), AppDisplay.spacerStyle);
        super.append2(hintItem);
        super.addItem(new Spacer(1, 1), AppDisplay.spacerStyle);
        super.append2(textItem);
        super.addItem(progressBar, AppDisplay.gaugeStyle);
        super.addCommand(cancelCommand);
        super.setCommandListener(this);
    }

    public void showFileInfo(FaxJob job) {
        String name = "";
        // The name falls back from username to realName, and then to an empty string.
        if (job.username != null && job.username.length() > 0) {
            name = job.username;
        } else if (job.realName != null && job.realName.length() > 0) {
            name = job.realName;
        }

        String path = job.phone;
        // A name measured wider than 170 pixels, or a phone wider than 150, is truncated to fit.
        int maxWidth = 170;
        int textWidth = fileNameItem.measureWidth(name);
        if (textWidth > maxWidth) {
            name = ImageUtils.truncateString(name, textWidth, maxWidth);
        }

        maxWidth = 150;
        textWidth = filePathItem.measureWidth(path);
        if (textWidth > maxWidth) {
            path = ImageUtils.truncateString(path, textWidth, maxWidth);
        }

        fileNameItem.setText(name);
        filePathItem.setText(path);
        // Sizes are shown in whole kilobytes, switching to whole megabytes from 1000 KB: 500,000
        // bytes show 488 KB and 2,500,000 bytes show 2 MB.
        int sizeKb = (int) (job.totalSize / 1024L);
        String sizeText = sizeKb < 1000
                ? Integer.toString(sizeKb) + " KB" : Integer.toString(sizeKb / 1000) + " MB";
        fileSizeItem.setText(sizeText);
    }

    public void setState(int state) {
        this.state = state;
        // State 1 is the waiting phase, with a moving indeterminate bar and the cancel flag reset.
        // Any other state shows 0 % on a determinate bar.
        if (state == 1) {
            animationStep = 0;
            isCanceled = false;
            textItem.setText(Strings.getString(41));
            progressBar.setIndeterminate(true);
            progressBar.setValue(0);
            this.startProgressThread();
        } else {
            textItem.setText(Strings.getString(86) + " 0 %");
            progressBar.setIndeterminate(false);
            progressBar.setValue(0);
        }

    }

    // Animates the progress bar while waiting for the transfer to start
    private void startProgressThread() {
        workerThread = new Thread() {
            private final TransferForm outer = TransferForm.this;
            public int progress = 0;

            public void run() {
                // The loop ends when state leaves 1 or when workerThread is cleared or replaced,
                // so a newer thread makes an older one exit.
                while (TransferForm.getState(outer) == 1 && Thread.currentThread() ==
                        TransferForm.getWorkerThread(outer)) {
                    // The bar cycles through 5, 10, … 100 and back to 0, one step every 50 ms.
                    this.progress = this.progress > 99 ? 0 : this.progress + 5;
                    TransferForm.getGauge(outer).setValue(this.progress);

                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                }

            }
        };
        workerThread.start();
    }

    public void started(FaxJob job, Action action) {
        Log.log("beginTransfer");
        cancelAction = action;
        // State 2 ends the animation loop and resets the display to 0 %.
        this.setState(2);
    }

    public void finished(FaxJob job) {
        Log.log("endTransfer");
        // Clearing workerThread also stops any animation thread that is still running.
        workerThread = null;
        isCanceled = false;
    }

    public void failed(FaxJob job, Exception e) {
        Log.log("notifyTransferException");
        workerThread = null;
        isCanceled = false;
        model.reportTransferError(job, e);
    }

    public void cancelled(FaxJob job) {
        Log.log("transferCanceled");
        workerThread = null;
        isCanceled = false;
        model.keepInOutbox(job);
    }

    public boolean isCancelled() {
        return isCanceled;
    }

    public void setProgress(int percent) {
        // Values above 100 are capped. Updates are shown only in state 2, and 100 shows the
        // completion text.
        if (percent > 100) {
            percent = 100;
        }

        if (state == 2) {
            if (percent == 100) {
                textItem.setText(Strings.getString(163));
            } else {
                textItem.setText(Strings.getString(86) + " "
                        + Integer.toString(percent) + " %");
            }

            progressBar.setValue(percent);
        }

    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == cancelCommand) {
            // cancelAction is set only by started, so a cancel before then only raises the flag
            // that isCancelled reports.
            if (cancelAction != null) {
                cancelAction.perform();
            }

            isCanceled = true;
            // Clearing the thread stops the animation, and a wait alert is then shown.
            workerThread = null;
            model.getAlerts().showWait(Strings.getString(261));
        }

    }

    /**
     * Static accessors the animation thread uses to read the form's state, thread and bar.
     */
    public static int getState(TransferForm form) {
        return form.state;
    }

    public static Thread getWorkerThread(TransferForm form) {
        return form.workerThread;
    }

    public static ProgressBar getGauge(TransferForm form) {
        return form.progressBar;
    }
}

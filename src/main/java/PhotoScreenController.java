import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Runs the flow of one job: photo picker, recipient form (fax number or e-mail address),
 * conversion of the photos into pages, optional preview, login when no account is set, sending
 * and the result. It owns the screens of that flow and hands their work to the DocumentManager.
 * Kind 1 is a fax job; kinds 3 and 5 are e-mailed (pages, or the photos as they are).
 */
public class PhotoScreenController implements TransferListener, DocumentCallback, ItemEventListener {

    /** Delay in ms before a photo scan starts, so that the wait text is drawn first. */
    public static long refreshTime = 300;

    private ComomboMidlet midlet;
    private AppContext photoScreen;
    private AccountEditForm faxForm;
    private ComposeScreen mailForm;
    private ProgressScreen progressScreen;
    private DocumentScreen documentScreen;
    private ImageViewScreen imageScreen;
    private TransferForm transferForm;

    /** The job in the flow. */
    private FaxJob job;
    /**
     * Volatile, so a cancel set on one thread is seen by a thread polling isCancelled.
     */
    private volatile boolean cancelled;
    /** The reason the service gave when it refused the job being sent. */
    private String reason;

    public PhotoScreenController(ComomboMidlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Starts a new job of the given kind with the photo picker; cover page and preview come from
     * the settings.
     */
    public void setMode(int kind) {
        AppSettings settings = getDocumentManager().getSettings();
        // Every call starts a fresh job, while the screens are created once and reused.
        job = new FaxJob(kind);
        job.enabled = settings.withCover;
        job.visible = settings.showPreview;
        if (photoScreen == null) {
            photoScreen = new AppContext(this);
        }
        photoScreen.setSelection(job);
        show(photoScreen);
        // The scan waits refreshTime so the picker's wait text is drawn first.
        getDocumentManager().startFetch(photoScreen, refreshTime);
    }

    public Display getDisplay() {
        return midlet.getDisplay();
    }

    public DocumentManager getDocumentManager() {
        return midlet.getManager();
    }

    public AlertScreen getAlerts() {
        return midlet.getAlerts();
    }

    public Displayable getCurrentScreen() {
        return DisplayUtil.getCurrent(getDisplay());
    }

    /**
     * The photos are picked: the recipient form of the job's kind follows.
     */
    public void handleRequest(FaxJob job) {
        this.job = job;
        if (job.kind == 1) {
            if (faxForm == null) {
                faxForm = new AccountEditForm(this, getDocumentManager().getSettings());
            }
            faxForm.setAccount(job);
            show(faxForm);
        } else {
            if (mailForm == null) {
                mailForm = new ComposeScreen(this, getDocumentManager().getSettings());
            }
            mailForm.loadMessage(job);
            show(mailForm);
        }
    }

    /** Leaves the photo picker for the main list. */
    public void onDisplayableHidden(Displayable d) {
        midlet.goBack();
    }

    /** Shows the help, which returns to the given screen. */
    public void showHelp(Displayable d) {
        midlet.getNavigator().showOverlay(d);
    }

    public void reportException(Exception e) {
        getAlerts().showError(message(e), getCurrentScreen());
    }

    /**
     * One step back: from the recipient form to the photo picker, from the preview to the
     * recipient form.
     */
    public void stepBack(Displayable d, FaxJob job) {
        if (d == faxForm || d == mailForm) {
            photoScreen.setSelection(job);
            show(photoScreen);
        } else {
            // Any other screen, such as the preview, returns to the recipient form.
            handleRequest(job);
        }
    }

    /**
     * Converts the picked photos into the job's pages; preview tells whether the pages are shown
     * before sending.
     */
    public void startConversion(FaxJob job, boolean preview) {
        this.job = job;
        job.visible = preview;
        // Cleared before the conversion starts, so a cancel from an earlier job does not stop this
        // one.
        cancelled = false;
        if (progressScreen == null) {
            progressScreen = new ProgressScreen(this);
        }
        progressScreen.initialize();
        show(progressScreen);
        getDocumentManager().submitRequest(job, this, getDocumentManager().getSettings());
    }

    public void markCancelled() {
        cancelled = true;
    }

    /** Shows one page of the job full size. */
    public void showPage(FaxPage page, FaxJob job) {
        if (imageScreen == null) {
            imageScreen = new ImageViewScreen(this);
        }
        show(imageScreen);
        imageScreen.show(page, job, this);
    }

    /** Discards the job and its converted pages. */
    public void discard(Displayable d, FaxJob job) {
        midlet.discardJob(job);
        midlet.goBack();
    }

    /**
     * Sends the job; without an account the login form comes first and calls this again.
     */
    public void send(FaxJob job) {
        this.job = job;
        String login = getDocumentManager().getSettings().getLabel();
        // Without a login the job waits at the login form, which calls send again.
        if (login == null || login.length() == 0) {
            show(new EditDocumentScreen(this, job));
            return;
        }
        // Cleared so that a refusal from an earlier send is not reported for this one.
        reason = null;
        if (transferForm == null) {
            transferForm = new TransferForm(this);
        }
        transferForm.showFileInfo(job);
        transferForm.setState(1);
        show(transferForm);
        getDocumentManager().submitTask(job, transferForm, this);
    }

    /** The login was cancelled: the job goes to the outbox as failed. */
    public void cancelLogin() {
        keepInOutbox(job);
    }

    /**
     * The send failed and the job is stored: the reason is shown over the outbox.
     */
    public void reportTransferError(FaxJob job, Exception e) {
        // A refusal shows the service's reason, or a fixed text when none came. I/O failures and
        // other errors each get their own text.
        String text = e instanceof CodedException
                ? (reason != null && reason.length() > 0 ? reason : Strings.getString(197))
                : e instanceof IOException ? Strings.getString(149) : message(e);
        getAlerts().showError(text, midlet.getListMenu());
    }

    /**
     * Ends the flow of a job that was not sent: it is kept in the outbox, which is shown.
     */
    public void keepInOutbox(FaxJob job) {
        try {
            // A failed store is only logged. The outbox is shown either way.
            getDocumentManager().storeDocument(job, null);
        } catch (Exception e) {
            Log.error(e);
        }
        midlet.getListMenu().showStartScreen();
    }

    /** Outbox: sends a failed job again. */
    public void resend(FaxJob job, Displayable from) {
        send(job);
    }

    /** Outbox: a new job with the pages of the given one, to another recipient. */
    public void reuse(FaxJob job, Displayable from) {
        handleRequest(job.copy());
    }

    // TransferListener: the conversion of the photos (ImageExporter)

    public void onStart(FaxJob job) {
        progressScreen.setProgress(0);
    }

    /** A photo's conversion starts: its thumbnail shows, revealed as a page while it goes on. */
    public void onProgress(String path, int current, int total) {
        Image thumb = null;
        try {
            ImageEvent event = ImageUtils.loadThumbnail(path);
            if (event != null) {
                thumb = event.toImage();
            }
        } catch (Exception e) {
            Log.error(e);
        }
        progressScreen.setImages(thumb,
                thumb == null || job.kind == 5 ? thumb : ImageUtils.ditherImage(thumb));
        progressScreen.showPartProgress(current, total);
    }

    public void onStatusChanged(int status) {
        progressScreen.setProgress(status);
    }

    public void onDone(FaxJob job) {
        // Checked first, so a conversion that finishes after a cancel returns to the recipient
        // form.
        if (cancelled) {
            onCancel(job);
        } else if (job.visible) {
            if (documentScreen == null) {
                documentScreen = new DocumentScreen(this);
            }
            documentScreen.setDocument(job);
            show(documentScreen);
        } else {
            send(job);
        }
    }

    public void onError(FaxJob job, Exception error) {
        getAlerts().showError(message(error), recipientForm(job));
    }

    public void onCancel(FaxJob job) {
        show(recipientForm(job));
    }

    public boolean isCancelled() {
        return cancelled;
    }

    // DocumentCallback: the full-size page view is left

    public void onDocument(FaxJob job) {
        // With several pages, leaving the page view returns to the page list. A single page is
        // sent right away.
        if (job.getPageCount() > 1) {
            show(documentScreen);
        } else {
            send(job);
        }
    }

    // ItemEventListener: the service's answers while sending (FaxSender)

    public void onItemSelected(Response item) {
        reason = item.reason;
    }

    public void onItemAdded(Response item) {
        // Success is shown over the main list, not over the sending screen.
        getAlerts().showSuccess(Strings.getString(163), midlet.getListMenu());
    }

    public void onItemRemoved(Response item) {
        reason = item.reason;
    }

    public void onItemChanged(Response item) {
        reason = item.reason;
    }

    private Displayable recipientForm(FaxJob job) {
        return job.kind == 1 ? (Displayable) faxForm : mailForm;
    }

    private static String message(Exception e) {
        if (e instanceof SecurityException) {
            // A SecurityException gets its own text. Other errors show their message, or their
            // class name when there is none.
            return Strings.getString(138);
        }
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }

    private void show(Displayable d) {
        DisplayUtil.show(getDisplay(), d);
    }
}

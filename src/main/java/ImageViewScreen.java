/*
 * Shows one page of a fax job in an image viewer and lets the user switch between a reduced fit
 * view and the full-size image before handing the job to a callback. show records the page, job
 * and callback, puts up the open or use command according to the page count, and asks the document
 * manager to load the page's path with this screen as listener. A bitmap arriving in handleBitmap
 * may get a downsampled copy; the view is centred on it and the matching zoom command is added. A
 * decoded image goes to the viewer with no zoom commands, and choosing open or use releases the
 * images and passes the job on.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ImageViewScreen extends FormScreen implements CommandListener, ContentListener {
    private PhotoScreenController photos;

    private ImageViewer imageView;
    private Command useCommand;
    private Command openCommand;
    private Command fullSizeCommand;
    private Command fitCommand;
    private Bitmap zoomedImage;
    private Bitmap image;
    private FaxJob item;
    private DocumentCallback listener;
    private FaxPage source;

    public ImageViewScreen(PhotoScreenController photos) {
        super(Strings.getString(207), AppDisplay.formStyle);
        this.photos = photos;
        imageView = new ImageViewer();
        append2(imageView);
        useCommand = new Command(Strings.getString(172), Command.CANCEL, 1);
        openCommand = new Command(Strings.getString(176), Command.CANCEL, 1);
        fullSizeCommand = new Command(Strings.getString(169), Command.SCREEN, 1);
        fitCommand = new Command(Strings.getString(152), Command.SCREEN, 1);
        addCommand(openCommand);
        setCommandListener(this);
    }

    public void show(FaxPage source, FaxJob item, DocumentCallback listener) {
        this.source = source;
        this.item = item;
        this.listener = listener;
        // A job with several pages offers the open command and a single-page job the use command;
        // commandAction treats both the same way.
        if (item.getPageCount() > 1) {
            showOpenCommand();
        }
        else {
            showUseCommand();
        }
        photos.getDocumentManager().loadImage(source.path, this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == useCommand || command == openCommand) {
            // The viewer is disposed and both bitmaps are dropped before the callback runs.
            clearImages();
            listener.onDocument(item);
        }
        else if (command == fullSizeCommand) {
            showFullSizeImage();
        }
        else if (command == fitCommand) {
            showZoomedImage();
        }
    }

    private void showFullSizeImage() {
        addCommand(fitCommand);
        removeCommand(fullSizeCommand);
        imageView.setSourceAt(image, 0, 0);
    }

    private void showZoomedImage() {
        addCommand(fullSizeCommand);
        removeCommand(fitCommand);
        imageView.setSourceAt(zoomedImage, 0, 0);
    }

    private void clearImages() {
        imageView.dispose();
        image = null;
        zoomedImage = null;
    }

    private void showUseCommand() {
        addCommand(useCommand);
        removeCommand(openCommand);
    }

    private void showOpenCommand() {
        addCommand(openCommand);
        removeCommand(useCommand);
    }

    public void handleImageEvent(ImageEvent event) {
    }

    public void handleBitmap(Bitmap image) {
        // Cleared first so a zoomed copy made from an earlier image is not kept.
        zoomedImage = null;
        this.image = image;
        if (image != null) {
            int vw = imageView.getViewWidth();
            int vh = imageView.getViewHeight();
            int w = image.getWidth();
            int h = image.getHeight();
            // Whole-number ratio of image width to view width. An image 600 pixels wide in a
            // 240-pixel view gives 2 and takes factor 2, one 1000 wide gives 4 and takes factor 4,
            // and ratios below 2 keep the original only.
            int r = w / vw;
            // Images at least twice as wide as the view are downsampled by 2 or 4
            if (image instanceof BitmapData) {
                if (r >= 2) {
                    if (r <= 3) {
                        zoomedImage = ImageUtils.downsampleBits((BitmapData) image, 2);
                    }
                    else {
                        zoomedImage = ImageUtils.downsampleBits((BitmapData) image, 4);
                    }
                    // The centring below works on the size actually shown, so the zoomed copy's
                    // size replaces the original's.
                    w = zoomedImage.getWidth();
                    h = zoomedImage.getHeight();
                }
            }
            int x = 0;
            int y = 0;
            // Larger images start centred: 400 wide in a 240-wide view gives x = 80. Smaller ones
            // stay at 0.
            if (w > vw) {
                x = (w - vw) >> 1;
            }
            if (h > vh) {
                y = (h - vh) >> 1;
            }
            if (zoomedImage != null) {
                removeCommand(fitCommand);
                addCommand(fullSizeCommand);
                imageView.setSourceAt(zoomedImage, x, y);
            }
            else {
                removeCommand(fullSizeCommand);
                removeCommand(fitCommand);
                imageView.setSourceAt(this.image, x, y);
            }
        }
    }

    public void handleException(Exception e) {
    }

    /**
     * Decoded images have no zoomed copy, so both zoom commands are taken away.
     */
    public void handleDecodedImage(DecodedImage image) {
        Log.log("jpegImageReaded()");
        removeCommand(fullSizeCommand);
        removeCommand(fitCommand);
        imageView.setImageSource(image);
    }

}

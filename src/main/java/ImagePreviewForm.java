/*
 * Shows one decoded image inside a form screen as a scrollable window, with arrow markers on each
 * side that still has hidden pixels. setImage takes the image's size, fits the viewport to the
 * smaller of image and content area, and fixes the draw origin and center. It then clears the wait
 * state and requests a repaint. paintMenu copies the visible window from the image into a reused
 * pixel buffer and draws it, or draws the wait icon until an image arrives. Arrow key presses and
 * repeats go through scrollBy, which moves the window by at most 32 pixels without leaving the
 * image; clearImage releases the image and buffer.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImagePreviewForm extends FormScreen {

    /**
     * Largest scroll step in pixels; scrollBy shortens the last step so the window stops exactly
     * at the image edge.
     */
    private final int stepSize = 32;

    private int[] pixelCache = null;
    private DecodedImage imageSource;

    private Image arrowImage;
    private Image waitImage;

    // current scroll position
    private int scrollX;
    private int scrollY;

    // viewport size
    private int viewportWidth;
    private int viewportHeight;

    // amount of pixels outside the viewport
    private int clampOffsetX;
    private int clampOffsetY;

    // screen X/Y to start drawing the image to
    private int drawX;
    private int drawY;

    // dimensions
    private int availableWidth;
    private int availableHeight;
    private int imageWidth;
    private int imageHeight;
    private int centerX;
    private int centerY;
    /**
     * Volatile so a thread polling isPainted sees the write made at the end of paintMenu.
     */
    private volatile boolean painted = false; // set once the screen has been painted
    private boolean showWait;
    
    public ImagePreviewForm() {
        super("Preview", AppDisplay.previewFormStyle);

        // load arrow and wait images
        try {
            arrowImage = Image.createImage("/arrl.png");
            waitImage = Image.createImage("/wait.png");
        } catch (IOException e) {
            Log.error(e);
        }

        this.painted = false;
        this.showWait = true;
    }

    public void setImage(DecodedImage image) {
        Log.log("setImage");
        this.imageWidth = image.getWidth();
        this.imageHeight = image.getHeight();
        // 16 pixels are kept free; drawX below adds 8, leaving an 8-pixel margin on each side of
        // the image.
        this.availableWidth = this.contentWidth - 16;
        this.availableHeight = this.contentHeight;
        this.imageSource = image;
        this.scrollX = 0;

        // clamp a negative horizontal offset
        if (this.scrollX < 0) {
            this.clampOffsetX = -this.scrollX;
            this.scrollX = 0;
        } else {
            this.clampOffsetX = 0;
        }

        this.scrollY = 0;
        // clamp a negative vertical offset
        if (this.scrollY < 0) {
            this.clampOffsetY = -this.scrollY;
            this.scrollY = 0;
        } else {
            this.clampOffsetY = 0;
        }

        // The viewport never exceeds the image, so a small image is drawn at its own size. For
        // example, a 100x300 image in a 224x250 area gives a 100x250 viewport that can only scroll
        // vertically.
        this.viewportWidth = Math.min(this.imageWidth, this.availableWidth);
        this.viewportHeight = Math.min(this.imageHeight, this.availableHeight);

        this.drawX = this.contentX + this.clampOffsetX + 8;
        this.drawY = this.contentY + this.clampOffsetY;

        // The center uses the whole available area, not the viewport, so the side arrows sit at
        // the middle of the content area even for a short image.
        this.centerX = this.drawX + (this.availableWidth >> 1);
        this.centerY = this.drawY + (this.availableHeight >> 1);

        // Clearing showWait before the refresh makes the next paint draw the image instead of the
        // wait icon.
        this.showWait = false;
        DisplayUtil.refresh(this);
    }

    public boolean isPainted() {
        return this.painted;
    }

    public void showWait() {
        this.showWait = true;
    }

    public void paintMenu(Graphics g) {
        // While showWait is set the image is not drawn, even if one is present; showWait() sets
        // the flag and setImage clears it.
        if( this.showWait ) {
            g.drawImage( waitImage, this.contentWidth >> 1, this.contentHeight >> 1, Graphics.VCENTER | Graphics.HCENTER );
        } else if (this.imageSource != null) {
            if (this.pixelCache == null) {
                // Allocated once at the first paint; clearImage drops it so the next image gets a
                // buffer of its own size.
                this.pixelCache = new int[this.viewportWidth * this.viewportHeight];
            }
            try {
                // getRGB and drawRGB share one try block. If reading the window fails, nothing of
                // the image is drawn, but the border and arrows below still are.
                this.imageSource.getRGB(this.pixelCache, 0, this.viewportWidth,
                        scrollX, scrollY, this.viewportWidth, this.viewportHeight);
                // draw image
                g.drawRGB(this.pixelCache, 0, this.viewportWidth, this.drawX, this.drawY,
                        this.viewportWidth, this.viewportHeight, false);

            } catch (Exception ex) {
            }

            // draw border
            g.setColor(0x000000);
            g.drawRect(this.drawX, this.drawY, this.viewportWidth, this.viewportHeight);

            // draw scroll indicators when needed
            if (this.scrollX > 0) {
                // show left arrow
                g.drawImage(arrowImage, this.drawX, this.centerY, Graphics.VCENTER
                        | Graphics.LEFT);
            }
            // The right arrow appears only while pixels remain past the right edge. The left-arrow
            // image is drawn with transform 3 (Sprite.TRANS_ROT180) so it points right.
            if (this.scrollX + this.viewportWidth < this.imageWidth) {
                // show right arrow
                g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage
                        .getHeight(), 3, this.drawX + this.viewportWidth, this.centerY,
                        Graphics.VCENTER | Graphics.RIGHT);
            }
            // Transform 5 (Sprite.TRANS_ROT90) turns the left arrow upward; transform 6
            // (Sprite.TRANS_ROT270) below turns it downward.
            if (this.scrollY > 0) {
                // show top arrow
                g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage
                        .getHeight(), 5, this.centerX, this.drawY, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.scrollY + this.viewportHeight < this.imageHeight) {
                // show bottom arrow
                g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage
                        .getHeight(), 6, this.centerX, this.drawY + this.viewportHeight - 4,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        // The base form paints its menu after the image, on top of it; painted is set only once
        // that is done.
        super.paintMenu(g);

        this.painted = true;
    }

    /**
     * Arrow keys are consumed here only while an image is set. They return scrollBy's result, so
     * at an edge they return false without reaching the superclass.
     */
    public boolean handleMenuKeyRepeat(int type, int keyCode) {
        if (this.imageSource != null) {
            switch (keyCode) {
                case Canvas.RIGHT:
                case Canvas.LEFT:
                case Canvas.DOWN:
                case Canvas.UP:
                    return scrollBy(keyCode);
                default:
                    return super.handleMenuKeyRepeat(type, keyCode);
            }
        }

        return super.handleMenuKeyRepeat(type, keyCode);
    }

    /**
     * Same key routing as handleMenuKeyRepeat, applied to the first press.
     */
    public boolean handleMenuKeyDown(int type, int keyCode) {
        if (this.imageSource != null) {
            switch (keyCode) {
                case Canvas.RIGHT:
                case Canvas.LEFT:
                case Canvas.DOWN:
                case Canvas.UP:
                    return scrollBy(keyCode);
                default:
                    return super.handleMenuKeyDown(type, keyCode);
            }
        }

        return super.handleMenuKeyDown(type, keyCode);
    }

    /**
     * Returns true only if the window moved. Example to the right: image width 300, viewport 200
     * and scrollX 80 leave 300-280=20 hidden pixels, so the step is min(32,20)=20 and scrollX ends
     * at 100, flush with the right edge.
     */
    private boolean scrollBy(int keyCode) {
        int amount;
        switch (keyCode) {
            case Canvas.RIGHT:
                // scroll right
                if (this.scrollX + this.viewportWidth < this.imageWidth) {
                    amount = this.imageWidth - (this.scrollX + this.viewportWidth);
                    amount = Math.min(stepSize, amount);
                    this.scrollX += amount;
                    return true;
                }
                return false;
            case Canvas.LEFT:
                // scroll left
                if (this.scrollX > 0) {
                    // Moving left, the step is capped by scrollX, so scrollX 20 goes to 0 and
                    // never below.
                    amount = Math.min(stepSize, this.scrollX);
                    this.scrollX -= amount;
                    return true;
                }
                return false;
            case Canvas.DOWN:
                // scroll down
                if (this.scrollY + this.viewportHeight < this.imageHeight) {
                    amount = this.imageHeight - (this.scrollY + this.viewportHeight);
                    amount = Math.min(stepSize, amount);
                    this.scrollY += amount;
                    return true;
                }
                return false;
            // When scrollY is already 0, this case falls through to default and returns false.
            case Canvas.UP:
                // scroll up
                if (this.scrollY > 0) {
                    amount = Math.min(stepSize, this.scrollY);
                    this.scrollY -= amount;
                    return true;
                }
            default:
                return false;
        }
    }

    /**
     * Afterwards paintMenu draws neither image nor arrows unless showWait is set, and arrow keys
     * go to the superclass until setImage supplies a new image.
     */
    public void clearImage() {
        this.imageSource = null;
        this.pixelCache = null;
    }
}

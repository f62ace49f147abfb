/*
 * Draws a radio or checkbox icon to the left of a BaseItem's content. Types 1 (radio) and 2
 * (checkbox) are checkable; any other type skips the icon logic and behaves as the plain base
 * item. applyStyle looks up icon paths in the item's own style and then in the parent's.
 * initContent draws a default icon for any image still null, reserves room for the icon and
 * computes the vertical offsets that paintContent uses to draw the icon and shift the base content
 * past it. Running applyStyle before initContent lets loaded icons win, because initContent only
 * fills images that are still null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckableItem extends BaseItem{
    /**
     * The drawn default icons are static and built on first need, so every instance shares pixels
     * drawn in the colour of whichever instance created them first.
     */
    private static Image radioImage;
    private static Image radioEmptyImage;
    private static Image checkboxCrossImage;
    private static Image checkboxEmptyImage;
    private boolean checkbox;
    private Image selectedImage;
    private Image unselectedImage;
    public boolean selected;
    /**
     * Icon painted for the current state; it may be null for an unselected item when
     * noUnselectedImage is set, and then no icon is drawn.
     */
    private Image currentImage;
    private int iconWidth;
    /**
     * Extra downward shift of the base content when the icon is taller than the content.
     */
    private int offsetY;
    public boolean isCheckable;
    private int type;
    private int color;
    private boolean noUnselectedImage;
    /**
     * Top of the icon relative to the top of the content.
     */
    private int iconY;


    /**
     * Type 1 gives a radio item and 2 a checkbox; any other value leaves isCheckable false.
     */
    public CheckableItem(String label, Image img, int type, Localizer localizer) {
        super(label, img, localizer);
        this.type = type;
        this.isCheckable = type == 1 || type == 2;
        this.checkbox = type == 2;
        this.appearanceMode = 3;
    }

    public String getDefaultStyleName() {
        if(type == 1) return "radiobox";
        if(type ==2) return "checkbox";
        if(type == 3) return "listitem";
        return "popup";
    }



    /**
     * For checkable items, lays out the base content in the width left after the icon column, then
     * widens the result and, if needed, heightens it to hold the icon. Example: a 12-pixel icon
     * with a gap of 2 gives iconWidth 14, so a first line of 100 lays out the base content in 86
     * and contentWidth grows by 14.
     */
    public void initContent(int firstLineWidth, int lineWidth) {
        int offsetX = 0;
        if (!this.isCheckable) {
            super.initContent(firstLineWidth, lineWidth);
        } else {
            int imgWidth;
            if (this.selectedImage == null) {
                this.selectedImage = this.createSelectedImage();
            }

            if (this.unselectedImage == null && !this.noUnselectedImage) {
                this.unselectedImage = this.createUnselectedImage();
            }

            imgWidth = this.selectedImage.getWidth();
            // With noUnselectedImage set the unselected image may be null, so only the selected
            // image sizes the icon.
            if (!this.noUnselectedImage && this.unselectedImage.getWidth() > imgWidth) {
                imgWidth = this.unselectedImage.getWidth();
            }

            this.iconWidth = imgWidth + gap;
            offsetX = this.iconWidth;
            int iconHeight = this.selectedImage.getHeight();
            if (!this.noUnselectedImage && this.unselectedImage.getHeight() > iconHeight) {
                iconHeight = this.unselectedImage.getHeight();
            }

            super.initContent(firstLineWidth - offsetX, lineWidth - offsetX);
            super.contentWidth += offsetX;
            // Example: content 8 high with a 12-high icon gives offsetY 4 and height 12, so the
            // label sits 4 lower and its bottom lines up with the icon's. Otherwise layout bit 16
            // puts the icon at the top, bit 32 at the bottom, and the default centres it, e.g.
            // content 20 and icon 12 give iconY 4.
            if (super.contentHeight < iconHeight) {
                this.offsetY = iconHeight - super.contentHeight;
                super.contentHeight = iconHeight;
                this.iconY = 0;
            } else {
                if ((super.layout & 16) == 16) {
                    this.iconY = 0;
                } else if ((super.layout & 32) == 32) {
                    this.iconY = super.contentHeight - iconHeight;
                } else {
                    this.iconY = (super.contentHeight - iconHeight) / 2;
                }

                this.offsetY = 0;
            }

            // Picks the starting icon from the flag, so a selection made before layout shows
            // correctly.
            if (this.selected) {
                this.currentImage = this.selectedImage;
            } else {
                this.currentImage = this.unselectedImage;
            }
        }

    }

    /**
     * Returns the shared selected icon and draws it only once. A checkbox gets a 12x12
     * double-outlined square crossed by both diagonals. A radio gets an 11x11 square filled with
     * the colour, a white disc and a smaller filled dot in the middle.
     */
    private Image createSelectedImage() {
        Graphics g;
        if (this.checkbox) {
            if (checkboxCrossImage == null) {
                checkboxCrossImage = Image.createImage(12, 12);
                g = checkboxCrossImage.getGraphics();
                g.setColor(this.color);
                g.drawRect(0, 0, 11, 11);
                g.drawRect(1, 1, 9, 9);
                g.drawLine(0, 0, 11, 11);
                g.drawLine(11, 0, 0, 11);
            }

            return checkboxCrossImage;
        } else {
            if (radioImage == null) {
                radioImage = Image.createImage(11, 11);
                g = radioImage.getGraphics();
                g.setColor(this.color);
                g.fillRect(0, 0, 12, 12);
                g.setColor(16777215);
                g.fillArc(1, 1, 9, 9, 0, 360);
                g.setColor(this.color);
                g.fillArc(3, 3, 5, 5, 0, 360);
            }

            return radioImage;
        }
    }

    /**
     * Draws the same shapes as createSelectedImage without the cross or the centre dot, also built
     * once and shared.
     */
    private Image createUnselectedImage() {
        Graphics g;
        if (this.checkbox) {
            if (checkboxEmptyImage == null) {
                checkboxEmptyImage = Image.createImage(12, 12);
                g = checkboxEmptyImage.getGraphics();
                g.setColor(this.color);
                g.drawRect(0, 0, 11, 11);
                g.drawRect(1, 1, 9, 9);
            }

            return checkboxEmptyImage;
        } else {
            if (radioEmptyImage == null) {
                radioEmptyImage = Image.createImage(11, 11);
                g = radioEmptyImage.getGraphics();
                g.setColor(this.color);
                g.fillRect(0, 0, 12, 12);
                g.setColor(16777215);
                g.fillArc(1, 1, 9, 9, 0, 360);
            }

            return radioEmptyImage;
        }
    }

    /**
     * Draws the icon at the left edge, iconY down. It then moves x, the left border and y so that
     * the base class paints its content right of the icon and offsetY lower.
     */
    public void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        if (this.isCheckable) {
            if (this.currentImage != null) {
                g.drawImage(this.currentImage, x, y + this.iconY, Graphics.TOP | Graphics.LEFT);
            }

            x += this.iconWidth;
            // The left border moves past the icon with the label.
            leftBorder += this.iconWidth;
            y += this.offsetY;
        }

        super.paintContent(x, y, leftBorder, rightBorder, g);
    }

    /**
     * Reads icon paths from the item's style, falling back to the parent's style when a key gives
     * null. Keys 11 and 12 give a radio item's selected and unselected icons, and keys 9 and 10 a
     * checkbox's. The value none for an unselected key sets noUnselectedImage, which nothing here
     * clears.
     */
    public void applyStyle(Localizer localizer) {
        super.applyStyle(localizer);
        if (this.isCheckable) {
            Localizer group = null;
            if (super.parent != null) {
                group = super.parent.style;
            }

            String val;
            if (this.type == 1) {
                val = localizer.getString(11);
                if (val == null && group != null) {
                    val = group.getString(11);
                }

                this.loadIcon(val, false);
            }

            if (this.type == 1) {
                val = localizer.getString(12);
                if ("none".equals(val)) {
                    this.noUnselectedImage = true;
                } else {
                    if (val == null && group != null) {
                        val = group.getString(12);
                    }

                    this.loadIcon(val, true);
                }
            }

            if (this.type == 2) {
                val = localizer.getString(9);
                if (val == null && group != null) {
                    val = group.getString(9);
                }

                this.loadIcon(val, false);
            }

            if (this.type == 2) {
                val = localizer.getString(10);
                if ("none".equals(val)) {
                    this.noUnselectedImage = true;
                } else {
                    if (val == null && group != null) {
                        val = group.getString(10);
                    }

                    this.loadIcon(val, true);
                }
            }
        }

    }

    /**
     * A null path or a failed load leaves the field unchanged, so initContent later draws a
     * default if the field is still null.
     */
    private void loadIcon(String path, boolean unselected) {
        if (path != null) {
            try {
                if (unselected) {
                    this.unselectedImage = AppDisplay.loadImage(path, this, true);
                } else {
                    this.selectedImage = AppDisplay.loadImage(path, this, true);
                }
            } catch (IOException ignored) {
                return;
            }

        }
    }

    /**
     * Updates the flag and the icon that paintContent uses; the layout computed by initContent
     * stays as it is.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        if (selected) {
            this.currentImage = this.selectedImage;
        } else {
            this.currentImage = this.unselectedImage;
        }
    }

    public void toggle() {
        this.setSelected(!this.selected);
    }

    /**
     * Copies only the style reference from the other component.
     */
    public void copyFrom(Component c) {
        super.style = c.style;
    }
}

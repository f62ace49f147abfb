/*
 * Fills a rectangle with an optional solid color and then repeats one image across it, as a full
 * grid, a single row or a single column. Placement within the rectangle is set by Graphics anchor
 * bits. The image is loaded on the first paint and kept until releaseImage clears it, after which
 * the next paint loads it again.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledImagePainter extends Background {
    private int horizontalGap;
    /**
     * Graphics anchor bits: HCENTER 1, VCENTER 2, RIGHT 8 and BOTTOM 32 are tested. In row and
     * column modes the same value is also passed as the drawing anchor.
     */
    private int alignment;
    private int tileMode;
    private int verticalGap;
    private String imagePath;
    private int backgroundColor;
    /**
     * When set, an extra tile is added whenever the whole tiles fall short of the width or height.
     */
    private boolean includeEdge;
    private Image image;
    private boolean imageLoaded;
    private int offsetX;
    private int offsetY;

    public TiledImagePainter(int backgroundColor, String imagePath, int tileMode, int alignment,
                             int horizontalGap, int verticalGap, boolean includeEdge, int offsetX, int offsetY) {
        this.horizontalGap = horizontalGap;
        this.verticalGap = verticalGap;
        this.backgroundColor = backgroundColor;
        this.imagePath = imagePath;
        this.tileMode = tileMode;
        this.alignment = alignment;
        this.includeEdge = includeEdge;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void paint(int x, int y, int width, int height, Graphics g) {
        if (!imageLoaded) {
            // Loading is tried only once. An IOException leaves image null, so only the color is
            // painted until releaseImage resets the flag.
            try {
                image = AppDisplay.loadImage(imagePath, this, false);
            } catch (IOException e) {
            }

            imageLoaded = true;
        }

        // A color of -1 means no fill. The fill reaches one pixel past width and height.
        if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            g.fillRect(x, y, width + 1, height + 1);
        }

        x += offsetX;
        y += offsetY;
        if (image != null) {
            int tileWidth = image.getWidth() + horizontalGap;
            int tileHeight = image.getHeight() + verticalGap;
            // columns and rows hold the tile count minus one, because the loops run up to them
            // inclusive. Example: an image 20 wide with gap 5 and width 100 gives tileWidth 25,
            // columns 3 and tiledWidth 95; with includeEdge a fifth tile brings it to 120.
            int columns = (width + horizontalGap) / tileWidth - 1;
            if (columns < 0) {
                columns = 0;
            }

            int tiledWidth = tileWidth - horizontalGap + columns * tileWidth;
            if (tiledWidth < width && includeEdge) {
                ++columns;
                tiledWidth += tileWidth;
            }

            int rows = (height + verticalGap) / tileHeight - 1;
            if (rows < 0) {
                rows = 0;
            }

            int tiledHeight = tileHeight - verticalGap + rows * tileHeight;
            if (tiledHeight < height && includeEdge) {
                ++rows;
                tiledHeight += tileHeight;
            }

            int drawX;
            int drawY;
            int row;
            int column;
            // Mode 1 draws the full grid, shifting the block so it is centered or flush right or
            // bottom. Anchor 20 is TOP | LEFT.
            if (tileMode == 1) {
                if ((alignment & 2) == 2) {
                    y += (height - tiledHeight) / 2;
                } else if ((alignment & 32) == 32) {
                    y += height - tiledHeight;
                }

                if ((alignment & 1) == 1) {
                    x += (width - tiledWidth) / 2;
                } else if ((alignment & 8) == 8) {
                    x += width - tiledWidth;
                }

                drawX = x;
                drawY = y;

                for (row = 0; row <= rows; ++row) {
                    for (column = 0; column <= columns; ++column) {
                        g.drawImage(image, drawX, drawY, 20);
                        drawX += tileWidth;
                    }

                    drawY += tileHeight;
                    drawX = x;
                }
            } else if (tileMode == 2) {
                // Mode 2 draws one row using alignment as the anchor. The horizontal shift adds
                // half or a whole image width because the anchor sits at the image's center or
                // right edge.
                if ((alignment & 1) == 1) {
                    x += (width - tiledWidth) / 2 + (tileWidth - horizontalGap) / 2;
                } else if ((alignment & 8) == 8) {
                    x += width - tiledWidth + tileWidth - horizontalGap;
                }

                if ((alignment & 2) == 2) {
                    // Vertically, the anchor point is simply the middle or the bottom edge of the
                    // area.
                    y += height / 2;
                } else if ((alignment & 32) == 32) {
                    y += height;
                }

                drawX = x;

                for (column = 0; column <= columns; ++column) {
                    g.drawImage(image, drawX, y, alignment);
                    drawX += tileWidth;
                }
            } else {
                // Any other mode draws one column, mirroring mode 2: x is the area's center or
                // right edge, and y is shifted the way the row's x is.
                if ((alignment & 1) == 1) {
                    x += width / 2;
                } else if ((alignment & 8) == 8) {
                    x += width;
                }

                if ((alignment & 2) == 2) {
                    y += (height - tiledHeight) / 2 + (tileHeight - verticalGap) / 2;
                } else if ((alignment & 32) == 32) {
                    y += height - tiledHeight + tileHeight - verticalGap;
                }

                drawY = y;

                for (row = 0; row <= rows; ++row) {
                    g.drawImage(image, x, drawY, alignment);
                    drawY += tileHeight;
                }
            }
        }

    }

    public void releaseImage() {
        // The next paint loads the image again.
        imageLoaded = false;
        image = null;
    }

    public TiledImagePainter() {
    }
}

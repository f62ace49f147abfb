/*
 * Draws a progress bar with a definite and an indefinite mode. In definite mode value is clamped
 * to 0 to maxValue and shown as a proportional solid fill, a clipped fill image or a prebuilt
 * buffer, with an optional numeric label at the left, right or centre. In indefinite mode value is
 * a state code from 0 to 3: states 0 and 1 reset the offset, 2 animates stripes through
 * UpdateThread while the gauge is shown, and 3 advances the offset by one per setValue call.
 * initContent must run first: it sets the size, maxValue for indefinite gauges and the buffer that
 * setValue and painting use.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Gauge extends Component {

    private static int defaultStep = 1;
    private int value;
    private String valueText;
    private int maxValue;
    private boolean interactive;
    private int fillColor;
    /**
     * 0 paints a solid rectangle directly; 1 builds a striped buffer; any other value builds a
     * plain filled buffer.
     */
    private int fillMode;
    private int gap;
    private int segmentWidth;
    private int segmentColor;
    private Image fillImage;
    /**
     * Vertical offset of the fill image inside a requested height.
     */
    private int imageY;
    /**
     * Holds either the indefinite frame or the definite fill, depending on mode.
     */
    private Image buffer;
    private boolean indefinite;
    /**
     * Animation position in pixels; in state 3 it also counts steps up to maxValue.
     */
    private int offset;
    private boolean showLabel;
    private int labelColor;
    private Font labelFont;
    private int labelWidth;
    private int labelAlign;
    /**
     * True between showNotify and hideNotify, so entering state 2 registers with UpdateThread only
     * while shown.
     */
    private boolean animating;
    /** The bar's size, handed to the layout as the content size. */
    private int itemWidth;
    private int itemHeight;

    public void setValue(int value) {
        if (indefinite) {
            // Leaving state 2 unregisters from UpdateThread so animation stops.
            if (this.value == 2 && value != 2) {
                UpdateThread.unregister(this);
            }
            if (value == 0) {
                offset = 0;
            } else if (value == 2) {
                if (animating && this.value != 2) {
                    UpdateThread.register(this);
                }
            } else if (value == 1) {
                offset = 0;
            } else if (value == 3) {
                // Wraps past maxValue: with no fill image maxValue is 20, so offset runs 0 to 20
                // and back to 0.
                offset++;
                if (offset > maxValue) {
                    offset = 0;
                }
            } else {
                throw new IllegalArgumentException();
            }
        } else if (value < 0) {
            value = 0;
        } else if (value > maxValue) {
            value = maxValue;
        }
        this.value = value;
        valueText = Integer.toString(value);
        // Buffers are rebuilt only after layout (valid) and when no renderer draws the gauge.
        if (renderer == null && super.valid) {
            if (indefinite) {
                updateBuffer();
            } else if (fillImage == null && fillMode != 0) {
                createFillImage();
            }
        }
        if (super.valid) {
            repaint();
        }
    }

    private void createFillImage() {
        // Percent is taken first with integer division: value 3, maxValue 10, itemWidth 110,
        // labelWidth 10 gives 30 then 30 pixels.
        int fillWidth = value * 100 / maxValue * (itemWidth - labelWidth) / 100;
        if (fillWidth == 0) {
            // Image.createImage rejects a zero width, so an empty gauge still gets a one-pixel
            // image.
            fillWidth = 1;
        }
        buffer = Image.createImage(fillWidth, itemHeight);
        Graphics g = buffer.getGraphics();
        if (fillImage != null) {
            int imageWidth = fillImage.getWidth();
            for (int x = 0; x < fillWidth; x += imageWidth) {
                g.drawImage(fillImage, x, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else if (fillMode == 1) {
            g.setColor(fillColor);
            g.fillRect(0, 0, fillWidth, itemHeight);
            g.setColor(segmentColor);
            // Stripes start at gap and repeat every segmentWidth + gap: gap 2, segmentWidth 4 puts
            // them at 2, 8, 14 and so on.
            for (int pos = gap; pos < fillWidth; pos += segmentWidth + gap) {
                g.fillRect(pos, 0, segmentWidth, itemHeight);
            }
        } else {
            g.setColor(fillColor);
            g.fillRect(0, 0, fillWidth, itemHeight);
        }
    }

    /**
     * Requires buffer, which initContent creates for indefinite gauges.
     */
    private void updateBuffer() {
        Graphics g = buffer.getGraphics();
        if (value == 0 || value == 1) {
            g.setColor(segmentColor);
            g.fillRect(0, 0, itemWidth, itemHeight);
        } else if (value == 2) {
            g.setColor(fillColor);
            g.fillRect(0, 0, itemWidth, itemHeight);
            g.setColor(segmentColor);
            int step = gap + segmentWidth;
            // Starting one stride left of offset lets a stripe slide in from the left edge; step
            // 6, offset 3 draws at -3, 3, 9 and on.
            for (int x = offset - step; x < itemWidth; x += step) {
                g.fillRect(x, 0, segmentWidth, itemHeight);
            }
        } else {
            // The filled span grows with offset: offset 5, maxValue 20, itemWidth 100 gives 25
            // pixels of gap-wide marks.
            int fillEnd = offset * 100 / maxValue * itemWidth / 100;
            g.setColor(segmentColor);
            g.fillRect(0, 0, itemWidth, itemHeight);
            g.setColor(fillColor);
            int step = gap + segmentWidth;
            for (int x = 0; x < fillEnd; x += step) {
                g.fillRect(x, 0, gap, itemHeight);
            }
        }
    }

    public void paintContent(int x, int y, int left, int right, Graphics g) {
        if (showLabel && labelAlign == 0) {
            g.setFont(labelFont);
            g.setColor(labelColor);
            g.drawString(valueText, x, y, Graphics.TOP | Graphics.LEFT);
            // A left label shifts the bar right by its reserved width.
            x += labelWidth;
        }
        if (indefinite) {
            if (fillImage != null) {
                // The image slides with offset; animateBackground wraps offset to minus the image
                // width so it re-enters from the left.
                g.drawImage(fillImage, x + offset, y + imageY, Graphics.TOP
                        | Graphics.LEFT);
            } else if (buffer != null) {
                g.drawImage(buffer, x, y + imageY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (fillImage != null) {
                if (value != 0) {
                    // Only a proportional width of the image is shown, through a clip that is
                    // restored afterwards: width 80, value 5, maxValue 10 shows 40 pixels.
                    int fillW = fillImage.getWidth() * value / maxValue;
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    g.clipRect(x, clipY, fillW, clipHeight);
                    g.drawImage(fillImage, x, y + imageY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            } else if (fillMode == 0) {
                g.setColor(fillColor);
                // The extra pixel in each size makes an empty gauge still paint a one-pixel
                // sliver.
                g.fillRect(x, y, (itemWidth - labelWidth) * value / maxValue + 1, itemHeight + 1);
            } else {
                g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (showLabel) {
            if (labelAlign == 1) {
                g.setFont(labelFont);
                g.setColor(labelColor);
                g.drawString(valueText, right, y, Graphics.TOP | Graphics.RIGHT);
            } else if (labelAlign == 2) {
                g.setFont(labelFont);
                g.setColor(labelColor);
                // Centres the label on the midpoint of left and right.
                g.drawString(valueText, left + (right - left >> 1), y,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public void initContent(int availWidth, int maxWidth) {
        labelWidth = 0;
        int labelHeight = 0;
        if (indefinite) {
            // Indefinite gauges never show a label, so labelWidth stays 0 for them.
            showLabel = false;
        }
        if (showLabel) {
            if (labelFont == null) {
                labelFont = Font.getDefaultFont();
            }
            labelHeight = labelFont.getHeight();
            // Room is reserved for the widest value, maxValue's digits, plus the inherited gap,
            // not this class's gap field.
            labelWidth = labelFont.stringWidth(maxValue + "") + super.gap;
        }
        // A positive requestedHeight fixes the height. With the vertical layout bits 0x30 at 0x20,
        // a fill image is bottom-aligned within that height; at 0x30 it is centred.
        if (requestedHeight > 0) {
            itemHeight = requestedHeight;
            if (fillImage != null) {
                int height = fillImage.getHeight();
                if ((layout & 0x30) == 0x20) {
                    imageY = requestedHeight - height;
                } else if ((layout & 0x30) == 0x30) {
                    imageY = (requestedHeight - height) / 2;
                }
            }
        } else if (fillImage != null) {
            itemHeight = fillImage.getHeight();
        } else {
            itemHeight = 10;
        }
        if (itemHeight < labelHeight) {
            itemHeight = labelHeight;
        }
        // Width comes from the first match: the fill image's own width, a requested width, expand,
        // the 0x400 layout bit, then the available width.
        if (fillImage != null && !indefinite && requestedWidth == 0) {
            itemWidth = fillImage.getWidth() + labelWidth;
        } else if (requestedWidth > 0) {
            itemWidth = requestedWidth + labelWidth;
        } else if (expand) {
            itemWidth = maxWidth;
        } else if ((layout & 0x400) == 0x400) {
            // Layout bit 0x400 gives a third of the maximum width, at least 10 pixels.
            itemWidth = Math.max(maxWidth / 3, 10);
        } else {
            itemWidth = availWidth;
        }
        if (indefinite) {
            if (fillImage != null) {
                // States 0 and 2 count pixels across the width; other states count how many image
                // widths fit.
                if (value == 0 || value == 2) {
                    maxValue = itemWidth;
                } else {
                    maxValue = itemWidth / fillImage.getWidth();
                }
            } else {
                maxValue = 20;
            }
            int bufWidth = itemWidth - labelWidth;
            int bufHeight = itemHeight;
            // A zero or negative buffer size is refused before Image.createImage is called.
            if (bufWidth <= 0 || bufHeight <= 0) {
                throw new IllegalArgumentException();
            }
            buffer = Image.createImage(bufWidth, bufHeight);
            updateBuffer();
        } else if (fillImage == null && fillMode != 0) {
            createFillImage();
        }
        contentWidth = itemWidth;
        contentHeight = itemHeight;
    }

    public String getDefaultStyleName() {
        return "gauge";
    }

    public void applyStyle(Localizer localizer) {
        super.applyStyle(localizer);
        // Label font and colour come from the style unless maxValue is -1.
        if (maxValue != -1) {
            if (localizer.font != null) {
                labelFont = localizer.font;
            }
            labelColor = localizer.getFontColor();
        }
    }

    public boolean handleKeyPressed(int keyCode, int gameAction) {
        if (!interactive) {
            return false;
        } else if (gameAction == Canvas.RIGHT) {
            // At either limit the key is still reported as handled, with no change to the value.
            if (value < maxValue) {
                setValue(++value);
                requestFocus();
                return true;
            }
            return true;
        } else if (gameAction == Canvas.LEFT) {
            if (value > 0) {
                setValue(--value);
                requestFocus();
                return true;
            }
            return true;
        }
        return false;
    }

    public boolean animateBackground() {
        boolean visible = super.animateBackground();
        // With a renderer only the base class animation applies.
        if (renderer != null) {
            return visible;
        } else if (indefinite && value == 2 && super.valid) {
            offset++;
            if (fillImage == null) {
                // Without an image the offset wraps after one stripe period, which repeats the
                // same pattern seamlessly.
                if (offset > gap + segmentWidth) {
                    offset = 0;
                }
                updateBuffer();
            } else if (offset > maxValue) {
                offset = -fillImage.getWidth();
            }
            // Returns true on every step it moved the offset.
            return true;
        }
        return visible;
    }

    public void hideNotify() {
        super.hideNotify();
        // Pairs with showNotify so a hidden state-2 gauge is not kept in UpdateThread.
        if (indefinite && value == 2) {
            UpdateThread.unregister(this);
        }
        animating = false;
    }

    public void showNotify() {
        super.showNotify();
        if (indefinite && value == 2) {
            UpdateThread.register(this);
        }
        animating = true;
    }

}

/*
 * Draws entries as a grid of two columns by two rows of thumbnail views. It adds a scroll bar when
 * there are more than four entries, shows a wait picture while loading and shows a message when
 * the list is empty. cells holds one view per visible slot, filled from items starting at offset;
 * cursor is the highlighted slot and moves together with selectedIndex, the entry's index in
 * items. handleTraverse moves both and scrolls a row at a time by rotating the cell views, so only
 * the row that comes into view is reloaded. Fire adds or removes the highlighted entry in the
 * owner's selection job, and applyStyle supplies the grid size, font and text colour used in
 * painting.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A 2x2 grid of photos
public class PageGridScreen extends BaseCustomItem {
    private AppContext owner;
    private PhotoScreenController model;
    private int gridWidth;
    private int gridHeight;
    /**
     * Shared by all grids and loaded once; an IOException while loading is swallowed and leaves it
     * null.
     */
    private static Image waitImage;
    /**
     * Built on the first paint of a highlighted cell and reused afterwards, so it keeps that first
     * cell size.
     */
    private Image selectionImage;
    public Font font;
    public int color;
    private boolean initialized = false;
    /**
     * True from construction and again after showLoading until setItems runs; while true,
     * paintContent shows only the wait picture and the loading text.
     */
    private boolean waiting = true;
    private String emptyText;
    private String loadingText;
    private TimestampedEntry[] items;
    private int itemCount = 0;
    private int selectedIndex = 0;
    /**
     * Index in items of the entry in slot 0. It starts at 0 and only moves by two or to a value
     * that keeps it a multiple of columns, so every screen starts on a row boundary.
     */
    private int offset;
    private int columns = 2;
    private int rows = 2;
    private int spacing = 1;
    private int cellCount = rows * columns;
    /**
     * Slot 0 to 3 of the highlighted cell, counted row by row, so cursor / columns is its row and
     * cursor % columns its column.
     */
    private int cursor = 0;
    /**
     * Holds one row of views while the rotate methods move rows around.
     */
    private ThumbnailView[] scratchCells = new ThumbnailView[columns];
    /**
     * Slot i shows the entry i places after offset, or is null past the last item.
     */
    private ThumbnailView[] cells = new ThumbnailView[cellCount];

    static {
        try {
            waitImage = Image.createImage("/wait.png");
        }
        catch (IOException e) {
        }
    }

    public PageGridScreen(AppContext owner) {
        super(null, AppDisplay.PAGE_GRID_STYLE);
        this.owner = owner;
        model = owner.getHost();
        loadingText = Strings.getString(64);
        emptyText = Strings.getString(203);
    }

    /**
     * Only marks the flag; gridWidth and gridHeight come from applyStyle, not from this.
     */
    private void ensureInitialized() {
        initialized = true;
    }

    public int getGridWidth() {
        if (!initialized) {
            ensureInitialized();
        }
        return gridWidth;
    }

    public int getGridHeight() {
        if (!initialized) {
            ensureInitialized();
        }
        return gridHeight;
    }

    /**
     * The item's preferred size is the styled values kept in gridWidth and gridHeight.
     */
    public int computeWidth(int availableWidth) {
        return getGridWidth();
    }

    public int computeHeight(int availableHeight) {
        return getGridHeight();
    }

    /**
     * Draws one of three states: the wait picture with loading text while waiting, the empty text
     * when there are no items, or the grid. The original graphics colour is restored at the end.
     */
    public void paintContent(Graphics g, int w, int h) {
        int oldColor = g.getColor();
        if (waiting) {
            int viewWidth = waitImage.getWidth();
            int viewHeight = waitImage.getHeight();
            int lineHeight = font.getHeight();
            // The picture and one line of text are centred as a block, with a blank line between
            // them. A 32-pixel picture and a 16-pixel font in a 200-pixel item give a 64-pixel
            // block, y = 68, and text at 68 + 32 + 16 = 116.
            int viewBottomY = viewHeight + lineHeight * 2;
            int x = (w - viewWidth) >> 1;
            int y = (h - viewBottomY) >> 1;
            g.drawImage(waitImage, x, y, Graphics.LEFT | Graphics.TOP);
            x = (w - font.stringWidth(loadingText)) >> 1;
            y += viewHeight;
            y += lineHeight;
            g.setColor(color);
            g.setFont(font);
            g.drawString(loadingText, x, y, Graphics.LEFT | Graphics.TOP);
        }
        else if (itemCount == 0) {
            g.setColor(color);
            g.setFont(font);
            int textWidth = font.stringWidth(emptyText);
            int x = (w - textWidth) >> 1;
            int y = (h - font.getHeight()) >> 1;
            g.drawString(emptyText, x, y, Graphics.LEFT | Graphics.TOP);
        }
        else {
            int oldTX = g.getTranslateX();
            int oldTY = g.getTranslateY();
            // Grid position of the highlighted slot, compared with each cell below.
            int row = cursor / columns;
            int col = cursor % columns;
            int marginTop = 0;
            int marginLeft = 0;
            int marginRight = 9;
            int scrollBarWidth = 4;
            if (itemCount > cellCount) {
                // Number of grid rows, rounded up: 7 items make 4 rows. scale is pixels per row,
                // the thumb spans the two visible rows and starts at the first visible row, offset
                // / 2. With h = 200, scale is 198 / 4 = 49.5, the thumb is 99 pixels long, and
                // offset 2 places it at 49.
                int pageCount = (itemCount + 1) / rows;
                // Draw the scroll bar on the right side of the screen
                int scrollBarHeight = 2;
                float scale = (h - scrollBarHeight * 1.0f) / pageCount;
                int y = (int)(scale * scrollBarHeight);
                // Both the thumb length and its start are clamped so the thumb stays within h - 2.
                if (y > h - scrollBarHeight) {
                    y = h - scrollBarHeight;
                }
                int barY = (int)(scale * (offset >> 1));
                if (barY + y > h - scrollBarHeight) {
                    barY = h - scrollBarHeight - y;
                }
                int barX = w - marginRight;
                g.setColor(0x00fba34a);
                g.fillRect(barX + scrollBarHeight - 1, marginTop + 1 + barY, scrollBarWidth, y);
                g.setColor(0x0000467f);
                g.drawRect(barX, marginTop, scrollBarWidth + 1, h - scrollBarHeight);
            }
            int rowGap = 0;
            int columnGap = 0;
            int paddingRight = 4;
            int paddingLeft = 4;
            // The two cells share the width left after the right margin and padding: w = 240 gives
            // (240 - 17) / 2 = 111 pixels each. Each row takes half the height.
            int cellWidth = (w - (marginRight + paddingLeft + columnGap + paddingRight)) >> 1;
            int cellHeight = (h - rowGap) >> 1;
            g.setColor(0x00154165);
            int index = offset;
            int cursorRow = 0;
            int cursorCol = 0;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            boolean isCursor = false;
            for (int i = 0; i < rows; ++i) {
                // Here x is the row's vertical position and y the column's horizontal one, so the
                // drawing calls pass y before x. The left column starts at 4 (paddingLeft) and the
                // right one at 4 + cellWidth.
                int x = marginTop + i * (cellHeight + rowGap);
                for (int j = 0; j < columns; ++j) {
                    int y = marginLeft + j * (cellWidth + columnGap);
                    y += paddingLeft;
                    // Stops filling once items run out. This ends only the inner loop, but index
                    // stays at itemCount, so the next row stops at once too.
                    if (index == itemCount) {
                        break;
                    }
                    isCursor = false;
                    if (i == row && j == col) {
                        isCursor = true;
                        if (selectionImage == null) {
                            // The highlight is 10 pixels narrower than the cell and drawn inset by
                            // 5, with a rounded outline over it.
                            selectionImage = createSelectionImage(cellWidth - 10, cellHeight);
                        }
                        g.drawImage(selectionImage, y + 5, x, Graphics.LEFT | Graphics.TOP);
                        g.setColor(0x00b0cfe9);
                        g.drawRoundRect(y + 5, x, cellWidth - 10, cellHeight, 8, 8);
                    }
                    int cellIndex = j + (i * columns);
                    // Each view paints in its own coordinates, clipped to the cell. Translating by
                    // the old origin minus the current one and restoring the saved clip undo this
                    // before the next cell.
                    if (cellIndex < cells.length && cells[cellIndex] != null) {
                        g.translate(y, x);
                        g.setClip(0, 0, cellWidth, cellHeight);
                        cells[cellIndex].paint(g, cellWidth, cellHeight, isCursor);
                        g.translate(oldTX - g.getTranslateX(), oldTY - g.getTranslateY());
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    ++index;
                }
            }
        }
        g.setColor(oldColor);
    }

    /**
     * Builds a vertical gradient from (red1, green1, blue1) toward (red2, green2, blue2) over rows
     * 4 to height - 4, then caps the top and bottom 4 pixels with rounded bars in the end colours.
     * For height 100, red falls 0.56 per row, so row 50 has red 232 - 28 = 204.
     */
    private Image createSelectionImage(int width, int height) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        int red1 = 0xe8;
        int red2 = 0xb0;
        int green1 = 0xf5;
        int green2 = 0xcf;
        int blue1 = 0xfd;
        int blue2 = 0xe9;
        int median = height >> 1;
        double red = (red1 - red2) / (height * 1.0);
        double green = (green1 - green2) / (height * 1.0);
        double blue = (blue1 - blue2) / (height * 1.0);
        for (int y = 4; y < height - 3; ++y) {
            int r = (int)(red1 - red * y);
            int gr = (int)(green1 - green * y);
            int b = (int)(blue1 - blue * y);
            g.setColor(r, gr, b);
            g.drawLine(0, y, width, y);
        }
        g.setColor(red1, green1, blue1);
        g.fillRoundRect(0, 0, width, 4, 8, 8);
        g.setColor(red2, green2, blue2);
        g.fillRoundRect(0, height - 4, width, 4, 8, 8);
        // Returns an immutable copy of the drawn image.
        return Image.createImage(image);
    }

    public void resetCursor() {
        cursor = selectedIndex = 0;
    }

    /**
     * Shows the wait picture until setItems runs, with the highlight back on the first slot.
     */
    public void showLoading() {
        waiting = true;
        cursor = selectedIndex = 0;
        repaint();
    }

    /**
     * A null array is treated as an empty list; offset returns to the first row and every slot is
     * reloaded.
     */
    public void setItems(TimestampedEntry[] items) {
        waiting = false;
        this.items = items;
        if (items != null) {
            itemCount = items.length;
            offset = 0;
        }
        else {
            itemCount = offset = 0;
        }
        loadCells(offset, 0, cells.length);
        repaint();
    }

    private void reloadCells() {
        loadCells(offset, 0, cells.length);
    }

    /**
     * Used after offset has moved back one row. Slots [A, B, C, D] become [C, D, A, B], so the old
     * top row drops to the bottom and keeps its content. The reused views now on top load
     * items[offset] and items[offset + 1].
     */
    private void rotateCellsBackward() {
        System.arraycopy(cells, cells.length - columns, scratchCells, 0, columns);
        System.arraycopy(cells, 0, cells, columns, cells.length - columns);
        System.arraycopy(scratchCells, 0, cells, 0, columns);
        loadCells(offset, 0, columns);
    }

    /**
     * The mirror case, after offset has advanced one row. [A, B, C, D] becomes [C, D, A, B], so
     * the old bottom row rises to the top. The reused views now in the bottom row load
     * items[offset + 2] and items[offset + 3].
     */
    private void rotateCellsForward() {
        System.arraycopy(cells, 0, scratchCells, 0, columns);
        System.arraycopy(cells, columns, cells, 0, cells.length - columns);
        System.arraycopy(scratchCells, 0, cells, cells.length - columns, columns);
        loadCells(offset + cells.length - columns, cells.length - columns, cells.length);
    }

    /**
     * The offset parameter shadows the field: slot start shows items[offset] and each later slot
     * the next entry, while slots past the last item are set to null. Existing views are reused
     * and only missing ones are created.
     */
    private void loadCells(int offset, int start, int end) {
        for (int i = start; i < end; ++i) {
            if (offset >= itemCount) {
                cells[i] = null;
            }
            else {
                if (cells[i] == null) {
                    cells[i] = new ThumbnailView(model, this);
                }
                cells[i].setImageFile(items[offset]);
            }
            ++offset;
        }
    }

    /**
     * Moves the highlight only when there are at least two items. It wraps from either end to the
     * other and scrolls one row when the highlight leaves the visible grid; the key is always
     * consumed.
     */
    public boolean handleTraverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        if (itemCount > 1) {
            if (dir == Canvas.LEFT) {
                --selectedIndex;
                --cursor;
                // LEFT from the first item wraps to the last. With fewer than four items all of
                // them fit, so cursor equals that index. Otherwise the last screen is shown: an
                // even count fills its last row, so 8 items give offset 4 and cursor 3; an odd
                // count leaves one item there, so 7 items give offset 4 and cursor 2 on items[6].
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                    if (itemCount < cellCount) {
                        offset = 0;
                        cursor = selectedIndex;
                    }
                    else {
                        if (itemCount % 2 == 0) {
                            offset = itemCount - cellCount;
                            cursor = 3;
                        }
                        else {
                            offset = itemCount - cellCount + 1;
                            cursor = 2;
                        }
                    }
                    reloadCells();
                }
                else {
                    // Leaving the left slot of the top row moves to the right slot one row up.
                    // Offset 2, cursor 0 and selectedIndex 2 become offset 0, cursor 1 and
                    // selectedIndex 1, and only the top row is reloaded.
                    if (cursor < 0) {
                        cursor = columns - 1;
                        offset -= columns;
                        rotateCellsBackward();
                    }
                }
            }
            else if (dir == Canvas.RIGHT) {
                ++selectedIndex;
                ++cursor;
                // RIGHT past the last item wraps to the first screen.
                if (selectedIndex > itemCount - 1) {
                    selectedIndex = 0;
                    cursor = offset = 0;
                    reloadCells();
                }
                else {
                    // Leaving the last slot scrolls one row down: offset 0 and selectedIndex 3
                    // become offset 2 and selectedIndex 4 at cursor 2.
                    if (cursor == cellCount) {
                        cursor -= columns;
                        offset += columns;
                        rotateCellsForward();
                    }
                }
            }
            else if (dir == Canvas.DOWN) {
                // From the top row, DOWN goes to the slot below, or to the slot before it when the
                // bottom row ends early. With 3 items, index 1 moves to index 2 at slot 2; with
                // only two items nothing moves.
                if (cursor < 2) {
                    if (itemCount > 2) {
                        selectedIndex += 2;
                        cursor += 2;
                        if (selectedIndex > itemCount - 1) {
                            --selectedIndex;
                            --cursor;
                        }
                    }
                }
                else {
                    // From the bottom row, DOWN wraps to the first screen in the same column when
                    // the highlight is on the last row of items. That means the last item, or the
                    // second-to-last when an even count fills that row.
                    if (selectedIndex == itemCount - 1 || (selectedIndex == itemCount - 2 && itemCount % 2 == 0)) {
                        selectedIndex = offset = 0;
                        cursor = ((cursor % 2) == 0) ? 0 : 1;
                        reloadCells();
                    }
                    else {
                        // Otherwise the grid scrolls one row and the highlight stays in the bottom
                        // row, landing on the item before when the one below does not exist. With
                        // 7 items, offset 2 and index 5 become offset 4 and index 6 at slot 2.
                        offset += 2;
                        selectedIndex += 2;
                        if (selectedIndex == itemCount) {
                            --selectedIndex;
                            --cursor;
                        }
                        rotateCellsForward();
                    }
                }
            }
            else if (dir == Canvas.UP) {
                // UP from the bottom row moves to the visible top row without scrolling.
                if (cursor > 1) {
                    selectedIndex -= 2;
                    cursor -= 2;
                }
                else {
                    // With up to four items everything is on one screen, so UP from the top row
                    // moves to the bottom row, stepping back one slot when there is no item there.
                    if (itemCount < 5) {
                        selectedIndex += 2;
                        cursor += 2;
                        if (selectedIndex > itemCount - 1) {
                            --selectedIndex;
                            --cursor;
                        }
                    }
                    else {
                        if (selectedIndex < 2) {
                            // UP from the very first row wraps to the last screen in the same
                            // column. With 8 items offset becomes 4, slot 0 goes to slot 2 and
                            // index 6, and slot 1 goes to slot 3 and index 7.
                            if (itemCount % 2 == 0) {
                                offset = itemCount - cellCount;
                                cursor += 2;
                                selectedIndex = itemCount - (2 - cursor % 2);
                            }
                            else {
                                offset = itemCount - cellCount + 1;
                                // An odd count leaves only the left slot in the last row. So the
                                // left column lands on the last item at slot 2 and the right
                                // column on the item before it at slot 1; with 7 items, offset 4
                                // and index 6 or 5.
                                if ((cursor % 2) == 0) {
                                    cursor = 2;
                                    selectedIndex = itemCount - 1;
                                }
                                else {
                                    cursor = 1;
                                    selectedIndex = itemCount - 2;
                                }
                            }
                            reloadCells();
                        }
                        else {
                            // Any other top row scrolls up one row with the highlight kept in its
                            // slot.
                            offset -= 2;
                            selectedIndex -= 2;
                            rotateCellsBackward();
                        }
                    }
                }
            }
        }
        return true;
    }

    public void refresh() {
        repaint();
    }

    public boolean handleKeyPressed(int key, int keyCode) {
        // Fire toggles the current item in or out of the job.
        if (keyCode == Canvas.FIRE) {
            toggleSelectedItem();
            return true;
        }
        return super.handleKeyPressed(key, keyCode);
    }

    /**
     * True when the entry is in the owner's current selection job.
     */
    public boolean contains(TimestampedEntry item) {
        return owner.getSelection().containsEntry(item);
    }

    public TimestampedEntry getSelectedItem() {
        if (itemCount > 0) {
            // Reads the entry from the highlighted slot's view rather than from items.
            return cells[cursor].getImageFile();
        }
        return null;
    }

    public void addSelectedItem() {
        if (itemCount > 0) {
            TimestampedEntry item = cells[cursor].getImageFile();
            FaxJob job = owner.getSelection();
            // Adds only when the entry is not already in the job, and unlike toggleSelectedItem it
            // does not repaint.
            if (!job.containsEntry(item)) {
                job.addEntry(item);
            }
        }
    }

    public void toggleSelectedItem() {
        if (itemCount > 0) {
            TimestampedEntry item = cells[cursor].getImageFile();
            FaxJob job = owner.getSelection();
            if (job.containsEntry(item)) {
                job.removeEntry(item);
            }
            else {
                job.addEntry(item);
            }
            repaint();
        }
    }

    public void applyStyle(Localizer style) {
        super.applyStyle(style);
        Integer value;
        // Each size changes only when the style has a value for it, otherwise it keeps its
        // previous value, 0 at first. Font and colour are always replaced.
        if ((value = style.getInteger(59)) != null) {
            gridWidth = value.intValue();
        }
        if ((value = style.getInteger(145)) != null) {
            gridHeight = value.intValue();
        }
        font = style.font;
        color = style.getFontColor();
    }
}

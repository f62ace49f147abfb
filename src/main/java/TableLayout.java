/*
 * Lays out and paints an ItemHost's children either as one vertical list or as a grid of columns,
 * and moves keyboard focus between them. parseAttributes, called by load, picks the column count
 * and sizing mode. layoutChild must run before painting or navigation, because it stores the
 * container and fills columnWidths, rowHeights and each child's relative position. paintChildren
 * draws the other children first and the selected one (extraItem) last. findNextItem maps key
 * actions to findFocusTarget, which picks the next focusable child and hands it to the container
 * through moveFocus and focusItem.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TableLayout extends LayoutBase {
    // Column sizing modes
    public static final int MODE_FIXED = 3;
    public static final int MODE_EQUAL = 1;
    public static final int MODE_NONE = 0;
    public static final int MODE_FIXED_COLUMNS = 2;

    /**
     * Host of the children being laid out. It is set by layoutChild and read by painting and
     * navigation, so layoutChild must run first.
     */
    public ItemHost container;
    public boolean overflowEnabled;
    /**
     * Set to 3 by layoutChild when any child has a nonzero appearanceMode, otherwise 0.
     */
    public int contentState;
    public boolean scrollEnabled;
    public boolean keyNavEnabled;
    /**
     * Per-column widths. They are parsed in MODE_FIXED and otherwise rebuilt by each grid layout,
     * then read when cells are placed and painted.
     */
    public int columnWidths[];
    public boolean scrollable;
    /**
     * Child passed to select. It is painted after all the others and skipped as a focus target;
     * when focus floats, it is measured apart from the list width.
     */
    public Component extraItem;
    /**
     * Index of the focused child, or -1 when none. From -1, findFocusTarget reaches the first item
     * going forward, and reaches the last item going back only when wrapAround is set.
     */
    public int focusIndex = -1;
    /**
     * Height of each grid row, filled by layoutChild.
     */
    public int rowHeights[];
    public int columns;
    public int mode;
    public int rowCount;
    /**
     * When false, the focus search stops at either end instead of cycling.
     */
    public boolean wrapAround;
    public boolean dirty;

    /**
     * The layout stays in list mode until parseAttributes reads a column count.
     */
    public TableLayout() {
        mode = MODE_NONE;
        wrapAround = true;
        scrollEnabled = true;
        keyNavEnabled = true;
        scrollable = true;
    }

    /**
     * Sets each item's x and y and sets contentWidth and contentHeight. In the grid branch the
     * first line width is not used, and the column widths are divided from lineWidth.
     */
    public void layoutChild(Component component, int firstLineWidth, int lineWidth) {
        // acceptsItem admits only ItemHost children, so this cast matches what the layout accepts.
        ItemHost host = (ItemHost) component;
        wrapAround = host.wrapAround;
        // When the host sits inside a parent with several items, the table does not wrap, so
        // findFocusTarget returns null at its ends.
        if ((host.parent instanceof ItemHost)
                && ((ItemHost) host.parent).getItems().length > 1) {
            wrapAround = false;
        }

        container = host;
        Component[] items = host.getItems();
        // A grid needs a sizing mode and at least two items; a single item goes through the list
        // branch.
        if (mode != MODE_NONE && items.length > 1) {
            keyNavEnabled = true;
            // MODE_FIXED_COLUMNS first measures each column at the full available width, then fits
            // the widths to the line in a second pass.
            boolean optimal = (mode == MODE_FIXED_COLUMNS);
            if (mode != MODE_FIXED) {
                // Available width minus the gaps between columns. For example, lineWidth 240, 3
                // columns and spacing 4 give 232, so each equal column is 77 wide.
                int totalWidth = (lineWidth - (columns - 1) * columnSpacing);
                // In the content-sized mode each column starts with the whole width, so every item
                // reports its natural width.
                int width = optimal ? totalWidth : (totalWidth / columns);
                columnWidths = new int[columns];
                for (int i = 0; i < columns; i++)
                    columnWidths[i] = width;
            }

            // Collects one height per row, since the number of rows is known only after the spans
            // are resolved.
            CommandList rowHeightList = new CommandList(
                    (items.length / columns) + (items.length % 2) + 1);
            int maxRowHeight = 0;
            // rowSpan is the current column index within the row, and minColSpanWidth is the
            // running x of the next cell.
            int rowSpan = 0;
            int currentRow = 0;
            int colWidths[] = null;
            if (optimal) {
                colWidths = new int[columns];
            }
            int maxColSpanWidth = 0;
            int totalHeight = 0;
            boolean hasFocusable = false;
            int minColSpanWidth = 0;
            for (int i = 0; i < items.length; i++) {
                Component item = items[i];
                if (item.appearanceMode != 0) {
                    hasFocusable = true;
                }

                int width = columnWidths[rowSpan];
                int colSpan = item.colSpan;
                // Attribute 106 replaces the stored span while the item is not laid out.
                if (!item.valid && item.style != null) {
                    Integer attr = item.style.getInteger(106);
                    if (attr != null) {
                        colSpan = attr.intValue();
                    }
                }

                if (colSpan > 1) {
                    // A span cannot run past the end of the row. For example, an item in column 2
                    // of 3 that asks for span 3 is cut to 1.
                    int maxSpan = columns - rowSpan;
                    if (colSpan > maxSpan) {
                        colSpan = maxSpan;
                    }

                    if (!optimal) {
                        // Take equal columns 77 wide with spacing 4 on a 240 line. A span-2 item
                        // in column 1 reaches the row end and takes 240 - 81 = 159, while a span-2
                        // item in column 0 takes 77 + 4 + 77 = 158.
                        if (colSpan == maxSpan) {
                            int occupiedWidth = 0;
                            for (int j = 0; j < rowSpan; j++) {
                                occupiedWidth += (columnWidths[j] + columnSpacing);
                            }

                            width = (lineWidth - occupiedWidth);
                        } else {
                            for (int j = rowSpan + 1; j < rowSpan + colSpan; j++) {
                                width += (columnWidths[j] + columnSpacing);
                            }
                        }
                    }
                }

                // Both widths passed to the item are the cell width, since a cell has no separate
                // first line.
                int itemWidth = item.getItemWidth(width, width);
                int itemHeight = item.getItemHeight(width, width);
                if (itemHeight > maxRowHeight) {
                    maxRowHeight = itemHeight;
                }

                // Only single-column items set a column's natural width or the equal width, so a
                // spanning item never widens one column.
                if (colSpan == 1) {
                    if (optimal && itemWidth > colWidths[rowSpan]) {
                        colWidths[rowSpan] = itemWidth;
                    }

                    if (itemWidth > maxColSpanWidth) {
                        maxColSpanWidth = itemWidth;
                    }
                }

                // The clamped span is stored and the item is invalidated, so it is measured again
                // for its new cell.
                if (item.colSpan != colSpan) {
                    item.colSpan = colSpan;
                    item.valid = false;
                }

                rowSpan += colSpan;
                // This x is provisional; final positions are recomputed below from the settled
                // column widths.
                item.relativeX = minColSpanWidth;
                item.relativeY = totalHeight;
                minColSpanWidth += width;
                // A row closes when its spans add up exactly to the column count. rowSpacing is
                // added only between rows.
                if (rowSpan == columns) {
                    rowSpan = 0;
                    minColSpanWidth = 0;
                    rowHeightList.add(new Integer(maxRowHeight));
                    totalHeight += (maxRowHeight + rowSpacing);
                    maxRowHeight = 0;
                    currentRow++;
                }
            }

            if (hasFocusable) {
                contentState = 3;
            } else {
                contentState = 0;
            }

            // An unfinished last row still counts, with no spacing after it.
            if (rowSpan != 0) {
                rowHeightList.add(new Integer(maxRowHeight));
                totalHeight += maxRowHeight;
            }

            rowCount = rowHeightList.size();
            rowHeights = new int[rowCount];

            for (int i = 0; i < rowCount; i++)
                rowHeights[i] = ((Integer) rowHeightList.get(i)).intValue();

            int xOffset = 0;
            if (optimal) {
                int totalWidth = (lineWidth - (columns - 1) * columnSpacing);
                int baseWidth = (totalWidth / columns);
                int fixedWidth = 0;
                int flexColumns = columns;
                int totalContentWidth = 0;

                // A column whose widest item fits within the equal share baseWidth keeps that
                // width; the other columns are flexible.
                for (int i = 0; i < colWidths.length; i++) {
                    int width = colWidths[i];
                    if (width <= baseWidth) {
                        fixedWidth += width;
                        flexColumns--;
                    }

                    totalContentWidth += width;
                }

                // Example: lineWidth 240, 3 columns and spacing 4 give totalWidth 232 and
                // baseWidth 77. Natural widths {50, 150, 120} sum to 320, so column 0 stays at 50
                // and the other two share (232 - 50) / 2 = 91 each.
                if (totalContentWidth <= totalWidth) {
                    columnWidths = colWidths;
                } else {
                    // Columns wider than the base width share the remaining space
                    int flexWidth = ((totalWidth - fixedWidth) / flexColumns);
                    // flexColumns is at least 1 here. If every column were within baseWidth, their
                    // sum could not exceed columns * baseWidth, which is at most totalWidth.
                    columnWidths = new int[columns];
                    maxRowHeight = 0;
                    rowSpan = 0;
                    totalHeight = 0;
                    int rowIndex = 0;

                    // In the second pass, each flexible column takes the width of its widest item,
                    // after items wider than flexWidth are remeasured at flexWidth. Row heights
                    // and y positions are rebuilt to match.
                    for (int i = 0; i < items.length; i++) {
                        Component item = items[i];
                        int width = item.width;
                        int height = item.height;
                        if (colWidths[rowSpan] <= baseWidth) {
                            columnWidths[rowSpan] = colWidths[rowSpan];
                        } else {
                            if (width > flexWidth) {
                                // The item is invalidated before it is measured again at the
                                // narrower width.
                                item.valid = false;
                                width = item.getItemWidth(flexWidth, flexWidth);
                                height = item.getItemHeight(flexWidth, flexWidth);
                            }

                            if (width > columnWidths[rowSpan]) {
                                columnWidths[rowSpan] = width;
                            }
                        }

                        if (height > maxRowHeight) {
                            maxRowHeight = height;
                        }

                        rowSpan += item.colSpan;
                        item.relativeY = totalHeight;
                        if (rowSpan == columns) {
                            rowSpan = 0;
                            // The spans are the same as in the first pass, so rowIndex lines up
                            // with the rows already counted.
                            rowHeights[rowIndex] = maxRowHeight;
                            totalHeight += (maxRowHeight + rowSpacing);
                            maxRowHeight = 0;
                            rowIndex++;
                        }
                    }
                }

                if (rowSpan != 0) {
                    totalHeight += maxRowHeight;
                }
            } else if (mode == MODE_EQUAL && !this.isStretchable()) {
                for (int i = 0; i < columnWidths.length; i++) {
                    columnWidths[i] = maxColSpanWidth;
                }
            }

            rowSpan = 0;

            // Final x positions are taken from the settled columnWidths and include spacing. A
            // spanning item advances xOffset by all its spanned columns.
            for (int i = 0; i < items.length; i++) {
                Component item = items[i];
                item.relativeX = xOffset;
                for (int j = rowSpan; j < rowSpan + item.colSpan; j++) {
                    xOffset += (columnWidths[j] + columnSpacing);
                }
                rowSpan += item.colSpan;
                if (rowSpan == columns) {
                    rowSpan = 0;
                    xOffset = 0;
                }
            }

            // Spacing is counted after every column, the last one included: three columns of 77
            // with spacing 4 give 243.
            int tableWidth = 0;

            for (int i = 0; i < columnWidths.length; i++) {
                tableWidth += (columnWidths[i] + columnSpacing);
            }

            // Vertical key movement is enabled only when there is more than one row.
            this.scrollable = rowCount > 1;
            super.contentWidth = tableWidth;
            contentHeight = totalHeight;
        } else {
            // In the list branch, left and right keys are not used and the items are stacked at x
            // 0.
            keyNavEnabled = false;
            scrollable = true;
            // Layout bit 1024 floats the focused item. Its width is left out of the list width,
            // and extraItem is measured on its own.
            boolean floatFocused = (container.layout & 1024) == 1024;
            int maxWidth = 0;
            int y = 0;
            boolean hasFocus = false;

            for (int i = 0; i < items.length; i++) {
                Component item = items[i];
                int itemWidth = item.getItemWidth(firstLineWidth, lineWidth);
                int itemHeight = item.getItemHeight(firstLineWidth, lineWidth);
                if (item.appearanceMode != 0) {
                    hasFocus = true;
                }

                if (floatFocused && i == focusIndex) {
                    itemWidth = 0;
                }

                if (itemWidth > maxWidth) {
                    maxWidth = itemWidth;
                }

                item.relativeY = y;
                item.relativeX = 0;
                // rowSpacing follows every item, the last one too. Heights 20 and 30 with spacing
                // 2 give a contentHeight of 54.
                y += (itemHeight + rowSpacing);
            }

            if (hasFocus) {
                contentState = 3;
                if (floatFocused && extraItem != null) {
                    Component extra = extraItem;
                    extra.valid = false;
                    int size;
                    // The focused flag is cleared during the measure and then restored, so the
                    // call runs a fresh measurement instead of returning the cached width.
                    if (extra.focused) {
                        extra.focused = false;
                        size = extra.getItemWidth(lineWidth, lineWidth);
                        extra.valid = false;
                        extra.focused = true;
                    } else {
                        // An unfocused extra item uses its stored width.
                        size = extra.width;
                    }

                    if (size > maxWidth) {
                        maxWidth = size;
                    }
                }
            } else {
                contentState = 0;
            }

            contentHeight = y;
            super.contentWidth = maxWidth;
        }

    }

    public boolean isStretchable() {
        // Stretch flag 0x800; only the MODE_EQUAL branch of layoutChild reads it.
        return (flags & 0x800) == 2048;
    }

    public void paintChild(Component component, int x, int y, int
            left, int right, Graphics g) {
        // The component argument is not used. The children come from the container stored by
        // layoutChild, and the clip comes from g.
        Component[] items = container.getItems();
        this.paintChildren(container, items, x, y, left, right,
                g.getClipX(), g.getClipY(), g.getClipWidth(),
                g.getClipHeight(), g);
    }

    public void paintChildren(ItemHost host, Component[] items, int x, int
            y, int left, int right, int clipX, int clipY, int
                              clipWidth, int clipHeight, Graphics g) {
        int focusLeft = left;
        int focusRight = right;
        int column = 0;
        int i;
        int itemX;
        int cellWidth;
        Component item;
        // List mode draws each child at its stored position within the given bounds, leaving the
        // focused child for the final step.
        if (mode == MODE_NONE || items.length == 1) {
            for (i = 0; i < items.length; ++i) {
                if (i != focusIndex) {
                    item = items[i];
                    this.paintItem(item, i, x + item.relativeX, y +
                            item.relativeY, left, right, clipX, clipY, clipWidth, clipHeight, g);
                }
            }
        } else {
            for (i = 0; i < items.length; ++i) {
                item = items[i];
                itemX = x + item.relativeX;
                int itemY = y + item.relativeY;
                // A cell covers its spanned columns plus the gaps between them. That width becomes
                // the left and right bounds passed to the item.
                cellWidth = columnWidths[column];
                if (item.colSpan > 1) {
                    for (int j = column + 1; j < column + item.colSpan;
                         ++j) {
                        cellWidth += columnWidths[j] + columnSpacing;
                    }
                }

                // The focused cell's bounds are kept for painting extraItem; in list mode they
                // stay the given left and right.
                if (i == focusIndex) {
                    focusLeft = itemX;
                    focusRight = itemX + cellWidth;
                } else {
                    this.paintItem(item, i, itemX, itemY, itemX, itemX + cellWidth, clipX, clipY, clipWidth, clipHeight, g);
                }

                // column follows the same span walk as the layout and goes back to 0 at each row
                // end.
                column += item.colSpan;
                if (column == columns) {
                    column = 0;
                }
            }
        }

        // The focused item is painted last so it stays on top
        if (extraItem != null) {
            this.paintItem(extraItem, focusIndex, x + extraItem.relativeX,
                    y + extraItem.relativeY, focusLeft, focusRight, clipX, clipY, clipWidth, clipHeight, g);
        }

    }

    public void paintItem(Component item, int index, int x, int y, int left, int right, int clipX, int clipY, int clipWidth, int clipHeight, Graphics g) {
        // The item is painted only when it overlaps the clip both horizontally and vertically.
        // Vertically, either its full box counts or, when internalX is not -9999, the band
        // starting at internalY with height internalHeight.
        if ((y < clipY + clipHeight && y + item.height > clipY || item.internalX != -9999 && y + item.internalY < clipY + clipHeight && y + item.internalY +
                item.internalHeight > clipY) && x < clipX + clipWidth && x + item.width > clipX) {
            item.paint(x, y, left, right, g);
        }

    }

    public Component findNextItem(int keyCode, int action) {
        Component[] items = container.getItems();
        // RIGHT and DOWN move forward and LEFT and UP move back. The keys 6, 8, 4 and 2 are left
        // out of the grid stepping. Vertical actions jump by columns-1 before the usual one-step
        // search.
        if ((!keyNavEnabled || action != Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) && (!scrollable || action != Canvas.DOWN || keyCode == Canvas.KEY_NUM8)) {
            // Returns null when the action matches no enabled direction, for example LEFT in list
            // mode, where keyNavEnabled is false. The UP step is negative, but findFocusTarget
            // uses only its size; the direction comes from the boolean.
            return (!keyNavEnabled || action != Canvas.LEFT || keyCode == Canvas.KEY_NUM4) && (!scrollable || action != Canvas.UP || keyCode == Canvas.KEY_NUM2) ? null : (action == Canvas.UP && mode != MODE_NONE ? this.findFocusTarget(false, -(columns - 1), items) : this.findFocusTarget(false, 0, items));
        } else {
            return action == Canvas.DOWN && mode != MODE_NONE ? this.findFocusTarget(true, columns - 1, items) : this.findFocusTarget(true, 0, items);
        }
    }

    /**
     * Works in two phases. With a focused item and a nonzero step, it first walks over column
     * spans to the cell one row away. It then moves one item at a time, skipping items whose
     * appearanceMode is 0 and wrapping once if wrapAround is set. A result other than extraItem is
     * given focus through moveFocus.
     */
    public Component findFocusTarget(boolean forward, int step, Component[] items) {
        Component result = null;
        int index = focusIndex;
        int total;
        int limit;
        int next;
        Component target;
        // First skip across the row by column spans, then look for a focusable item
        if (index != -1 && step != 0) {
            total = 0;
            // Example: 3 columns give step 2 and limit 3. From a focused single-span item at index
            // 4, the walk adds the spans at 4, 5 and 6 and stops on 6. Phase two then steps to 7,
            // the same column one row down.
            limit = Math.abs(step) + 1;
            target = items[index];

            int prev;
            do {
                if (total > limit) {
                    break;
                }

                total += target.colSpan;
                if (total >= limit) {
                    break;
                }

                if (forward) {
                    next = index + 1;
                    // Reaching the last item stops the walk one short, so phase two lands on the
                    // last item. Without wrapAround the search ends with null instead.
                    if (next != items.length - 1) {
                        if (next >= items.length) {
                            if (!wrapAround) {
                                return null;
                            }

                            index = items.length - 1;
                            break;
                        }

                        target = items[next];
                        index = next;
                        continue;
                    }

                    if (!wrapAround) {
                        return null;
                    }

                    next = items.length - 2;
                } else {
                    prev = index - 1;
                    if (prev < 0) {
                        // Walking back past the first item sets index to 1, so phase two lands on
                        // item 0.
                        index = 1;
                        break;
                    }

                    target = items[prev];
                    index = prev;
                    continue;
                }

                index = next;
                break;
            } while (true);

            // When the walk stopped on a spanning cell, index moves one back (or one ahead when
            // moving back), so the phase-two step lands on that cell itself.
            if (total >= limit && target.colSpan != 1 && index != focusIndex) {
                if (forward) {
                    prev = index - 1;
                    if (prev < 0) {
                        prev = items.length + prev;
                    }

                    index = prev;
                } else {
                    index = (index + 1) % items.length;
                }
            }
        }

        total = items.length;
        // limit now counts the wraps left: one with wrapAround, none without. Running off an end
        // with none left ends the search.
        limit = this.wrapAround ? 1 : 0;
        target = null;

        do {
            if (forward) {
                ++index;
                if (index >= total) {
                    if (limit == 0) {
                        break;
                    }

                    index = 0;
                    limit = 0;
                }
            } else {
                --index;
                if (index < 0) {
                    if (limit == 0) {
                        break;
                    }

                    index = total - 1;
                    limit = 0;
                }
            }

            target = items[index];
        } while (target.appearanceMode == 0);

        // target is null when the first step already ran off an end. A last try that is not
        // focusable, or that is the current extraItem, also gives null.
        if (target != null && target.appearanceMode != 0 && target != this.extraItem) {
            this.moveFocus(index, target);
            result = target;
        }

        return result;
    }

    /**
     * The direction passed to the container is DOWN when moving forward, UP when moving back and 0
     * when staying in place.
     */
    public void moveFocus(int index, Component item) {
        int direction;
        if (focusIndex < index) {
            direction = Canvas.DOWN;
        } else if (focusIndex == index) {
            direction = 0;
        } else {
            direction = Canvas.UP;
        }

        this.focusItem(index, item, direction);
    }

    /**
     * The container receives the index, the item and the direction chosen by moveFocus.
     */
    public void focusItem(int index, Component item, int direction) {
        container.focus(index, item, direction);
    }

    /**
     * Both loaders parse the same attributes and differ only in isLoaded: true when a hint is
     * given, false without one.
     */
    public void load(Localizer attrs, int hint) {
        isLoaded = true;
        this.parseAttributes(attrs);
    }

    public void load(Localizer attrs) {
        isLoaded = false;
        this.parseAttributes(attrs);
    }

    /**
     * Attribute 4 gives the column count and switches to MODE_FIXED_COLUMNS; without it the mode
     * is left as it was. Attribute 5 then picks MODE_EQUAL for "equal", keeps MODE_FIXED_COLUMNS
     * for "normal", and otherwise reads a comma list of widths.
     */
    public void parseAttributes(Localizer attrs) {
        super.parseAttributes(attrs);
        Integer columnCount = attrs.getInteger(4);
        if (columnCount != null) {
            columns = columnCount.intValue();
            mode = MODE_FIXED_COLUMNS;
            String layout = attrs.getString(5);
            if (layout != null) {
                if ("equal".equals(layout)) {
                    mode = MODE_EQUAL;
                } else if (!"normal".equals(layout)) {
                    // Example: "60,80,100" with 3 columns sets MODE_FIXED and widths {60, 80,
                    // 100}. A list of a different length keeps MODE_FIXED_COLUMNS.
                    String[] parts = TextUtils.split(layout, ',');
                    if (parts.length != columns) {
                        mode = MODE_FIXED_COLUMNS;
                    } else {
                        mode = MODE_FIXED;
                        columnWidths = new int[columns];
                        for (int i = 0; i < parts.length; ++i) {
                            // Integer.parseInt throws NumberFormatException for a non-numeric
                            // part, and the exception leaves this method.
                            columnWidths[i] = Integer.parseInt(parts[i]);
                        }

                        mode = MODE_FIXED;
                    }
                }
            }
        }

    }

    /**
     * A step larger than 1 that overshoots is clamped to the end item, and the search goes on from
     * there by single steps. A single step wraps once if wrap is set. The method returns null once
     * no index remains, and returns the first focusable item found, updating focusIndex.
     */
    public Component findNextEnabled(Component[] items, boolean forward, int step, boolean wrap) {
        // Example with 5 items: focusIndex 3 and forward step 4 give 7, which is clamped to 4 with
        // step 1. If item 4 is not focusable, index 5 wraps to 0 when wrap is set; otherwise the
        // method returns null.
        int index = focusIndex;

        while (true) {
            boolean found = false;
            if (forward) {
                index += step;
                if (index < items.length) {
                    found = true;
                } else if (step > 1) {
                    index = items.length - 1;
                    step = 1;
                    found = true;
                } else if (wrap) {
                    step = 1;
                    wrap = false;
                    index = 0;
                    found = true;
                }
            } else {
                index -= step;
                if (index >= 0) {
                    found = true;
                } else if (step > 1) {
                    index = 0;
                    step = 1;
                    found = true;
                } else if (wrap) {
                    step = 1;
                    wrap = false;
                    index = items.length - 1;
                    found = true;
                }
            }

            if (!found) {
                return null;
            }

            Component item = items[index];
            if (item.appearanceMode != 0) {
                this.focusIndex = index;
                return item;
            }
        }
    }

    public void markDirty() {
        dirty = true;
    }

    public void onRelease() {
    }

    public boolean hasNavigableAt(int keyCode, int action) {
        // This is not a pure query: a found item is given focus through moveFocus while
        // findNextItem runs.
        return this.findNextItem(keyCode, action) != null;
    }

    public boolean acceptsItem(Component item, Localizer attrs) {
        // Only ItemHost children are accepted, which the cast in layoutChild relies on.
        return item instanceof ItemHost;
    }

    public Localizer select(int index, Component item, int hint, Localizer attrs) {
        // The selected item becomes extraItem, which is drawn on top and skipped by
        // findFocusTarget. The returned Localizer comes from the item's own focus call.
        focusIndex = index;
        extraItem = item;
        return item.focus(attrs, hint);
    }
}

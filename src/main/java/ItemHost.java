import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds a screen's items, a menu's entries or a group's choices. The focused item gets the keys
 * first; UP and DOWN then move the focus among the focusable items (through the style's
 * TableLayout when one is set), and the items scroll vertically so that the focused one stays in
 * the viewport. Without a layout the items are stacked.
 */
public class ItemHost extends Component {

    /**
     * Children are read back as Component, so only Components may be added.
     */
    public CommandList items = new CommandList();
    /** The focused item and its index; null and -1 when none. */
    public Component focusedItem;
    /**
     * Kept in step with insert and remove, so it always names the position of focusedItem.
     */
    public int focusedIndex = -1;
    /** On the next layout the item at focusIndex, else the first focusable one, gets the focus. */
    public boolean focusPending;
    /**
     * Used only while focusPending is set; an index out of range or on an unfocusable item falls
     * back to the first focusable one.
     */
    public int focusIndex = -1;
    /** The items' vertical shift, 0 or negative. */
    public int scrollOffset;
    /** Height of the visible part, -1 when all items are shown. */
    public int scrollHeight = -1;
    /** Whether the items scroll to keep the focused one visible. */
    public boolean scrollable = true;
    /** Whether the focus moves on from the last item to the first and back. */
    public boolean wrapAround;
    /** Read by ScreenCanvas.getCurrentItem: the current item is the first focusable one from firstVisible on. */
    public boolean showAll;
    public int firstVisible;
    /** The style the focused item had before it took the focus style. */
    private Localizer itemStyle;

    public ItemHost(boolean focusFirst) {
        this(null, focusFirst, null, -1);
    }

    public ItemHost(boolean focusFirst, Localizer style) {
        this(null, focusFirst, style, -1);
    }

    public ItemHost(String label, boolean focusFirst, Localizer style, int height) {
        super(label, 0, 0, style);
        focusPending = focusFirst;
        scrollHeight = height;
    }

    public String getDefaultStyleName() {
        return "container";
    }

    public int size() {
        return items.size();
    }

    public Component get(int index) {
        return (Component) items.get(index);
    }

    public Component[] getItems() {
        Component[] all = new Component[items.size()];
        items.toArray(all);
        return all;
    }

    public void add(Component item) {
        insert(items.size(), item);
    }

    /**
     * The parent is set before the item joins the list.
     */
    public void insert(int index, Component item) {
        item.parent = this;
        if (index == items.size()) {
            items.add(item);
        } else {
            items.insert(index, item);
        }
        // An insert at or before the focused item pushes it one place on. With no focus (-1) the
        // index never changes.
        if (index <= focusedIndex) {
            focusedIndex++;
        }
        // A host with a focusable item is focusable itself.
        if (item.appearanceMode != 0) {
            appearanceMode = 3;
        }
        invalidate();
    }

    public Component remove(int index) {
        // The focused item loses the focus before it leaves the list, so it gets back the style it
        // had.
        if (index == focusedIndex) {
            focus(-1);
        } else if (index < focusedIndex) {
            focusedIndex--;
        }
        Component item = (Component) items.removeAt(index);
        invalidate();
        return item;
    }

    public void clear() {
        focus(-1);
        items.clear();
        // The new content starts at its top.
        scrollOffset = 0;
        invalidate();
    }

    /**
     * Focuses the item at the given index; -1 takes the focus away.
     */
    public void focus(int index) {
        // Index -1 never reaches get, which would fail on it.
        focus(index, index == -1 ? null : get(index), 0);
    }

    /**
     * Moves the focus to the item (null takes it away) and scrolls it into view. The direction is
     * the game action that moved it, 0 for none.
     */
    public void focus(int index, Component item, int direction) {
        TableLayout table = renderer instanceof TableLayout ? (TableLayout) renderer : null;
        // Only a different item is defocused. Focusing the same item again leaves its saved style
        // as it is.
        if (focusedItem != null && focusedItem != item) {
            focusedItem.defocus(itemStyle);
        }
        if (item == null) {
            focusedItem = null;
            focusedIndex = -1;
            if (table != null) {
                table.focusIndex = -1;
                table.extraItem = null;
            }
        } else {
            // Refocusing the same item would overwrite itemStyle with the focus style, and the
            // original style would be lost.
            if (focusedItem != item) {
                itemStyle = table != null ? table.select(index, item, direction, null)
                                          : item.focus(null, direction);
            }
            focusedItem = item;
            focusedIndex = index;
            // Parents scroll to this area when the host has moved its focus.
            internalX = item.relativeX;
            internalY = item.relativeY;
            internalWidth = item.width;
            internalHeight = item.height;
            scroll(direction, item.relativeX, item.relativeY, item.width, item.height);
        }
        invalidate();
    }

    /**
     * Entering a host moves the focus to its first focusable item, or its last one going up. The
     * host takes a focus style only when it has one of its own or no item to focus.
     */
    public Localizer focus(Localizer newStyle, int direction) {
        if (focusedItem == null) {
            Component[] all = getItems();
            for (int n = 0; n < all.length; n++) {
                // Going up scans from the end. With 4 items, n = 0 looks at index 3 first.
                int i = direction == Canvas.UP ? all.length - 1 - n : n;
                if (all[i].appearanceMode != 0) {
                    focus(i, all[i], direction);
                    break;
                }
            }
        }
        // With an item focused and no focus style of its own, the host keeps its normal style.
        if (focusedItem != null && focusStyle == null && style != null) {
            newStyle = style;
        }
        return super.focus(newStyle, direction);
    }

    public void defocus(Localizer originalStyle) {
        if (focusedItem != null) {
            focus(-1);
        }
        super.defocus(originalStyle);
    }

    /**
     * Takes the screen's style for the screen's items: its layout, spacing and renderer. The screen
     * itself paints the background and keeps margins and padding, so with ignoreBackground the
     * host drops them.
     */
    public void applySpec(Localizer spec, boolean ignoreBackground) {
        applyStyle(spec);
        if (ignoreBackground) {
            background = null;
            border = null;
            borderWidth = 0;
            marginLeft = marginTop = marginRight = marginBottom = 0;
            paddingTop = paddingBottom = 0;
        }
    }

    /**
     * A "%INDEX%" in a resource name stands for the index of the child that names it.
     */
    public String resolve(String name, Component child) {
        int at = name.indexOf("%INDEX%");
        if (at == -1) {
            return name;
        }
        // 7 is the length of "%INDEX%", so "icon%INDEX%.png" for the child at index 2 gives
        // "icon2.png".
        return name.substring(0, at) + items.indexOf(child) + name.substring(at + 7);
    }

    public void setScrollHeight(int height) {
        scrollHeight = height;
    }

    public void scrollTo(int offset, boolean smooth) {
        scrollOffset = offset;
        repaint();
    }

    /**
     * Scrolls so that the area (in the items' coordinates) is visible, its top when it is taller
     * than the viewport. Returns whether the offset changed.
     */
    public boolean scroll(int direction, int x, int y, int w, int h) {
        int view = viewHeight();
        if (view <= 0) {
            return false;
        }
        int offset = scrollOffset;
        // The bottom check comes first and the top check second, so the top wins for an area
        // taller than the viewport. With view 100 and offset 0, y 120 and h 30 give -50. With h
        // 150 it gives -170 first, then -120.
        if (y + h + offset > view) {
            offset = view - (y + h);
        }
        if (y + offset < 0) {
            offset = -y;
        }
        if (offset == scrollOffset) {
            return false;
        }
        scrollOffset = offset;
        repaint();
        return true;
    }

    /** The viewport's height for the items, 0 when the host does not scroll. */
    private int viewHeight() {
        if (!scrollable || scrollHeight < 0) {
            return 0;
        }
        // scrollHeight includes both margins, both paddings and the border on both sides. 200 with
        // margins 2 + 2, paddings 3 + 3 and border 1 leaves 188.
        return scrollHeight - (marginTop + marginBottom + paddingTop + paddingBottom + 2 * borderWidth);
    }

    public boolean handleKeyPressed(int keyCode, int gameAction) {
        Component item = focusedItem;
        if (item != null && item.handleKeyPressed(keyCode, gameAction)) {
            // An item that moved something inside itself shows where.
            if (item.internalX != -9999) {
                scroll(gameAction, item.relativeX + item.internalX, item.relativeY + item.internalY,
                       item.internalWidth, item.internalHeight);
            }
            return true;
        }
        // DOWN and UP from the number keys 8 and 2 neither move the focus nor scroll; they fall
        // through to super.
        boolean down = gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8;
        boolean up = gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2;
        if (renderer instanceof TableLayout) {
            if (((TableLayout) renderer).findNextItem(keyCode, gameAction) != null) {
                return true;
            }
        } else if ((down || up) && moveFocus(down)) {
            return true;
        }
        if (down || up) {
            // Nothing more to focus that way: scroll on by a third of the viewport.
            int view = viewHeight();
            // With view 180, DOWN moves the offset 60 further up.
            int offset = scrollOffset + (down ? -view : view) / 3;
            // Clamped to between view - contentHeight and 0. Content shorter than the view clamps
            // to 0.
            if (offset < view - contentHeight) {
                offset = view - contentHeight;
            }
            if (offset > 0) {
                offset = 0;
            }
            // When view is 0 the host does not scroll and the key is not consumed here.
            if (view > 0 && offset != scrollOffset) {
                scrollOffset = offset;
                repaint();
                return true;
            }
        }
        return super.handleKeyPressed(keyCode, gameAction);
    }

    private boolean moveFocus(boolean forward) {
        int count = items.size();
        int index = focusedIndex;
        // At most count steps, so a list with no focusable item ends the loop.
        for (int n = 0; n < count; n++) {
            index += forward ? 1 : -1;
            if (index < 0 || index >= count) {
                // Without wrapping, the focus stops at either end and the key goes on to
                // scrolling.
                if (!wrapAround) {
                    return false;
                }
                index = forward ? 0 : count - 1;
            }
            Component item = get(index);
            if (item.appearanceMode != 0) {
                // Wrapping back onto the focused item still counts as a move, but it is not
                // refocused.
                if (item != focusedItem) {
                    focus(index, item, forward ? Canvas.DOWN : Canvas.UP);
                }
                return true;
            }
        }
        return false;
    }

    public boolean handleKeyRepeated(int keyCode, int gameAction) {
        // Repeats and releases go only to the focused item. Without one they are not consumed.
        return focusedItem != null && focusedItem.handleKeyRepeated(keyCode, gameAction);
    }

    public boolean handleKeyReleased(int keyCode, int gameAction) {
        return focusedItem != null && focusedItem.handleKeyReleased(keyCode, gameAction);
    }

    public void doLayout(int firstLineWidth, int lineWidth) {
        if (style != null && !styleApplied) {
            applyStyle(style);
        }
        // The pending focus is set before the layout runs. It stays pending when no item is
        // focusable, so a later layout tries again.
        if (focusPending && focusedItem == null) {
            Component[] all = getItems();
            int index = focusIndex;
            if (index < 0 || index >= all.length || all[index].appearanceMode == 0) {
                for (index = 0; index < all.length && all[index].appearanceMode == 0; index++) {
                }
            }
            if (index < all.length) {
                focusPending = false;
                focus(index, all[index], 0);
            }
        }
        super.doLayout(firstLineWidth, lineWidth);
    }

    /**
     * Stacks the items, spacing apart.
     */
    public void initContent(int firstLineWidth, int lineWidth) {
        Component[] all = getItems();
        int y = 0;
        int maxWidth = 0;
        for (int i = 0; i < all.length; i++) {
            Component item = all[i];
            int itemWidth = item.getItemWidth(lineWidth, lineWidth);
            item.relativeX = 0;
            item.relativeY = y;
            // With heights 20 and 30 and spacing 4, y ends at 58.
            y += item.getItemHeight(lineWidth, lineWidth) + spacing;
            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }
        contentWidth = maxWidth;
        // Spacing only goes between items, so the 58 above gives a content height of 54.
        contentHeight = all.length == 0 ? 0 : y - spacing;
        // Content that shrank is not left scrolled past its end.
        int view = viewHeight();
        if (scrollOffset < view - contentHeight) {
            scrollOffset = Math.min(0, view - contentHeight);
        }
    }

    /**
     * Paints the items that cross the viewport, clipped to it; y already holds the scroll offset.
     */
    public void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        // The caller's clip is saved here and restored at the end, since clipRect only narrows it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int view = viewHeight();
        if (view > 0) {
            // y - scrollOffset is the viewport's top, because y already holds the offset.
            g.clipRect(leftBorder, y - scrollOffset, rightBorder - leftBorder, view);
        }
        int top = g.getClipY();
        int bottom = top + g.getClipHeight();
        Component[] all = getItems();
        for (int i = 0; i < all.length; i++) {
            Component item = all[i];
            int itemY = y + item.relativeY;
            // Items wholly outside the clip are not painted.
            if (itemY < bottom && itemY + item.height > top) {
                item.paint(x + item.relativeX, itemY, leftBorder, rightBorder, g);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void animate(long currentTime, Surface queue) {
        // Children animate after the host, in list order.
        super.animate(currentTime, queue);
        Component[] all = getItems();
        for (int i = 0; i < all.length; i++) {
            all[i].animate(currentTime, queue);
        }
    }

    public void showNotify() {
        super.showNotify();
        Component[] all = getItems();
        for (int i = 0; i < all.length; i++) {
            all[i].showNotify();
        }
    }

    public void hideNotify() {
        super.hideNotify();
        Component[] all = getItems();
        for (int i = 0; i < all.length; i++) {
            all[i].hideNotify();
        }
    }
}

/*
 * A TableLayout that accepts only ChoiceGroup containers and treats each item of the group as a
 * CheckableItem page. layoutChild measures only the group's selected page, and paintChild draws it
 * inside the margins along with the arrows. findNextItem changes the group's selection, which the
 * next layout picks up. The two load overloads stash the container's background and then restore
 * it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Lays out and paints one page of a ChoiceGroup at a time, with arrow triangles showing that
 * more pages lie left or right; LEFT and RIGHT keys move between pages.
 */
public class PageSelector extends TableLayout {

    /**
     * Inset in pixels on each side of the page, also used as the arrow width.
     */
    private int margin = 10;
    private int selectedIndex;
    private CheckableItem currentPage;
    private int scrollOffset;
    private int leftBound;
    private int rightBound;
    private int width;
    private int lastX;
    private int foreground;

    private Background savedBackground;

    public PageSelector() {
	scrollEnabled = false;
    }

    public void parseAttributes(Localizer lg) {
	super.parseAttributes(lg);
    }

    public boolean acceptsItem(Component item, Localizer lg) {
	return item instanceof ChoiceGroup;
    }

    public void layoutChild(Component wrapper, int height, int width) {
	ItemHost region = (ItemHost) wrapper;
	int contentOffset;
	// Once loading is done, the region's background is held here and cleared on the region until
	// load(lg) restores it.
	if (isLoaded && savedBackground == null) {
	    Background background = region.background;
	    if (background != null) {
		savedBackground = background;
		region.background = null;
	    }
	}
	int index = ((ChoiceGroup) region).getSelectedIndex();
	if (index == -1) {
	    index = 0;
	}
	{
	    region.focusedIndex = index;
	    int pageWidth;
	    int extent = 0;
	    // + binds tighter than <<, so this is twice margin + columnSpacing; with margin 10 and
	    // columnSpacing 2 it is 24, leaving the page 24 pixels narrower than the row.
	    contentOffset = margin + columnSpacing << 1;
	    scrollOffset = 0;
	    leftBound = margin;
	    rightBound = width - margin;
	    PageSelector.this.width = width;
	    pageWidth = width - contentOffset;
	    if (index < region.size()) {
		CheckableItem page = (CheckableItem) region.get(index);
		page.isCheckable = false;
		extent = page.getItemHeight(pageWidth, pageWidth);
		contentWidth = page.getItemWidth(pageWidth, pageWidth) + contentOffset;
		contentState = 3;
		currentPage = page;
		selectedIndex = index;
	    } else {
		// With no page at the index, for example in an empty group, the layout takes the full row
		// when stretchable and otherwise only the margins and one column gap.
		contentState = 0;
		if (isStretchable()) {
		    contentWidth = pageWidth + contentOffset;
		} else {
		    contentWidth = contentOffset + columnSpacing;
		}
	    }
	    if (extent > 0) {
		contentHeight = extent;
	    } else {
		contentHeight = 0;
	    }
	}
    }

    public void paintChild(
	Component wrapper,
	int x,
	int y,
	int width,
	int height,
	Graphics g)
    {
	int x1;
	int y1;
	int x0;
	lastX = x;
	x0 = x + (margin + columnSpacing);
	x1 = width + (margin + columnSpacing);
	y1 = height - (margin + columnSpacing);
	if (currentPage != null) {
	    currentPage.paint(x0, y, x1, y1, g);
	}
	g.setColor(foreground);
	// The left arrow appears only when a page lies before the selected one; its tip is at x0 and
	// its base, margin pixels to the right, spans the content height.
	if (selectedIndex > 0) {
	    x0 = x + scrollOffset;
	    if (x0 >= y1) {
		x0 = y1 - (margin << 1);
	    }
	    g.fillTriangle(x0, y + contentHeight / 2, x0 + margin, y, x0 + margin, y + contentHeight);
	}
	if (selectedIndex < container.size() - 1) {
	    // this is to ensure that the triangle falls
	    // within the usable page area
	    x0 = x + rightBound;
	    if (x0 >= y1) {
		x0 = y1;
	    }
	    g.fillTriangle(x0 + margin, y + contentHeight / 2, x0, y, x0, y + contentHeight);
	}
    }

    public Component findNextItem(int focus, int code) {
	ChoiceGroup region = (ChoiceGroup) container;
	Component[] items = container.getItems();
	CheckableItem previous;
	// Before the first layout there is no current page, so it is taken from the group's selection,
	// the first page when none is selected, as in layoutChild.
	if (currentPage == null && items.length > 0) {
	    selectedIndex = Math.max(region.getSelectedIndex(), 0);
	    currentPage = (CheckableItem) items[selectedIndex];
	}
	previous = currentPage;
	// LEFT at the first page, RIGHT at the last and any other key return null, leaving the
	// selection unchanged.
	if (code == Canvas.LEFT && selectedIndex > 0) {
	    currentPage.setSelected(false);
	    selectedIndex--;
	    currentPage = (CheckableItem) items[selectedIndex];
	    // The new page copies state from the old one before the group's selection changes and the
	    // change is announced.
	    currentPage.copyFrom(previous);
	    region.setSelectedIndex(selectedIndex, true);
	    region.notifyChanged();
	    return currentPage;
	} else if (code == Canvas.RIGHT && selectedIndex < items.length - 1) {
	    currentPage.setSelected(false);
	    selectedIndex++;
	    currentPage = (CheckableItem) items[selectedIndex];
	    currentPage.copyFrom(previous);
	    region.setSelectedIndex(selectedIndex, true);
	    region.notifyChanged();
	    return currentPage;
	}
	return null;
    }

    public void load(Localizer lg, int flag) {
	Background background = container.background;
	if (background != null) {
	    // The flagged load stashes the background first, and load(lg) puts it back before its own
	    // load.
	    savedBackground = background;
	    container.background = null;
	}
	super.load(lg, flag);
    }

    public void load(Localizer lg) {
	if (savedBackground != null) {
	    container.background = savedBackground;
	    savedBackground = null;
	}
	super.load(lg);
    }
}

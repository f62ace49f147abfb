/*
 * Base for layout strategies that position and paint a Component's children. parseAttributes
 * copies gap, spacing and layout flags from a Localizer into the shared fields. Subclasses supply
 * layoutChild and paintChild and may override acceptsItem and hasContent.
 */
import javax.microedition.lcdui.Graphics;

public abstract class LayoutBase {

    public boolean isLoaded;
    public int columnSpacing;
    public boolean isFixed;
    public int rowSpacing;
    public int flags;
    public boolean isVertical;
    public int contentWidth;
    public int contentHeight;
    public Component owner;

    public abstract void layoutChild(Component component, int firstLineWidth, int lineWidth);

    public abstract void paintChild(Component component, int x, int y, int
            left, int right, Graphics g);

    public void parseAttributes(Localizer attrs) {
        columnSpacing = attrs.gap;
        rowSpacing = attrs.spacing;
        flags = attrs.layout;
        // With both low flag bits set, the layout is fixed and never vertical. Bit 2 alone (flags
        // 2) makes it vertical, and flags 1 or 0 give neither.
        if ((flags & 3) == 3) {
            isFixed = true;
            isVertical = false;
        } else {
            isFixed = false;
            if ((flags & 2) == 2) {
                isVertical = true;
            } else {
                isVertical = false;
            }
        }

    }

    public boolean acceptsItem(Component item, Localizer attrs) {
        return true;
    }

    public void paintTarget(Component comp, Surface surface) {
        surface.add(comp.getAbsoluteX(), comp.getAbsoluteY(), comp.width, comp.height);
    }

    /**
     * hasContent returns false in this class, so the owner's bounds are added to the surface only
     * by a subclass that overrides it.
     */
    public void paintIfVisible(long time, Surface surface) {
        if (this.hasContent()) {
            this.paintTarget(owner, surface);
        }

    }

    public boolean hasContent() {
        return false;
    }

}

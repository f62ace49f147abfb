/*
 * A style record: public margins, padding, spacing, gap, layout, font, text color and painters,
 * plus a table of extra values looked up by short key. The no-argument constructor gives zero
 * margins, padding, spacing and gap of 1, layout 20, color 0 and no font, painters or table. keys
 * and values are parallel arrays, and every getter scans keys in order and returns the value at
 * the first match. With no table or no match, a getter returns null. getFontColor and
 * notifyChanged work on the color reference and the background.
 */
import javax.microedition.lcdui.Font;

public class Localizer {
    public static final Boolean trueValue = Boolean.TRUE;
    public static final Boolean falseValue = Boolean.FALSE;
    public String name;
    public Background background;
    public Painter border;
    public Font font;
    public int fontColor;
    public ColorRef fontColorObj;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int spacing;
    public int gap;
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    public int layout;
    /**
     * keys[i] names values[i]; for duplicate keys only the first one is ever found.
     */
    private short[] keys;
    private Object[] values;

    public Localizer() {
        this(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 20, 0, null, null, null, null, null, null);
    }

    public Localizer(int marginLeft, int marginTop, int marginRight, int marginBottom, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int spacing, int gapSize, int layout, int fontColor, ColorRef fontColorObj, Font font, Background background, Painter border, short[] keys, Object[] values) {
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.spacing = spacing;
        this.gap = gapSize;
        this.layout = layout;
        this.fontColor = fontColor;
        this.fontColorObj = fontColorObj;
        this.font = font;
        this.background = background;
        this.border = border;
        this.values = values;
        this.keys = keys;
    }

    /**
     * A stored null gives null; any other value is returned through toString.
     */
    public String getString(int key) {
        if (keys == null) {
            return null;
        }
        for (int idx = 0; idx < keys.length; idx++) {
            if (keys[idx] == key) {
                Object o = values[idx];
                if (o != null) {
                    return o.toString();
                }
                return null;
            }
        }
        return null;
    }

    public Object getObject(int key) {
        if (keys == null) {
            return null;
        }
        for (int idx = 0; idx < keys.length; idx++) {
            if (keys[idx] == key) {
                return values[idx];
            }
        }
        return null;
    }

    /**
     * A ColorRef entry is returned through its getCachedColor, so colors can be read as integers.
     * Any other type that is not an Integer throws ClassCastException.
     */
    public Integer getInteger(int key) {
        if (keys == null) {
            return null;
        }
        for (int idx = 0; idx < keys.length; idx++) {
            if (keys[idx] == key) {
                Object o = values[idx];
                if (o instanceof ColorRef) {
                    return ((ColorRef) o).getCachedColor();
                }
                return (Integer) o;
            }
        }
        return null;
    }

    /**
     * A stored value that is not a Boolean throws ClassCastException.
     */
    public Boolean getBoolean(int key) {
        if (keys == null) {
            return null;
        }
        for (int idx = 0; idx < keys.length; idx++) {
            if (keys[idx] == key) {
                return (Boolean) values[idx];
            }
        }
        return null;
    }

    /**
     * Only the background is told; the border painter is left as it is.
     */
    public void notifyChanged() {
        if (background != null) {
            background.reset();
        }
    }

    /**
     * Prefers the color from fontColorObj and otherwise returns fontColor. Components use this
     * result as their text color.
     */
    public int getFontColor() {
        if (fontColorObj != null) {
            return fontColorObj.getColor();
        }
        return fontColor;
    }
}

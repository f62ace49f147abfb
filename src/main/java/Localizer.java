import javax.microedition.lcdui.Font;

/**
 * Style record holding margins, font, colors and border, plus a table of extra properties found by
 * a linear key search.
 */
public class Localizer {
    public static final Boolean trueValue = Boolean.TRUE;
    public static final Boolean falseValue = Boolean.FALSE;
    public String name;
    public Background callback;
    public Painter handler;
    public Font font;
    public int fallbackSize;
    public ColorRef sizeSource;
    public int fontFace;
    public int color;
    public int alignment;
    public int borderColor;
    public int borderWidth;
    public int gap;
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    public int lineHeight;
    private short[] keys;
    private Object[] values;

    public Localizer() {
        this(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 20, 0, null, null, null, null, null, null);
    }

    /**
     * keys and values are parallel arrays, so values must be at least as long as keys.
     */
    public Localizer(int marginLeft, int marginTop, int marginRight, int marginBottom, int fontFace, int align, int color, int borderColor, int borderWidth, int gapSize, int lineHeight, int fallbackSize, ColorRef sizeSource, Font font, Background callback, Painter handler, short[] keys, Object[] values) {
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
        this.fontFace = fontFace;
        this.alignment = align;
        this.color = color;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
        this.gap = gapSize;
        this.lineHeight = lineHeight;
        this.fallbackSize = fallbackSize;
        this.sizeSource = sizeSource;
        this.font = font;
        this.callback = callback;
        this.handler = handler;
        this.values = values;
        this.keys = keys;
    }

    /**
     * The first matching key wins. Returns null when there is no table, the key is missing, or the
     * value is null.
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

    public Integer getInteger(int key) {
        if (keys == null) {
            return null;
        }
        for (int idx = 0; idx < keys.length; idx++) {
            if (keys[idx] == key) {
                Object o = values[idx];
                // A ColorRef value resolves to its cached color. Any other value that is not an
                // Integer throws ClassCastException.
                if (o instanceof ColorRef) {
                    return new Integer(((ColorRef) o).getCachedColor());
                }
                return (Integer) o;
            }
        }
        return null;
    }

    public Boolean getBoolean(int key) {
        if (keys == null) {
            return null;
        }
        for (int idx = 0; idx < keys.length; idx++) {
            if (keys[idx] == key) {
                // A value that is not a Boolean throws ClassCastException.
                return (Boolean) values[idx];
            }
        }
        return null;
    }

    public void notifyChanged() {
        if (callback != null) {
            callback.reset();
        }
    }

    /**
     * Prefers the color from sizeSource and otherwise returns fallbackSize. Components use this
     * result as their text color.
     */
    public int getFontSize() {
        if (sizeSource != null) {
            return sizeSource.getColor();
        }
        return fallbackSize;
    }
}

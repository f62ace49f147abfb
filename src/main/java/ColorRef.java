/*
 * Holds a color either as a literal RGB value or as a system color index resolved through the
 * current Display, with the resolved value optionally cached.
 */
import javax.microedition.lcdui.Display;

public class ColorRef
{
  private int value;
  private boolean isSystemColor;
  private transient Integer cachedColor;
  
  public ColorRef(int value, boolean isSystemColor)
  {
    this.value = value;
    this.isSystemColor = isSystemColor;
  }
  
  public Integer getCachedColor()
  {
    // Caches on the first successful call, so a system color stays fixed afterwards; until then
    // getColor's IllegalStateException reaches the caller.
    if (this.cachedColor == null) {
      this.cachedColor = new Integer(getColor());
    }
    return this.cachedColor;
  }
  
  public int getColor()
  {
    if (!this.isSystemColor) {
      return this.value;
    }
    if (this.value == -1) {
      return -1;
    }
    // system colors are looked up through the current display
    Display display = AppDisplay.display;
    if (display == null) {
      throw new IllegalStateException();
    }
    return display.getColor(this.value);
  }
  
  public String toString()
  {
    try
    {
      // Without a display, a system color falls back to Object's toString.
      return "" + getColor();
    }
    catch (IllegalStateException e) {}
    return super.toString();
  }
  
  public ColorRef() {}
}

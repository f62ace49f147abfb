/*
 * Lays out and paints a text item with an optional image placed beside, above or below the text,
 * on top of TextItem's own text layout. initContent measures the image, lets the superclass lay
 * out the text in the space that remains, then stores the image position and the text's vertical
 * offset. paintContent reads those stored fields to draw the image and shift the text. applyStyle
 * can set the alignment and load a named image, and initContent uses both, so a style change needs
 * a new layout to show.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseItem
  extends TextItem
{
  private int imageX;
  private int imageY;
  private int imageWidth;
  private int imageHeight;
  private int textOffsetY;
  public Image image;
  /**
   * Uses Graphics anchor values: 4 LEFT and 8 RIGHT put the image beside the text, 16 TOP and 32
   * BOTTOM stack it, and applyStyle can also set 3, which takes the stacked branch.
   */
  private int alignment = 4;
  public boolean showText = true;
  
  public BaseItem(String text, Image image, Localizer localizer)
  {
    this(null, text, image, localizer);
  }
  
  public BaseItem(String label, String text, Image image, Localizer localizer)
  {
    super(label, text, 1, localizer);
    // A null image skips setImage, so construction makes no invalidate call.
    if (image != null) {
      setImage(image);
    }
  }
  
  public String getDefaultStyleName()
  {
    return "icon";
  }
  
  public void initContent(int availableWidth, int maxWidth)
  {
    if (this.image == null)
    {
      super.initContent(availableWidth, maxWidth);
      return;
    }
    // Both sizes are read fresh from the image on every call, so adding the gap or spacing below
    // never accumulates across layouts.
    this.imageWidth = this.image.getWidth();
    this.imageHeight = this.image.getHeight();
    int j = 0;
    int k;
    if ((this.alignment == 4) || (this.alignment == 8))
    {
      // image beside the text
      this.imageWidth += this.gap;
      // imageWidth now includes the gap, so the text gets the rest. Example: 100 available, a
      // 30-pixel image and a gap of 4 leave 66 for the text.
      availableWidth -= this.imageWidth;
      k = maxWidth - this.imageWidth;
      if (this.showText)
      {
        super.initContent(availableWidth, k);
      }
      else
      {
        // Without text the height equals the image height, so the comparison below takes the equal
        // branch and textOffsetY becomes 0.
        this.contentWidth = 0;
        this.contentHeight = this.imageHeight;
      }
      if (this.imageHeight > this.contentHeight)
      {
        // Bits 0x30 of layout choose vertical placement: both or neither set centers, 0x20 alone
        // aligns to the bottom, anything else to the top. Example: a 40-pixel image beside 20
        // pixels of centered text gives textOffsetY 10.
        k = this.layout & 0x30;
        if ((k == 48) || (k == 0)) {
          this.textOffsetY = ((this.imageHeight - this.contentHeight) / 2);
        } else if (k == 32) {
          this.textOffsetY = (this.imageHeight - this.contentHeight);
        } else {
          this.textOffsetY = 0;
        }
        this.contentHeight = this.imageHeight;
      }
      else if (this.contentHeight > this.imageHeight)
      {
        this.textOffsetY = 0;
        // Here the image moves instead of the text, through j, which ends up as imageY. Example:
        // 50 pixels of text, a 30-pixel image and bit 0x20 give j 20.
        k = this.layout & 0x30;
        if ((k == 48) || (k == 0))
        {
          j = (this.contentHeight - this.imageHeight) / 2;
        }
        else if (k == 32)
        {
          j = this.contentHeight - this.imageHeight;
        }
        else
        {
          j = 0;
        }
      }
      else
      {
        this.textOffsetY = 0;
      }
      // With expand and the image on the right, the text takes the whole remaining width, so
      // the image lands at the far edge.
      if ((this.expand) && (this.alignment == 8)) {
        this.contentWidth = availableWidth;
      }
      this.contentWidth += this.imageWidth;
    }
    else
    {
      // image above or below the text
      this.imageHeight += this.spacing;
      // imageHeight includes the spacing, so the stacked height counts it.
      if (this.showText) {
        super.initContent(availableWidth, maxWidth);
      } else {
        // The chained assignment zeroes both sizes, so only the image counts.
        this.contentHeight = (this.contentWidth = 0);
      }
      this.contentHeight += this.imageHeight;
      if (this.imageWidth > this.contentWidth) {
        this.contentWidth = this.imageWidth;
      }
    }
    k = 0;
    int m = j;
    if (this.alignment == 4) {
      k = 0;
    } else if (this.alignment == 8) {
      // availableWidth was already reduced by the image width, so this x is the right edge of the
      // text area.
      k = availableWidth;
    } else {
      if (this.expand) {
        // The shift binds after the subtraction, so this is half the leftover width. Example:
        // content 80 wide and a 30-wide image give x 25.
        k = (availableWidth - this.imageWidth >> 1);
      } else {
        k = (this.contentWidth - this.imageWidth >> 1);
      }
      if (this.alignment == 32) {
        // contentHeight minus the spaced imageHeight is the text height, so the image starts just
        // below the text.
        m += this.contentHeight - this.imageHeight;
      }
    }
    this.imageX = k;
    this.imageY = m;
  }
  
  public void paintContent(int x, int y, int left, int right, Graphics graphics)
  {
    if (this.image != null)
    {
      // For LEFT the text moves right past the image and gap; for RIGHT the
      // text's right edge moves in.
      graphics.drawImage(this.image, x + this.imageX, y + this.imageY, Graphics.TOP | Graphics.LEFT);
      if (this.alignment == 4)
      {
        x += this.imageWidth;
        left += this.imageWidth;
        y += this.textOffsetY;
      }
      else if (this.alignment == 8)
      {
        right -= this.imageWidth;
        y += this.textOffsetY;
      }
      else if (this.alignment == 16)
      {
        // For TOP the text is drawn below the image and its spacing; BOTTOM needs no shift because
        // imageY already puts the image under the text.
        y += this.imageHeight;
      }
    }
    if (this.showText) {
      super.paintContent(x, y, left, right, graphics);
    }
  }
  
  public Image getImage()
  {
    return this.image;
  }
  
  public void applyStyle(Localizer localizer)
  {
    super.applyStyle(localizer);
    // Style values 0 to 4 map to LEFT, RIGHT, TOP, BOTTOM and 3; any other value keeps the current
    // alignment.
    Integer alignmentValue = localizer.getInteger(7);
    if (alignmentValue != null) {
      switch (alignmentValue.intValue())
      {
      case 0: 
        this.alignment = 4;
        break;
      case 1: 
        this.alignment = 8;
        break;
      case 2: 
        this.alignment = 16;
        break;
      case 3: 
        this.alignment = 32;
        break;
      case 4: 
        this.alignment = 3;
      }
    }
    String imageName = localizer.getString(6);
    if (imageName != null)
    {
      // find the nearest enclosing ItemHost to resolve the image name
      Component child = this;
      Component ancestor = this.parent;
      // The walk stops at the first ItemHost or at the topmost component, whose parent is null;
      // child stays the direct child of ancestor, which is what resolve receives.
      while ((ancestor != null) && (!(ancestor instanceof ItemHost)) && (ancestor.parent != null))
      {
        child = ancestor;
        ancestor = ancestor.parent;
      }
      if ((ancestor instanceof ItemHost)) {
        imageName = ((ItemHost)ancestor).resolve(imageName, child);
      }
      // A failed or null load leaves the previous image in place.
      try
      {
        Image loaded = AppDisplay.loadImage(imageName, this, true);
        if (loaded != null) {
          this.image = loaded;
        }
      }
      catch (IOException e) {}
    }
  }
  
  public void setImage(Image image)
  {
    setImage(image, null);
  }
  
  public void setImage(Image image, Localizer localizer)
  {
    // The style runs first, so the image argument, even null, replaces any image the style loaded.
    if (localizer != null) {
      applyStyle(localizer);
    }
    this.image = image;
    invalidate();
  }
  
  /**
   * Only marks this item invalid, whereas setImage calls invalidate.
   */
  public void setAlignment(int alignment)
  {
    this.alignment = alignment;
    this.valid = false;
  }
}

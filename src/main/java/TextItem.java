/*
 * Lays out and draws a block of text, either wrapped across lines or kept on one line. initContent
 * measures the text with the current font and fills lines, contentWidth and contentHeight, and
 * paintContent then draws those lines. A single line wider than the available width is clipped.
 * Each animateBackground call slides it one pixel at a time, back and forth, through scrollOffset.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends Component {

   public String text;
   /**
    * Built by initContent and read by paintContent. It is null whenever text is null.
    */
   public String[] lines;
   public int color;
   public Font font;

   public boolean singleLine;
   public boolean overflowing;
   /**
    * The horizontal shift of scrolling text. It runs from 0 down to a negative value and back.
    */
   public int scrollOffset;
   /**
    * The full measured width of the overflowing text, used to detect when its right end has come
    * into view.
    */
   private int scrollWidth;
   private boolean scrollingBack;

   public boolean scrollEnabled = true;

   public TextItem(String name, String text, Localizer style) {
      this(name, text, 0, style);
   }

   public TextItem(String name, String text, int kind, Localizer style) {
      super(name, 0, kind, style);
      this.text = text;
   }

   public boolean animateBackground() {
      boolean changed = super.animateBackground();

      // The offset falls by one per call until the text's right edge passes inside the box, then
      // rises back to 0. With scrollWidth 150 and contentWidth 100, it reverses at -51, because
      // -51 + 150 = 99 < 100. The method returns true so that a redraw follows.
      if (scrollEnabled && singleLine && overflowing) {

         if (scrollingBack) {
            scrollOffset++;
            if (scrollOffset >= 0) {
               scrollingBack = false;
            }
         } else {
            scrollOffset--;
            if (scrollOffset + scrollWidth < contentWidth) {
               scrollingBack = true;
            }
         }

         changed = true;
      }

      return changed;
   }

   public void defocus(Localizer style) {
      super.defocus(style);
      if (overflowing) {
         // Resetting the offset shows the start of the text again. The scroll direction flag is
         // left as it was.
         scrollOffset = 0;
      }
   }

   public String getText() {
      return text;
   }

   public void setText(String text) {

      updateText(text, null);
   }

   public void updateText(String text, Localizer style) {

      if (style != null) {
         applyStyle(style);
      }
      this.text = text;
      if (text == null) {
         lines = null;
      }

      invalidate();
   }

   public Font getFont() {

      // The font is resolved once: first from the style, then from the platform default if the
      // style has none.
      if (font == null) {
         if (super.style != null) {
            font = super.style.font;
         }
         if (font == null) {
            font = Font.getDefaultFont();
         }
      }

      return font;
   }

   public void paintContent(int x, int y, int leftBorderX, int rightBorderX, Graphics g) {

      // If text is non-null, lines must already have been built by initContent.
      if (text == null) return;

      int clipX = 0, clipY = 0, clipW = 0, clipH = 0;
      if (singleLine && overflowing) {
         clipX = g.getClipX();
         clipY = g.getClipY();
         clipW = g.getClipWidth();
         clipH = g.getClipHeight();

         // The current clip is saved above and restored after drawing, so that narrowing it to the
         // content box does not affect later painting.
         g.clipRect(x, y, contentWidth, contentHeight);
      }

      g.setFont(font);
      g.setColor(color);

      // The vertical step between lines includes the gap.
      int lineH = getLineHeight() + gap;

      int centerX = 0;
      if (centered) {
         centerX = leftBorderX + (rightBorderX - leftBorderX) / 2;
      }

      for (int i = 0; i < lines.length; i++) {
         String line = lines[i];

         int drawX = x;
         int drawY = y;
         int anchor;
         if (rightAligned) {
            drawX = rightBorderX;
            anchor = Graphics.RIGHT | Graphics.TOP;
         } else if (centered) {
            drawX = centerX;
            anchor = Graphics.HCENTER | Graphics.TOP;
         } else {
            anchor = Graphics.LEFT | Graphics.TOP;
         }

         // scrolling text is always drawn left-aligned
         if (overflowing) {
            drawX = x + scrollOffset;
            anchor = Graphics.LEFT | Graphics.TOP;
         }

         g.drawString(line, drawX, drawY, anchor);

         // Only the first line starts at x. Later lines start at the left border, matching the
         // narrower first-line width used when wrapping.
         x = leftBorderX;
         y += lineH;
      }

      if (singleLine && overflowing) {
         g.setClip(clipX, clipY, clipW, clipH);
      }
   }

   public int measureWidth(String text) {

      return getFont().stringWidth(text);
   }

   public int getLineHeight() {

      return getFont().getHeight();
   }

   public void initContent(int firstLineWidth, int lineWidth) {

      if (text != null && font == null) {
         font = Font.getDefaultFont();
      }

      if (text == null) {
         contentHeight = 0;
         contentWidth = 0;
         lines = null;
         return;
      }

      // handle "no wrap".
      if (singleLine) {
         lines = new String[]{text};
         int w = measureWidth(text);

         // if text is wider than lineWidth, scroll it
         overflowing = w > lineWidth;
         if (overflowing) {
            scrollWidth = w;
            scrollingBack = false;
            // Overflowing text is clipped to lineWidth; a fresh layout always starts scrolling
            // left.
            contentWidth = lineWidth;
         } else {
            contentWidth = w;
         }
         contentHeight = getLineHeight();
         return;
      }

      // handle text wrap
      String[] lines = TextUtils.wrapText(text, font, firstLineWidth, lineWidth);
      int lineH = getLineHeight();
      // Gaps are counted only between lines. Three lines of height 12 with gap 2 give 3 * 14 - 2 =
      // 40.
      contentHeight = lines.length * (lineH + gap) - gap;
      int maxLineWidth = 0;
      for (int i = 0; i < lines.length; i++) {
         int w = measureWidth(lines[i]);
         if (w > maxLineWidth) {
            maxLineWidth = w;
         }
      }
      contentWidth = maxLineWidth;
      this.lines = lines;
   }

   public void applyStyle(Localizer style) {
      super.applyStyle(style);
      color = style.getFontColor();
      font = style.font;
      // If the style has no such setting, the current singleLine value is kept. Otherwise wrapping
      // enabled means multi-line.
      Boolean wrapText = style.getBoolean(150);
      if (wrapText != null) {
         this.singleLine = !wrapText;
      }
   }

   public String getDefaultStyleName() {
      // Appearance mode 2 maps to "button", mode 1 maps to "a", and every other mode maps to "p".
      return (appearanceMode == 2) ? "button" : ((appearanceMode == 1) ? "a" : "p");
   }
}

/*
 * Base for styled screen items that measures itself, paints itself and reacts to keys. A style
 * object is copied into plain fields (insets, alignment flags, icon, label style, size limits,
 * renderer) by applyStyle. doLayout turns those fields plus the subclass content (from initContent
 * or a LayoutBase renderer) into cached width, height and box sizes, and sets valid. paint draws
 * from those cached sizes and lays out again first if they are stale. Setters clear valid and
 * repaint. focus and defocus swap styles and hand the item's commands to the screen. The parent
 * chain is walked to find the screen and to sum absolute coordinates.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class of styled items. Handles the style, label, icon, border,
 * background, commands and the box layout around the content.
 */
public abstract class Component {
   /**
    * Bit flags read by applyStyle, doLayout and paint: (layout & 3) == 3 centers, 2 right-aligns,
    * 0x10/0x20/0x30 align top/bottom/center vertically, 0x100 puts the label above, 0x400 shrinks
    * the content bounds along with the alignment, and 0x800 expands to the full line width.
    */
   public int                      layout;
   public CommandHandler           commandHandler;
   public Command                  defaultCommand;
   public int                      requestedWidth;
   public int                      requestedHeight;
   public int                      minWidth;
   public int                      minHeight;
   public int                      maxWidth;
   public int                      maxHeight;
   /**
    * Set only at the end of doLayout; anything that changes size clears it, so the next
    * getItemWidth, getItemHeight or paint lays out again.
    */
   public boolean                  valid;
   public Background               background;
   public Painter                  border;
   public Localizer                style;
   public int                      width;
   public int                      height;
   public int                      paddingLeft;
   public int                      paddingTop;
   public int                      paddingRight;
   public int                      paddingBottom;
   public int                      spacing;
   public int                      gap;
   public int                      marginLeft;
   public int                      marginTop;
   public int                      marginRight;
   public int                      marginBottom;
   /**
    * Filled by the subclass in initContent, or copied from the renderer in doLayout; both zero
    * means the item shows only its label.
    */
   public int                      contentWidth;
   public int                      contentHeight;
   public int                      borderWidth;
   /**
    * Size of the area drawn by paintBackground: the item minus its margins and, unless inline,
    * minus the label.
    */
   public int                      boxWidth;
   public int                      boxHeight;
   public int                      appearanceMode;
   public ScreenCanvas             screen;
   public String                   styleName;
   public boolean                  styleApplied;
   public Component                parent;
   public CommandList              commands;
   public boolean                  centered;
   public boolean                  expand;
   public boolean                  rightAligned;
   /**
    * Offset inside the parent's content area; getAbsoluteX and getAbsoluteY add these up along the
    * parent chain.
    */
   public int                      relativeX;
   public int                      relativeY;
   /**
    * Offset from the item's origin to its content, built from margin, border and padding and, when
    * the label is inline, the label width.
    */
   public int                      contentX;
   public int                      contentY;
   public int                      internalX = -9999;
   public int                      internalY;
   public int                      internalWidth;
   public int                      internalHeight;
   public boolean                  focused;
   private String                  iconUrl;
   /**
    * Icon width plus gap, so the layout reserves the gap between content and icon too.
    */
   private int                     iconWidth;
   private int                     iconHeight;
   private Image                   icon;
   public Localizer                labelStyle = AppDisplay.labelStyle;
   public TextItem                 label;
   /**
    * Decided in doLayout: true when the label fits beside the content on one line and nothing
    * forces it above.
    */
   private boolean                 labelInline;
   public Localizer                focusStyle;
   public int                      colSpan = 1;
   /**
    * Reset to 0 on defocus.
    */
   public int                      traverseState;
   public LayoutBase               renderer;
   /**
    * True only while focus applies the focused style.
    */
   public boolean                  applyingFocusStyle;
   public boolean                  shown;

   /**
    * Creates a component without label and style.
    */
   public Component() {
      this(null, 0, 0, null);
   }

   /**
    * Creates a component with the given style.
    * 
    * @param f
    *           style of the component.
    */
   public Component(Localizer f) {
      this(null, 0, 0, f);
   }

   /**
    * Creates a component with the given label, layout and style.
    * 
    * @param text
    *           label text, may be null.
    * @param flex
    *           layout flags.
    * @param code
    *           appearance mode.
    * @param m
    *           style of the component, may be null.
    */
   public Component(String text, int flex, int code, Localizer m) {
      // The style is only stored here; styleApplied stays false, so doLayout applies it on first
      // layout.
      style = m;
      layout = flex;
      appearanceMode = code;
      if ( (text != null) && (text.length() != 0)) {
         setLabel(text);
      }
      if (m == null) {
         layout = flex;
      } else {
         style = m;
         styleApplied = false;
      }
   }

   /**
    * Creates the label lazily with the current labelStyle and links it back to this item, which
    * getAbsoluteX and getAbsoluteY need to place the label. A relayout is only requested if the
    * item was already laid out.
    */
   public void setLabel(String text) {
      if (label == null) {
         label = new TextItem(null, text, labelStyle);
         label.parent = this;
      } else {
         label.setText(text);
      }
      if (valid) {
         valid = false;
         repaint();
      }
   }

   public int getLayout() {
      return layout;
   }

   public void setLayout(int flags) {
      if (flags != layout) {
         layout = flags;
         if (valid) {
            valid = false;
            repaint();
         }
      }
   }

   public int getAppearanceMode() {
      return appearanceMode;
   }

   /**
    * Copies every style value into the item's fields and marks it for relayout. Example: (layout &
    * 3) of 3 centers, 2 right-aligns, and 1 or 0 leaves both false so content is left-aligned.
    */
   public void applyStyle(Localizer newStyle) {
      this.valid = false;
      styleApplied = true;
      style = newStyle;
      layout = newStyle.layout;
      if ( (layout & 3) == 3) {
         centered = true;
         rightAligned = false;
      } else {
         centered = false;
         if ( (layout & 2) == 2) {
            rightAligned = true;
         } else {
            rightAligned = false;
         }
      }
      if ( (layout & 0x800) == 2048) {
         expand = true;
      } else {
         expand = false;
      }
      background = newStyle.background;
      border = newStyle.border;
      // The border's line width wins; the background's line width is used only when there is no
      // border.
      if (border != null) {
         borderWidth = border.lineWidth;
      } else if (background != null) {
         borderWidth = background.lineWidth;
      } else {
         borderWidth = 0;
      }
      paddingLeft = newStyle.paddingLeft;
      paddingRight = newStyle.paddingRight;
      paddingTop = newStyle.paddingTop;
      paddingBottom = newStyle.paddingBottom;
      spacing = newStyle.spacing;
      gap = newStyle.gap;
      marginLeft = newStyle.marginLeft;
      marginRight = newStyle.marginRight;
      marginTop = newStyle.marginTop;
      marginBottom = newStyle.marginBottom;
      // Key 191 holds the icon location; with no location all icon sizes fall to zero.
      String url = newStyle.getString(191);
      if (url != null) {
         // the icon is only reloaded when its location changes
         if (!url.equals(iconUrl)) {
            try {
               icon = AppDisplay.loadImage(url, null, true);
               iconWidth = icon.getWidth() + gap;
               iconHeight = icon.getHeight();
            } catch (IOException e) {
               iconUrl = null;
               iconWidth = 0;
               iconHeight = 0;
               icon = null;
            }
         }
      } else {
         iconWidth = 0;
         iconHeight = 0;
         icon = null;
      }
      iconUrl = url;
      // A label style from the new style wins; otherwise the global label style is used when none
      // is set yet or while focused.
      Localizer newLabelStyle = (Localizer) newStyle.getObject(3);
      if (newLabelStyle != null) {
         labelStyle = newLabelStyle;
      } else if (labelStyle == null || focused) {
         labelStyle = AppDisplay.labelStyle;
      }
      // Re-styling the label keeps its look in step with this item's current style, such as the
      // focused one.
      if (label != null) {
         label.applyStyle(labelStyle);
      }
      // Size limits missing from the new style keep their previous values rather than resetting to
      // zero.
      Integer value = newStyle.getInteger(58);
      if (value != null) {
         minWidth = value.intValue();
      }
      value = newStyle.getInteger(59);
      if (value != null) {
         maxWidth = value.intValue();
      }
      value = newStyle.getInteger(144);
      if (value != null) {
         minHeight = value.intValue();
      }
      value = newStyle.getInteger(145);
      if (value != null) {
         maxHeight = value.intValue();
      }
      // A style without a focus style leaves the previous one in place.
      Localizer newFocusStyle = (Localizer) newStyle.getObject(1);
      if (newFocusStyle != null) {
         focusStyle = newFocusStyle;
      }
      value = newStyle.getInteger(106);
      if (value != null) {
         colSpan = value.intValue();
      }
      // The renderer is replaced only when the style offers one that accepts this item and is of a
      // different class from the current one. One already owned by another item is replaced by a
      // fresh instance made with its no-argument constructor. Any failure keeps the old renderer.
      LayoutBase newRenderer = (LayoutBase) newStyle.getObject(39);
      if (newRenderer != null && newRenderer.acceptsItem(this, newStyle)
          && (renderer == null || renderer.getClass() != newRenderer.getClass())) {
         try {
            // a renderer already bound to another component is copied
            if (newRenderer.owner != null) {
               newRenderer = (LayoutBase) newRenderer.getClass().newInstance();
            }
            newRenderer.owner = this;
            renderer = newRenderer;
         } catch (Exception e) {
            // keep the previous renderer
         }
      }
      // Runs on every style change, even if the renderer was kept, so it picks up the new style's
      // attributes.
      if (renderer != null) {
         renderer.parseAttributes(newStyle);
      }
   }

   /**
    * Returns the cached width unless the layout is stale or wider than the line offered now, in
    * which case it lays out again for that line.
    */
   public int getItemWidth(int firstLineWidth, int lineWidth) {
      if (!valid || width > lineWidth) {
         doLayout(firstLineWidth, lineWidth);
      }
      return width;
   }

   public int getItemHeight(int firstLineWidth, int lineWidth) {
      if (!valid || width > lineWidth) {
         doLayout(firstLineWidth, lineWidth);
      }
      return height;
   }

   public void addCommand(Command command) {
      addCommand(command, null);
   }

   /**
    * A command already in the list is ignored. The first command raises appearanceMode from 0 to
    * 1, and a focused item also adds the command to its screen at once.
    */
   public void addCommand(Command command, Localizer commandStyle) {
      if (commands == null) {
         commands = new CommandList();
      }
      if (!commands.contains(command)) {
         commands.add(command);
         if (appearanceMode == 0) {
            appearanceMode = 1;
         }
         if (focused) {
            ScreenCanvas host = getScreen();
            if (host != null) {
               host.addCommand(command);
            }
         }
         if (valid) {
            repaint();
         }
      }
   }

   /**
    * Only a screen that is currently shown is refreshed; hidden screens are left alone.
    */
   public void repaintScreen() {
      ScreenCanvas host = getScreen();
      if (host != null && host == AppDisplay.currentScreen) {
         host.refresh();
      }
   }

   /**
    * A laid-out item repaints its own area, offset by minus its left and top insets; an item not
    * yet laid out has no reliable size, so the whole screen is refreshed.
    */
   public void repaint() {
      if (valid) {
         repaint(- (paddingLeft + marginLeft + borderWidth),
                 - (paddingTop + marginTop + borderWidth), width, height);
      } else {
         repaintScreen();
      }
   }

   /**
    * Marks a parent host invalid so it lays out its children again, then repaints the given area
    * in screen coordinates, one pixel taller.
    */
   public void repaint(int x, int y, int areaWidth, int areaHeight) {
      if (parent instanceof ItemHost) {
         parent.valid = false;
      }
      ScreenCanvas host = getScreen();
      if (host != null && host == AppDisplay.currentScreen) {
         host.repaintRegion(x + getAbsoluteX(), y + getAbsoluteY(), areaWidth, areaHeight + 1);
      }
   }

   /**
    * Clears valid on every ancestor as well as this item, so each level lays out again before the
    * next paint.
    */
   public void invalidate() {
      for (Component item = this.parent; item != null; item = item.parent) {
         item.valid = false;
      }
      valid = false;
      ScreenCanvas host = getScreen();
      if (host != null) {
         host.markRepaint();
      }
      repaint();
   }

   /**
    * Returns the screen of the nearest item in the chain, starting with this one, that has one, or
    * null.
    */
   public ScreenCanvas getScreen() {
      for (Component item = this; item != null; item = item.parent) {
         if (item.screen != null) {
            return item.screen;
         }
      }
      return null;
   }

   /**
    * The default command is cleared even when the command is not in the list; the screen is only
    * updated when the list really held it.
    */
   public void removeCommand(Command command) {
      if (commands != null) {
         if (command == defaultCommand) {
            defaultCommand = null;
         }
         if (commands.remove(command)) {
            if (focused) {
               ScreenCanvas host = getScreen();
               if (host != null) {
                  host.removeCommand(command);
               }
            }
            if (valid) {
               repaint();
            }
         }
      }
   }

   /**
    * Tells the screen that this item's state changed (a choice made, a text edited).
    */
   public void notifyChanged() {
      ScreenCanvas host = getScreen();
      if (host != null) {
         host.notifyItemChanged(this);
      }
   }

   /**
    * Focus goes through the screen on display when there is one, else through this item's own
    * screen.
    */
   public void requestFocus() {
      ScreenCanvas host = AppDisplay.currentScreen;
      if (host == null) {
         host = getScreen();
      }
      if (host != null) {
         host.focus(this);
      }
   }

   /**
    * Lays out again if stale or if the offered width is narrower than the cached width, with
    * rightBorder - x as the first-line width. Then it places label, box, icon and content.
    */
   public void paint(int x, int y, int leftBorder, int rightBorder, Graphics g) {
      int availableWidth = rightBorder - leftBorder;
      if (!valid || availableWidth < width) {
         doLayout(rightBorder - x, availableWidth);
      }
      boolean alignBorders = (layout & 0x400) == 1024;
      if (label != null) {
         // An inline label is painted at the left with its right edge pulled in by contentWidth +
         // gap, and the box starts after it. Otherwise the label is painted on its own row above.
         if (labelInline) {
            label.paint(x, y, leftBorder, rightBorder - (contentWidth + gap), g);
            x += label.width;
            leftBorder += label.width;
         } else {
            label.paint(x, y, leftBorder, rightBorder, g);
            y += label.height;
         }
      }
      // Left and right bounds for the content, inside margin, border and padding; the icon's width
      // is taken off the right side.
      int contentLeft = leftBorder + (marginLeft + borderWidth + paddingLeft);
      int contentRight = rightBorder - (marginRight + borderWidth + paddingRight) - iconWidth;
      if (centered && availableWidth > width) {
         // Example: available 200, width 150 gives offset 25, so the item moves 25 right; with
         // 0x400 the content bounds also shrink 25 from each side.
         int offset = availableWidth - width >> 1;
         x += offset;
         if (alignBorders) {
            contentLeft += offset;
            contentRight -= offset;
         }
      } else if (rightAligned && availableWidth > width) {
         x += availableWidth - width;
         if (alignBorders) {
            contentLeft += availableWidth - width;
         }
      } else if (alignBorders && availableWidth > width) {
         contentRight -= availableWidth - width;
      }
      int boxX = x + marginLeft;
      int boxY = y + marginTop;
      paintBackground(boxX, boxY, boxWidth, boxHeight, g);
      int innerX = boxX + (borderWidth + paddingLeft);
      int innerY = boxY + (borderWidth + paddingTop);
      int innerTop = innerY;
      // 0x30: vertical center, 0x10: top, 0x20: bottom
      boolean alignVCenter = (layout & 0x30) == 48;
      boolean alignTop = !alignVCenter && (layout & 0x10) == 16;
      boolean alignBottom = !alignVCenter && (layout & 0x20) == 32;
      // Vertical alignment only applies when a minimum height makes the box taller than the
      // content. Example: minHeight 60, insets 10 and content 30 give inner height 50, so
      // centering moves the content down 10.
      if (minHeight != 0) {
         int innerHeight = minHeight - (2 * borderWidth + marginTop + marginBottom + paddingTop + paddingBottom);
         if (alignVCenter) {
            innerY += innerHeight - contentHeight >> 1;
         } else if (alignBottom) {
            innerY += innerHeight - contentHeight;
         }
      }
      // Lines up icon and content by the sign of iconHeight - contentHeight. Example: icon 20,
      // content 30 gives difference -10, so a centered icon goes 5 below the top. If the icon is
      // taller, the content moves down instead.
      if (icon != null) {
         int iconY = innerTop;
         int difference = iconHeight - contentHeight;
         if (iconHeight < contentHeight) {
            if (alignBottom) {
               iconY -= difference;
            } else if (!alignTop) {
               iconY -= difference >> 1;
            }
         } else if (!alignTop) {
            if (alignBottom) {
               innerY = innerTop + difference;
            } else {
               innerY = innerTop + (difference >> 1);
            }
         }
         // contentRight already excludes iconWidth, so the icon sits right of the content.
         g.drawImage(icon, contentRight, iconY, Graphics.TOP | Graphics.LEFT);
      }
      // A host's children are shifted by its scroll offset, as getAbsoluteY counts them.
      if (this instanceof ItemHost) {
         innerY += ( (ItemHost) this).scrollOffset;
      }
      // A renderer takes over content painting completely; paintContent is then not called.
      if (renderer != null) {
         renderer.paintChild(this, innerX, innerY, contentLeft, contentRight, g);
      } else {
         paintContent(innerX, innerY, contentLeft, contentRight, g);
      }
   }

   /**
    * With a border, the background shrinks by the border width on each side so it sits inside the
    * border; the coordinates are then restored so the border outlines the full box. Example: box
    * 100 wide, border 2, background 96.
    */
   private void paintBackground(int x, int y, int areaWidth, int areaHeight, Graphics g) {
      if (background != null) {
         int inset = borderWidth;
         // the background is painted inside the border
         if (border != null) {
            x += inset;
            y += inset;
            areaWidth -= inset << 1;
            areaHeight -= inset << 1;
         }
         background.paint(x, y, areaWidth, areaHeight, g);
         if (border != null) {
            x -= inset;
            y -= inset;
            areaWidth += inset << 1;
            areaHeight += inset << 1;
         }
      }
      if (border != null) {
         border.paint(x, y, areaWidth, areaHeight, g);
      }
   }

   /**
    * Applies a pending style, or looks up a default one when there is none. It then measures label
    * and content and derives width, height, content offset and box size from the insets, icon and
    * size limits.
    */
   public void doLayout(int firstLineWidth, int lineWidth) {
      if (style != null && !styleApplied) {
         applyStyle(style);
      } else if (style == null) {
         initStyle();
      }
      int labelWidth = 0;
      int labelHeight = 0;
      if (label != null) {
         if (!label.valid) {
            label.doLayout(firstLineWidth, lineWidth);
         }
         labelWidth = label.width;
         labelHeight = label.height;
      }
      // Example: margins 2 each, borders 1, paddings 3 each and no icon give 12, so a 100-pixel
      // line leaves 88 for the content.
      int horizontalInsets = marginLeft + borderWidth + paddingLeft + paddingRight + borderWidth + marginRight + iconWidth;
      int firstWidth = firstLineWidth;
      int fullWidth = lineWidth;
      if (maxWidth != 0) {
         if (firstWidth > maxWidth) {
            firstWidth = maxWidth;
         }
         if (fullWidth > maxWidth) {
            fullWidth = maxWidth;
         }
      }
      // maxWidth has already capped the line widths, so the content is measured against the capped
      // width minus insets.
      int contentFirstWidth = firstWidth - horizontalInsets;
      int contentLineWidth = fullWidth - horizontalInsets;
      contentX = marginLeft + borderWidth + paddingLeft;
      contentY = marginTop + borderWidth + paddingTop;
      if (renderer != null) {
         renderer.layoutChild(this, contentFirstWidth, contentLineWidth);
         contentWidth = renderer.contentWidth;
         contentHeight = renderer.contentHeight;
      } else {
         initContent(contentFirstWidth, contentLineWidth);
      }
      // without content only the label takes space
      if (contentWidth == 0 && contentHeight == 0) {
         this.width = labelWidth;
         height = labelHeight;
         boxHeight = 0;
         boxWidth = 0;
         valid = true;
         return;
      }
      // Width is insets plus content, then raised to minWidth and capped at maxWidth.
      this.width = horizontalInsets + contentWidth;
      if (this.width < minWidth) {
         this.width = minWidth;
      }
      if (maxWidth != 0 && this.width > maxWidth) {
         this.width = maxWidth;
      }
      int innerHeight = contentHeight;
      // An icon taller than the content sets the inner height.
      if (contentHeight < iconHeight) {
         innerHeight = iconHeight;
      }
      int verticalInsets = marginTop + borderWidth + paddingTop + paddingBottom + borderWidth + marginBottom;
      boolean alignVCenter = (layout & 0x30) == 48;
      boolean alignBottom = !alignVCenter && (layout & 0x20) == 32;
      // When the inner height exceeds the content height, contentY is set to the alignment shift
      // (half the difference when centered, all of it when bottom-aligned).
      if (innerHeight > contentHeight) {
         if (alignVCenter) {
            contentY = innerHeight - contentHeight >> 1;
         } else if (alignBottom) {
            contentY = innerHeight - contentHeight;
         }
      }
      // The label goes inline only if item and label together fit the line and neither the label's
      // 0x200 flag nor this item's 0x100 flag asks for it on top. A label on top adds its height
      // and pushes the content down by it.
      if (this.width + labelWidth <= lineWidth) {
         labelInline = true;
         if (label != null && ( (label.layout & 0x200) != 0 || (layout & 0x100) == 256)) {
            labelInline = false;
            innerHeight += labelHeight;
            contentY += labelHeight;
         }
         if (labelInline) {
            this.width += labelWidth;
            contentX += labelWidth;
         }
         // An inline label taller than the item raises the inner height so the whole label fits.
         if (innerHeight + verticalInsets < labelHeight) {
            innerHeight = labelHeight - verticalInsets;
         }
      } else {
         labelInline = false;
         innerHeight += labelHeight;
         contentY += labelHeight;
      }
      // An expanding item takes the whole line, capped by maxWidth; any other item is cut to the
      // line width.
      if (expand) {
         this.width = lineWidth;
         if (maxWidth != 0 && lineWidth > maxWidth) {
            this.width = maxWidth;
         }
      } else if (this.width > lineWidth) {
         this.width = lineWidth;
      }
      // minHeight and maxHeight count the insets, so they are compared against inner height plus
      // vertical insets.
      if (innerHeight + verticalInsets < minHeight) {
         innerHeight = minHeight - verticalInsets;
      }
      if (maxHeight != 0 && innerHeight + verticalInsets > maxHeight) {
         innerHeight = maxHeight - verticalInsets;
      }
      height = innerHeight + verticalInsets;
      // The box leaves out the margins and the label: the label's width when inline, its height
      // when on top.
      if (labelInline) {
         boxWidth = this.width - marginLeft - marginRight - labelWidth;
         boxHeight = innerHeight + verticalInsets - marginTop - marginBottom;
      } else {
         boxWidth = this.width - marginLeft - marginRight;
         boxHeight = innerHeight + verticalInsets - marginTop - marginBottom - labelHeight;
      }
      valid = true;
   }

   /**
    * Finds the screen through the parent chain, or takes the one on display for a top-level item.
    * It then asks for the style registered for this item's default name, falling back to the
    * global default. styleApplied is set even when no style is found, so the lookup is not
    * repeated.
    */
   public void initStyle() {
      if (screen == null) {
         if (parent != null) {
            screen = getScreen();
         } else {
            screen = AppDisplay.currentScreen;
         }
      }
      if (style == null) {
         styleName = getDefaultStyleName();
         Localizer found = AppDisplay.getStyle(this);
         if (found == null) {
            found = AppDisplay.defaultStyle;
         }
         if (found != null) {
            applyStyle(found);
         }
      } else {
         styleName = style.name;
      }
      styleApplied = true;
   }

   /**
    * Must set contentWidth and contentHeight for the given widths; doLayout reads them right
    * after.
    */
   public abstract void initContent(int firstLineWidth, int lineWidth);

   public abstract void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g);

   public abstract String getDefaultStyleName();

   /**
    * An item without its own default command acts for its parent. FIRE from a key other than 5
    * goes to the target's handler if set, else to the screen. The key is consumed only when one of
    * them took it.
    */
   public boolean handleKeyPressed(int keyCode, int gameAction) {
      Component target = this;
      if (defaultCommand == null && parent != null) {
         target = parent;
      }
      // fire action, except when triggered by the 5 key
      if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && target.defaultCommand != null) {
         if (target.commandHandler != null) {
            target.commandHandler.onItemCommand(target.defaultCommand, this);
            return true;
         }
         ScreenCanvas host = getScreen();
         if (host != null) {
            host.fireCommand(target.defaultCommand);
            return true;
         }
      }
      return false;
   }

   public boolean handleKeyReleased(int keyCode, int gameAction) {
      // The press has already acted; a release does nothing by default.
      return false;
   }

   public boolean handleKeyRepeated(int keyCode, int gameAction) {
      return false;
   }

   /**
    * The item's whole area is queued for repaint when its background or border reports itself
    * animated, and a renderer gets its own turn.
    */
   public void animate(long currentTime, Surface queue) {
      if (animateBackground()) {
         queue.add(getAbsoluteX(), getAbsoluteY(), width, height);
      }
      if (renderer != null) {
         renderer.paintIfVisible(currentTime, queue);
      }
   }

   /**
    * Combines the background's isSelectable and the border's isTransparent results; either being
    * true makes the item repaint on each animation step.
    */
   public boolean animateBackground() {
      boolean animated = false;
      if (background != null) {
         animated = background.isSelectable();
      }
      if (border != null) {
         animated |= border.isTransparent();
      }
      return animated;
   }

   /**
    * Own focus style first, then the nearest ancestor's, then the global focused style.
    */
   public Localizer getFocusedStyle() {
      if (focusStyle != null) {
         return focusStyle;
      }
      if (parent != null) {
         return parent.getFocusedStyle();
      }
      return AppDisplay.focusedStyle;
   }

   /**
    * Applies the focused style and registers the commands.
    * 
    * @return the style used before focusing.
    */
   public Localizer focus(Localizer newStyle, int direction) {
      // A pending normal style is applied first, so the style returned is the one really in use.
      // The focus style in use comes from the item's own focus style, then the argument, then the
      // inherited one.
      Localizer previousStyle = style;
      if (!styleApplied && previousStyle != null) {
         applyStyle(previousStyle);
      }
      if (focusStyle != null) {
         newStyle = focusStyle;
      } else if (newStyle == null) {
         newStyle = getFocusedStyle();
      }
      applyingFocusStyle = true;
      applyStyle(newStyle);
      applyingFocusStyle = false;
      focused = true;
      if (commands != null) {
         ScreenCanvas host = getScreen();
         if (host != null) {
            host.setCommandOwner(this);
         }
      }
      // Returning the default style when there was none gives defocus something to restore.
      if (previousStyle == null) {
         previousStyle = AppDisplay.defaultStyle;
      }
      return previousStyle;
   }

   /**
    * Restores the style returned by focus. With null the look is cleared and style set to null, so
    * the next doLayout calls initStyle and looks up a default style again.
    */
   public void defocus(Localizer originalStyle) {
      traverseState = 0;
      if (originalStyle != null) {
         applyStyle(originalStyle);
      } else {
         background = null;
         border = null;
         style = null;
      }
      focused = false;
      if (commands != null) {
         ScreenCanvas host = getScreen();
         if (host != null) {
            host.clearCommandOwner(this);
         }
      }
   }

   public void showNotify() {
      shown = true;
   }

   public void hideNotify() {
      shown = false;
   }

   /**
    * Sums relative positions and content offsets up the chain. Content of a left-aligned item with
    * an inline label starts after the label. A label subtracts its parent's contentX because it is
    * painted at the parent's origin, not at its content.
    */
   public int getAbsoluteX() {
      int x = relativeX;
      if (label != null && labelInline && !centered && !rightAligned) {
         x += contentX;
      }
      Component item = this.parent;
      if (item != null && item.label == this) {
         x -= item.contentX;
      }
      for (; item != null; item = item.parent) {
         x += item.relativeX + item.contentX;
      }
      return x;
   }

   /**
    * Like getAbsoluteX, but each ItemHost ancestor also adds its scroll offset, as paint does for
    * its children.
    */
   public int getAbsoluteY() {
      int y = relativeY;
      Component item = this.parent;
      if (item != null && item.label == this) {
         y -= item.contentY;
      }
      for (; item != null; item = item.parent) {
         y += item.relativeY + item.contentY;
         if (item instanceof ItemHost) {
            y += ( (ItemHost) item).scrollOffset;
         }
      }
      return y;
   }
}

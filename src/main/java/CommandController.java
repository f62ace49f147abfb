/*
 * Manages the soft-key bar and its popup menu for a ScreenCanvas. Commands enter through
 * addCommandWithStyle, which keeps one command on the right key, at most one on the left, and
 * moves the rest into menuCommands and the menu ItemHost, whose indexes stay in step. Each change
 * clears valid and calls invalidate so initContent lays the labels out again; while the menu is
 * open initContent also sizes it above the bar. handleKeyPressed sends soft keys either to the
 * screen's fireCommand or, while open, to the menu, and setActive opens and closes it.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Soft-key bar with a popup menu. The right label fires primaryCommand and the left label fires
 * pendingCommand; when menuCommands has entries, the left key opens the menu instead.
 */
public class CommandController
  extends Component
{
  /**
   * Indexes match the menu's items one for one: every add, insert and remove here is done on both.
   */
  public final CommandList menuCommands;
  /**
   * Maps each added command to its CommandItem, soft-key commands included, so an item can be
   * moved into the menu later.
   */
  private final Hashtable commandItems;
  private final ItemHost menu;
  public boolean active;
  /**
   * Command on the left soft key when no menu is needed.
   */
  private Command pendingCommand;
  private final CommandItem pendingLabel;
  /**
   * Command on the right soft key, a BACK, CANCEL or EXIT command; a lower priority number
   * displaces the current one.
   */
  private Command primaryCommand;
  private final CommandItem primaryLabel;
  private Command defaultCommand;
  /**
   * Top of the clip used to paint the open menu, taken from the title bar height in initContent.
   */
  private int clipTop;
  private int menuWidth;
  public boolean keyHandled;
  public boolean canScrollDown;
  public boolean canScrollUp;
  public boolean scrollable;
  private Image pendingImage;
  private boolean showText;
  private Image pendingImageActive;
  private Image primaryImage;
  private Background background;
  /**
   * Key codes for the left and right soft keys.
   */
  private final int keyLeft;
  private final int keyLeftAlt;
  private final int keyRight;
  
  public CommandController(ScreenCanvas display, Localizer localizer)
  {
    super(localizer);
    this.keyLeft = -6;
    this.keyLeftAlt = -6;
    this.keyRight = -7;
    this.screen = display;
    this.menuCommands = new CommandList();
    this.commandItems = new Hashtable();
    this.menu = new ItemHost(true, AppDisplay.menu);
    if (this.menu.style != null) {
      this.menu.applyStyle(this.menu.style);
    }
    this.menu.layout |= 0x400;
    this.menu.screen = display;
    this.menu.parent = this;
    // Both labels start on a shared placeholder command; their text and image are replaced in
    // addCommandWithStyle and initContent.
    Command placeholder = new Command("", Command.ITEM, 10000);
    this.primaryLabel = new CommandItem(placeholder, this, AppDisplay.rightCommand);
    this.primaryLabel.setAlignment(Graphics.LEFT);
    this.pendingLabel = new CommandItem(placeholder, this, AppDisplay.leftCommand);
    this.pendingLabel.setAlignment(Graphics.LEFT);
  }
  
  public void addCommand(Command command)
  {
    addCommandWithStyle(command, AppDisplay.menuItem);
  }
  
  public void addCommandWithStyle(Command command, Localizer localizer)
  {
    // A command already on a soft key or in the menu is ignored, so adding twice has no effect.
    if ((command == this.pendingCommand) || (command == this.primaryCommand) || (command == this.defaultCommand) || (this.menuCommands.contains(command))) {
      return;
    }
    CommandItem item = new CommandItem(command, this, localizer);
    this.commandItems.put(command, item);
    int type = command.getCommandType();
    int priority = command.getPriority();
    // BACK, CANCEL and EXIT commands compete for the right soft key.
    if ((type == Command.BACK) || (type == Command.CANCEL) || (type == Command.EXIT))
    {
      if (this.primaryCommand == null)
      {
        this.primaryCommand = command;
        this.primaryLabel.setImage(null);
        this.primaryLabel.setLabel(command.getLabel());
        // invalidate runs only when the bar goes from valid to invalid, so repeated changes while it
        // is already invalid do not lay out again.
        if (this.valid)
        {
          this.valid = false;
          invalidate();
        }
        return;
      }
      // A lower number wins, so a current priority of 5 gives way to a new 2; an equal or higher
      // number keeps the current command and the new one falls through to the placement below.
      if (this.primaryCommand.getPriority() > priority)
      {
        // the new command takes the right soft key, the previous one goes on to the menu
        Command previous = this.primaryCommand;
        this.primaryCommand = command;
        this.primaryLabel.setLabel(command.getLabel());
        command = previous;
        item = (CommandItem)this.commandItems.get(command);
      }
    }
    // A waiting left-key command moves into the menu before the new one is inserted, so a second
    // non-right command turns the left key into the menu. Example: A waits on the left key, B
    // arrives, and the menu becomes A and B in priority order.
    if (this.pendingCommand != null)
    {
      CommandItem pendingItem = (CommandItem)this.commandItems.get(this.pendingCommand);
      this.menuCommands.add(this.pendingCommand);
      this.menu.add(pendingItem);
      this.pendingCommand = null;
    }
    else if (this.menuCommands.size() == 0)
    {
      // With no menu and no left-key command, the new one takes the left key directly.
      this.pendingCommand = command;
      this.pendingLabel.setLabel(command.getLabel());
      if (this.valid)
      {
        this.valid = false;
        invalidate();
      }
      return;
    }
    insertCommand(item);
    if (this.valid)
    {
      this.valid = false;
      invalidate();
    }
  }
  
  public void removeCommand(Command command)
  {
    // The item mapping goes first, so later lookups no longer see this command.
    this.commandItems.remove(command);
    if (command == this.defaultCommand)
    {
      this.defaultCommand = null;
      if (this.valid)
      {
        this.valid = false;
        invalidate();
      }
      return;
    }
    if (command == this.pendingCommand)
    {
      this.pendingCommand = null;
      if (this.valid)
      {
        this.valid = false;
        invalidate();
      }
    }
    if (command == this.primaryCommand)
    {
      this.primaryCommand = null;
      // When the right key empties, a waiting BACK or CANCEL left-key command moves over;
      // otherwise the lowest-number BACK or CANCEL in the menu is promoted. EXIT commands are not
      // promoted on either path.
      if (this.pendingCommand != null)
      {
        if ((this.pendingCommand.getCommandType() == Command.BACK) || (this.pendingCommand.getCommandType() == Command.CANCEL))
        {
          this.primaryCommand = this.pendingCommand;
          this.primaryLabel.setLabel(this.pendingCommand.getLabel());
          this.pendingCommand = null;
        }
        if (this.valid)
        {
          this.valid = false;
          invalidate();
        }
        return;
      }
      int index = indexOfPrimaryCommand();
      if (index != -1)
      {
        // A focused entry loses focus before it leaves the menu.
        if (index == this.menu.focusedIndex) {
          this.menu.focus(-1);
        }
        this.primaryCommand = ((Command)this.menuCommands.removeAt(index));
        this.menu.remove(index);
        this.primaryLabel.setLabel(this.primaryCommand.getLabel());
      }
    }
    int removedIndex = this.menuCommands.indexOf(command);
    if (removedIndex != -1)
    {
      if (removedIndex == this.menu.focusedIndex) {
        this.menu.focus(-1);
      }
      this.menuCommands.removeAt(removedIndex);
      this.menu.remove(removedIndex);
    }
    // a single remaining menu entry moves to the left soft key
    if ((this.menuCommands.size() == 1) && (!((CommandItem)this.menu.get(0)).implicit))
    {
      // An entry whose item is marked implicit stays in the menu even when alone.
      Command remaining = (Command)this.menuCommands.removeAt(0);
      this.menu.focus(-1);
      this.menu.remove(0);
      this.pendingCommand = remaining;
      this.pendingLabel.setLabel(remaining.getLabel());
    }
    if (this.valid)
    {
      this.valid = false;
      invalidate();
    }
  }
  
  /**
   * Returns the menu index of the BACK or CANCEL command with the lowest priority number below
   * 1000, the first one on ties, or -1 when there is none. Example: BACK at 3 and CANCEL at 1 give
   * the CANCEL's index.
   */
  private int indexOfPrimaryCommand()
  {
    Command[] entries = (Command[])this.menuCommands.toArray(new Command[this.menuCommands.size()]);
    int lowestPriority = 1000;
    int index = -1;
    for (int k = 0; k < entries.length; k++)
    {
      Command candidate = entries[k];
      int type = candidate.getCommandType();
      if (((type == Command.BACK) || (type == Command.CANCEL)) && (candidate.getPriority() < lowestPriority))
      {
        lowestPriority = candidate.getPriority();
        index = k;
      }
    }
    return index;
  }
  
  public void initContent(int availableWidth, int maxWidth)
  {
    if (this.active)
    {
      // The open menu may use the space between the title bar and the visible bottom.
      int top = this.screen.titleBarHeight;
      int bottom = this.screen.visibleHeight;
      
      this.clipTop = top;
      
      this.menu.setScrollHeight(bottom - top);
      
      this.menuWidth = maxWidth;
      int menuHeight = this.menu.getItemHeight(this.menuWidth, this.menuWidth);
      this.menuWidth = this.menu.width;
      // The menu sits one pixel above the bottom and is cut to fit under the title bar. Example:
      // top 20, bottom 300 and a 320-high menu give menuTop -21, so menuHeight drops by 41 to 279
      // and menuTop becomes 20.
      int menuTop = bottom - menuHeight - 1;
      if (menuTop < top)
      {
        menuHeight -= top - menuTop;
        menuTop = top;
      }
      // A negative offset draws the menu above the bar's own position.
      this.menu.relativeY = (-menuHeight);
      
      this.menu.relativeX = 0;
      
      // Scroll hints: up when scrolled and not on the first entry, down when entries reach past
      // the area and the last one is not focused.
      this.canScrollUp = ((this.menu.scrollOffset != 0) && (this.menu.focusedIndex != 0));
      
      this.canScrollDown = ((this.menu.scrollOffset + menuHeight > bottom - top) && (this.menu.focusedIndex != this.menuCommands.size() - 1));
      
      this.scrollable = ((this.canScrollUp) || (this.canScrollDown));
      
      // While open, both labels show fixed strings, with an image when one is set; showText
      // decides whether the text stays beside the image.
      CommandItem label = this.pendingLabel;
      if (this.pendingImageActive != null)
      {
        label.setImage(this.pendingImageActive);
        if (this.showText) {
          label.setLabel(Strings.getString(13));
        } else {
          label.setLabel(null);
        }
      }
      else
      {
        label.setImage(null);
        label.setLabel(Strings.getString(13));
      }
      label = this.primaryLabel;
      if (this.primaryImage != null)
      {
        label.setImage(this.primaryImage);
        if (this.showText) {
          label.setLabel(Strings.getString(110));
        } else {
          label.setLabel(null);
        }
      }
      else
      {
        label.setLabel(Strings.getString(110));
      }
    }
    else if ((this.pendingCommand == null) && (this.primaryCommand == null) && (this.menuCommands.size() == 0))
    {
      // With no commands at all the bar takes no space.
      this.contentWidth = 0;
      this.contentHeight = 0;
      return;
    }
    if (!this.active)
    {
      this.scrollable = false;
      if (this.primaryCommand != null)
      {
        // Closed, the right label copies the text of the command's CommandItem.
        TextItem primaryItem = (CommandItem)this.commandItems.get(this.primaryCommand);
        
        this.primaryLabel.setLabel(primaryItem.getText());
      }
      else
      {
        this.primaryLabel.setLabel(null);
      }
      this.primaryLabel.setImage(null);
      // The left label switches to a fixed menu string only when the menu has entries; otherwise
      // it keeps the waiting command's label set in addCommandWithStyle.
      if (this.menuCommands.size() > 0)
      {
        CommandItem label = this.pendingLabel;
        if (this.pendingImage != null)
        {
          label.setImage(this.pendingImage);
          if (this.showText) {
            label.setLabel(Strings.getString(14));
          } else {
            label.setLabel(null);
          }
        }
        else
        {
          label.setImage(null);
          label.setLabel(Strings.getString(14));
        }
      }
    }
    // Each label gets half the width, the right one starting at the midpoint.
    int half = maxWidth >> 1;
    this.primaryLabel.relativeX = half;
    int height = Math.max(this.pendingLabel.getItemHeight(half, half), this.primaryLabel.getItemHeight(half, half));
    this.contentHeight = height;
    // Labels are placed vertically by layout bits: 0x30 centers, 0x20 aligns to the bottom,
    // anything else to the top. Example: bar height 30 and a centered 20-high label give relativeY
    // 5.
    if ((this.pendingLabel.layout & 0x30) == 48) {
      this.pendingLabel.relativeY = (height - this.pendingLabel.height >> 1);
    } else if ((this.pendingLabel.layout & 0x20) == 32) {
      this.pendingLabel.relativeY = (height - this.pendingLabel.height);
    } else {
      this.pendingLabel.relativeY = 0;
    }
    if ((this.primaryLabel.layout & 0x30) == 48) {
      this.primaryLabel.relativeY = (height - this.primaryLabel.height >> 1);
    } else if ((this.primaryLabel.layout & 0x20) == 32) {
      this.primaryLabel.relativeY = (height - this.primaryLabel.height);
    } else {
      this.primaryLabel.relativeY = 0;
    }
    this.contentWidth = maxWidth;
  }
  
  public void paintContent(int x, int y, int left, int right, Graphics graphics)
  {
    if (this.active)
    {
      if (this.background != null) {
        // While open, the background fills the screen's content area from contentY down to the
        // visible height.
        this.background.paint(0, this.screen.contentY, this.screen.width, this.screen.visibleHeight - this.screen.contentY, graphics);
      }
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // The clip keeps the menu out of the title bar; the earlier clip is restored afterwards so
      // the labels paint normally.
      graphics.setClip(0, this.clipTop, this.screen.width, this.screen.visibleHeight - this.clipTop);
      try
      {
        this.menu.paint(x + this.menu.relativeX, y + this.menu.relativeY, x + this.menu.relativeX, x + this.menu.relativeX + this.menuWidth, graphics);
      }
      catch (Exception e)
      {
        // A failure while painting the menu is drawn as text instead of reaching the caller.
        graphics.setColor(16711680);
        String message = e.toString();
        graphics.drawString(message, 20, 150, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(message.substring(message.length() / 2), 20, 170, Graphics.TOP | Graphics.LEFT);
      }
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      int middle = left + (right - left >> 1);
      this.pendingLabel.paint(left, y + this.pendingLabel.relativeY, left, middle, graphics);
      this.primaryLabel.paint(middle, y + this.primaryLabel.relativeY, middle, right, graphics);
    }
    else
    {
      int middle = left + (right - left >> 1);
      // Closed, the left label is drawn only when it has a menu or a command to fire, and the
      // right only with a right-key command.
      if ((this.menu.size() > 0) || (this.pendingCommand != null)) {
        this.pendingLabel.paint(left, y + this.pendingLabel.relativeY, left, middle, graphics);
      }
      if (this.primaryCommand != null) {
        this.primaryLabel.paint(middle, y + this.primaryLabel.relativeY, middle, right, graphics);
      }
    }
  }
  
  public String getDefaultStyleName()
  {
    return "menubar";
  }
  
  public void setActive(boolean active)
  {
    // valid becomes false on every real change, since the two values still differ at that point; a
    // call that does not change the state does nothing.
    if ((!active) && (this.active))
    {
      this.menu.hideNotify();
      this.valid = (active == this.active);
      this.active = active;
    }
    else if ((active) && (!this.active))
    {
      this.valid = (active == this.active);
      this.active = active;
      // Opening focuses the first entry.
      this.menu.focus(0);
      this.menu.showNotify();
    }
  }
  
  public boolean handleKeyPressed(int keyCode, int gameAction)
  {
    // Reset on every call, so keyHandled describes only the latest key.
    this.keyHandled = false;
    if (this.active)
    {
      // With the menu open, the left key triggers the selected entry with game action FIRE.
      if (keyCode == this.keyLeft)
      {
        this.keyHandled = true;
        ((CommandItem)this.menu.focusedItem).handleKeyPressed(0, Canvas.FIRE);
        return true;
      }
      if (keyCode == this.keyRight)
      {
        this.keyHandled = true;
        int selected = this.menu.focusedIndex;
        // The right key reaches the menu as game action LEFT. The menu stays open only if the
        // menu consumed the key and kept the same selection.
        if ((!this.menu.handleKeyPressed(0, Canvas.LEFT)) || (selected != this.menu.focusedIndex)) {
          setActive(false);
        }
        return true;
      }
      // A key code of 0 keeps the caller's game action.
      if (keyCode != 0) {
        gameAction = this.screen.getGameAction(keyCode);
      }
      if (this.menu.handleKeyPressed(keyCode, gameAction))
      {
        // A key the menu consumed forces a new layout, which recomputes the scroll hints.
        this.valid = false;
      }
      else
      {
        CommandItem item;
        // number keys 1 to 9 pick a menu entry directly
        if ((keyCode >= Canvas.KEY_NUM1) && (keyCode <= Canvas.KEY_NUM9))
        {
          // KEY_NUM3 selects index 2.
          int index = keyCode - Canvas.KEY_NUM1;
          if (index < this.menu.size())
          {
            item = (CommandItem)this.menu.get(index);
            // Entries with appearance mode 0 are passed over, and the menu closes.
            if (item.appearanceMode != 0)
            {
              if (!item.focused) {
                this.menu.focus(index);
              }
              return item.handleKeyPressed(0, Canvas.FIRE);
            }
          }
        }
        // Any other key closes the menu, yet the method still reports the key consumed.
        setActive(false);
      }
      return true;
    }
    // With the menu closed, a soft key fires its command directly, but only when that label's
    // appearance mode is non-zero.
    if ((keyCode == this.keyLeft) && (this.pendingCommand != null) && (this.pendingLabel.appearanceMode != 0))
    {
      this.keyHandled = true;
      this.screen.fireCommand(this.pendingCommand);
      return true;
    }
    if ((keyCode == this.keyRight) && (this.primaryCommand != null) && (this.primaryLabel.appearanceMode != 0))
    {
      this.keyHandled = true;
      this.screen.fireCommand(this.primaryCommand);
      return true;
    }
    // The left key with no command and an empty menu is marked handled but returns false.
    if (keyCode == this.keyLeft)
    {
      this.keyHandled = true;
      if (this.menuCommands.size() > 0)
      {
        setActive(true);
        return true;
      }
    }
    return false;
  }
  
  public void applyStyle(Localizer localizer)
  {
    if (this.background == null)
    {
      int color = 16777215;
      // the color has no alpha, so no background fill is created
      if ((color & 0xFF000000) != 0) {
        this.background = new PolygonFill(color);
      }
    }
    super.applyStyle(localizer);
  }
  
  public void animate(long time, Surface surface)
  {
    super.animate(time, surface);
    // The menu animates only while open; the labels always do.
    if (this.active) {
      this.menu.animate(time, surface);
    }
    if (this.pendingLabel != null) {
      this.pendingLabel.animate(time, surface);
    }
    if (this.primaryLabel != null) {
      this.primaryLabel.animate(time, surface);
    }
  }
  
  /**
   * Inserts before the first entry with a higher priority number, so equal priorities keep their
   * arrival order, and skips a command already present. Example: entries at 1, 3 and 5 and a new 3
   * give 1, 3, new 3, 5.
   */
  private void insertCommand(CommandItem item)
  {
    if (item == null) {
      return;
    }
    Command command = item.command;
    int priority = command.getPriority();
    if (this.menuCommands.size() == 0)
    {
      this.menuCommands.add(command);
      this.menu.add(item);
      return;
    }
    // keep the menu sorted by priority
    boolean inserted = false;
    Command[] entries = (Command[])this.menuCommands.toArray(new Command[this.menuCommands.size()]);
    for (int m = 0; m < entries.length; m++)
    {
      Command existing = entries[m];
      if (command == existing) {
        return;
      }
      if (existing.getPriority() > priority)
      {
        this.menuCommands.insert(m, command);
        this.menu.insert(m, item);
        inserted = true;
        break;
      }
    }
    if (!inserted)
    {
      this.menuCommands.add(command);
      this.menu.add(item);
    }
  }
  
  public int getPreferredWidth(int availableWidth, int maxWidth)
  {
    return getItemHeight(availableWidth, availableWidth);
  }
  
  public int getCommandCount()
  {
    // Counts every added command, soft-key ones included.
    return this.commandItems.size();
  }
}

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text field with a dropdown of choices filtered by the typed text. While popupOpen is set, keys
 * go to the choice list first and the caret is hidden.
 */
public class AutoCompleteField
   extends EditableTextField
{
   // Static variables --------------------------------------------------------

   private static Image dropIcon;

   // Member variables --------------------------------------------------------
   
   /** Determines if all possible choices are to be displayed. */
   private final boolean showAll;

   /** List of choices to display in the dropdown. */
   private final ItemHost choiceList;

   /** Editable choices. */
   private String[] choices;
   
   /** Editable choices, lower-case. */
   private String[] lowerChoices;

   /** Number of currently displayed items. */
   private int matchCount;

   /** True if the list of choices is currently being displayed. */
   private boolean popupOpen;

   /** Selectable choices. */
   private Component[] choiceItems;
   
   /** Last editable text. */
   private String lastText;

   /** The editable textbox styles. */
   private Localizer savedStyle, originalStyle;

   /** Match mode: 0 matches beginnings, otherwise any substring. */
   private int matchMode;
   
   private boolean normalMode = true;

   /** Scroll shift of the parent ItemHost. */
   private int scrollShift;

   private boolean listVisible;

   private Localizer choiceStyle;
   
   /** Overrides the default separator. */
   private String separator;
   
   /** Enables auto completion. */
   private boolean autoComplete;
   
   private int prefixLength = -1;
   
   private boolean endsWithSeparator;
   
   private char separatorChar;
   
   private boolean separatorDone;

   // Constructors ------------------------------------------------------------

   public AutoCompleteField(String label, String text, int maxSize, int constraints,
                            String[] choices, boolean showAll, Localizer style)
   {
      // Defaults to no auto completion and ";" as the separator.
      this(label, text, maxSize, constraints, choices, showAll, false, ";", style);
   }

   public AutoCompleteField(String label, String text, int maxSize, int constraints,
                            String[] choices, boolean showAll,
                            boolean autoComplete, String separator, Localizer style)
   {
      super(label, text, maxSize, constraints, style);
      
      this.choices = choices;
      // Choices may be null, which leaves the lookup arrays null and disables filtering in
      // updateMatches. lowerChoices stays index-aligned with choices so matching is
      // case-insensitive.
      if (choices != null)
      {
         lowerChoices = new String[choices.length];
         for (int i = 0; i < choices.length; ++i)
            lowerChoices[i] = choices[i].toLowerCase();
         // Slots start empty; the match loops build a CheckableItem for any empty slot.
         choiceItems = new Component[choices.length]; 
      }

      this.showAll = showAll;
      
      choiceList = new ItemHost(false);
      choiceList.scrollable = false;
      choiceList.parent = this;
      
      this.autoComplete = autoComplete;
      this.separator = separator;
      // Only the first character of the separator reaches the superclass; an empty separator is
      // not passed on.
      if (separator != null && separator.length() > 0)
         super.atSignSeparator = separator.charAt(0);
      
      // 143: style of the choice items
      Localizer choiceStyle = (Localizer)style.getObject(143);
      if (choiceStyle != null)
         this.choiceStyle = choiceStyle;
   }

   public void initContent(int firstLineWidth, int lineWidth)
   {
      super.initContent(firstLineWidth, lineWidth);
      
      // The list is placed below the text box, past its top and bottom borders.
      choiceList.relativeY = contentHeight + paddingBottom + borderWidth;
   }

   /**
    * The shown choices lie below the text box, within the field's height.
    */

   public void doLayout(int firstLineWidth, int lineWidth)
   {
      super.doLayout(firstLineWidth, lineWidth);
      if (matchCount > 0)
         height += choiceList.getItemHeight(lineWidth, lineWidth);
   }

   /**
    * Sets the choices.
    */
   
   public void setChoices(String[] choices)
   {
      choiceList.clear();
      
      if (choices == null)
      {
         choiceItems = new Component[0];
         this.choices = lowerChoices = null;
         matchCount = 0;
         adjustListHeight(false);
         
         return;
      }
      
      // Every choice gets a prebuilt item, so the match loops can add the same item again.
      choiceItems = new Component[choices.length];
         
      for (int i = 0; i < choices.length; ++i)
      {
         String choice = choices[i];
         CheckableItem item = new CheckableItem(choice, null, 3, choiceStyle);
         choiceItems[i] = item;
         choiceList.add(item);
      }
      
      this.choices = choices;
      lowerChoices = new String[choices.length];
      for (int i = 0; i < choices.length; ++i)
         lowerChoices[i] = choices[i].toLowerCase();
      // The list now holds every choice; notifyChanged removes matchCount items from its front.
      if (!showAll)
         matchCount = choices.length;
      adjustListHeight(choices.length > 0);
   }

	/**
    * Removes the focus; unless all choices are shown, the first listed
    * choice becomes the text.
    */
   
   public void defocus(Localizer style)
   {
      super.defocus(style);
   
      // Unless all choices are shown, leaving the field commits the first listed match as the
      // text.
      if (!showAll && matchCount > 0)
      {
         Component item = choiceList.get(0);
         if (item instanceof TextItem)
            setText2(((TextItem)item).getText());
         else
            setText2(item.toString());
      }
      
      // The list is always emptied on unfocus, and the form is scrolled back if it was shifted.
      matchCount = 0;
      choiceList.clear();
      adjustListHeight(false);
   }
   
   /**
    * Advances the scrolling of the text and of the shown choice list.
    */
   
   public boolean animateBackground()
   {
      boolean c = super.animateBackground();
      // The list only scrolls while matches are shown.
      if (matchCount > 0)
         c |= choiceList.animateBackground();
      return c;
   }
   
   public Localizer focus(Localizer style, int direction)
   {
      // Keep the focused style and the original style of this item
      savedStyle = super.focus(style, direction);
      // showList switches between these two styles when the popup opens and closes.
      originalStyle = this.style;

      return savedStyle;
   }
   
   public void createTextBox()
   {
      // Hides the dropdown before the text box is edited.
      matchCount = 0;
      adjustListHeight(false);
   }

	/**
    * Processes the specified key press.
    */
   
   public boolean handleKeyPressed(int key, int action)
   {
      // While the popup is open, any key the list does not consume closes it; Down past the last
      // choice goes on to the next item. FIRE then takes the highlighted choice.
      if (popupOpen)
      {
         // Process the key
         
         if (choiceList.handleKeyPressed(key, action))
            return true;
         
         Component item = choiceList.focusedItem;
         showList(false);
         
         if (action == Canvas.FIRE)
         {
            String text;
            if (item instanceof CheckableItem)
               text = ((CheckableItem)item).getText();
            else if (item == null)
               return false;
            else
               text = item.toString();
            
            if (autoComplete)
            {
               String memo = getText();
               
               if (memo != null)
               {
                  // memo is cut back to the text before the current term. Example with separator
                  // ";": "a@x;bo" gives prefixLength 3 and memo "a@x". Choice "bob@y" does not
                  // start with memo, so the result is "a@x;bob@y;".
                  if (this.prefixLength != -1 && this.prefixLength < memo.length())
                     memo = memo.substring(0, this.prefixLength);
                  
                  // A choice that extends the whole text replaces it rather than being appended.
                  if (text.startsWith(memo))
                  {
                     if (this.separator != null)
                        text += this.separator;
                  }
                  else
                  {
                     if (this.separator == null)
                        text = memo + text;
                     else if (this.endsWithSeparator)
                        text = memo + text + this.separator;
                     else if (memo.endsWith(this.separator))
                        text = memo + text + this.separator;
                     else
                        text = memo + this.separator + text + this.separator;
                  }
               }
               else if (this.separator != null)
               {
                  text += this.separator;
               }
               
               // Marks the completed text so the next search in updateMatches only looks at what
               // is typed after it.
               this.prefixLength = text.length();
            }

            // Remembered so a later keystroke that matches nothing can be reverted.
            if (!showAll)
               lastText = text;
            
            setText2(text);
            setCaretPosition(text.length());
            
            matchCount = 0;
            adjustListHeight(false);
            super.notifyChanged();
         }
         
         return action != Canvas.DOWN;
      }
      
      // Opens the popup on existing matches, except for key 8.
      if (action == Canvas.DOWN && key != Canvas.KEY_NUM8)
      {
         if (matchCount > 0)
         {
            showList(true);
            
            return true;
         }
      }
      
      // FIRE toggles the full choice list (key 5 excluded). A second press while every choice
      // is listed hides it.
      if (action == Canvas.FIRE && key != Canvas.KEY_NUM5)
      {
         System.out.println("open all available choices:");
         
         // In separator-ending mode the full list only opens right after the separator character,
         // unless separatorDone is set.
         if (endsWithSeparator && !separatorDone)
         {
            String s = getText();
            if (s == null || s.length() == 0 || s.charAt(s.length()-1) != separatorChar)
               return super.handleKeyPressed(key, action);
         }
         
         if (choices == null)
            return super.handleKeyPressed(key, action);
         
         if (matchCount == choices.length)
         {
            matchCount = 0;
            adjustListHeight(false);
         }
         else
         {
            // Showing the full list drops the completion prefix.
            prefixLength = -1;
            choiceList.clear();
            
            for (int i = 0; i < choices.length; ++i)
            {
               Component item = choiceItems[i];
               if (item == null)
                  item = new CheckableItem(choices[i], null, 3, choiceStyle);
               
               choiceList.add(item);
            }
            
            matchCount = choiceList.size();
            adjustListHeight(true);
         }

         return true;
      }
      
      return super.handleKeyPressed(key, action);
   }

	/**
    * Shows or hides the choice list.
    */
   
   private void showList(boolean show)
   {
      if (show)
      {
         choiceList.focus(0);
         applyStyle(savedStyle);
         blinkEnabled = false;
         cursorVisible = false;
         
         // Command ownership changes only on a real transition, because popupOpen is updated last.
         if (!popupOpen)
            getScreen().clearCommandOwner(this);
      }
      else
      {
         // Deactivate choice list
         
         applyStyle(originalStyle);
         blinkEnabled = normalMode;
         cursorVisible = true;
         
         choiceList.scrollTo(0, false);
         choiceList.defocus(savedStyle);
         
         if (popupOpen)
            getScreen().setCommandOwner(this);
      }
      
      popupOpen = show;
   }

	/**
    * Adjusts the size of the choice list depending on whether it's shown
    * and how many items it contains. This method also auto-scrolls the
    * form to show as much of the choice list as possible.
    */
   
   private void adjustListHeight(boolean show)
   {
      // Any highlight is cleared whenever the list is resized.
      choiceList.focus(-1);
      
      if (show)
      {
         if (parent instanceof ItemHost)
         {
            ItemHost form = (ItemHost)parent;
            
            if (form.scrollable)
            {
               int padX = paddingLeft + paddingRight;
               int tabWidth = width - padX;
               
               int choiceHeight = choiceList.getItemHeight(tabWidth, tabWidth);
               int fullHeight = contentY + choiceList.relativeY + choiceHeight;
               
               int formOffset = form.scrollOffset;
               // Space the list needs beyond the form's bottom. Example: fullHeight 120, form
               // height 200, y + formOffset 150 leaves 50 below, so excess is 70. scrollShift =
               // min(150, 70) = 70.
               int excessHeight = fullHeight - (form.scrollHeight - (relativeY + formOffset));
               
               if (excessHeight > 0)
               {
                  // Scroll form to reveal all of the choice list
                  
                  scrollShift = Math.min(relativeY + formOffset, excessHeight);
                  form.scrollTo(formOffset - scrollShift, true);
                  
                  int thisHeight = Math.max(height, contentY + choiceList.relativeY);

                  int listHeight = form.scrollHeight - thisHeight;
                  
                  choiceList.setScrollHeight(listHeight);
               }
               else
                  scrollShift = 0;
            }
         }
      }
      else
      {
         // Hiding always empties the list.
         choiceList.clear();
         
         // scrollShift is non-zero only while the form is shifted for the list. Hiding undoes the
         // shift and resets it to 0.
         if (scrollShift != 0)
         {
            // Rescroll form to original position
            
            if (parent instanceof ItemHost)
            {
               ItemHost form = (ItemHost)parent;
               form.scrollTo(form.scrollOffset + scrollShift, true);
               scrollShift = 0;
            }
         }
      }
      
      listVisible = show;
   }
   
   public void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g)
   {
      super.paintContent(x, y, leftBorder, rightBorder, g);
      
      if (dropIcon != null)
      {
         int top = y - 3;
         
         g.drawImage(dropIcon, rightBorder + 1, top, Graphics.TOP | Graphics.RIGHT);
      }

      // The list is drawn only while the field is shown and has matches.
      if (shown && matchCount > 0)
         choiceList.paint(x, y + choiceList.relativeY, leftBorder, rightBorder, g);
   }
   
   /**
    * Updates the currently matched items.
    */
   
   public void notifyChanged()
   {
      Screen screen = getScreen();
      // With a form item listener installed, the superclass handles matching and the local
      // filtering is skipped.
      if (screen != null && screen instanceof FormScreen &&
         ((FormScreen)screen).itemListener != null)
      {
         super.notifyChanged();
      }
      else
      {
         if (lowerChoices == null)
            return;
         
         if (listVisible)
            choiceList.focus(-1);
         
         String s = this.getText();
         if (s != null)
         {
            if (autoComplete)
            {
               // Determine last search term based on separator
               
               if (this.separator != null)
               {
                  // The search term is the text after the last separator and before the caret.
                  // Example: "a@x;bo" with the caret at the end gives prefixLength 3 and term
                  // "bo".
                  int caretPosition = getCaretPosition();
                  if (caretPosition < s.length() && caretPosition != -1)
                     s = s.substring(0, caretPosition);
                  
                  prefixLength = TextUtils.lastIndexOf(s, this.separator);
                  
                  if (prefixLength != -1)
                     s = s.substring(prefixLength + 1);
               }
               else
               {
                  if (prefixLength != -1 && prefixLength < s.length())
                     s = s.substring(prefixLength);
               }
            }
            
            // In this mode there is no filtering; a trailing separator opens the full list through
            // handleKeyPressed(0, Canvas.FIRE).
            if (endsWithSeparator && s.length() > 0)
            {
               if (s.charAt(s.length()-1) == separatorChar)
               {
                  if (!listVisible)
                     handleKeyPressed(0, Canvas.FIRE);
               }
               
               return;
            }

            s = s.toLowerCase();
            int results = 0;
            
            // In show-all mode the list is rebuilt from scratch on each update.
            if (showAll)
               choiceList.clear();

            for (int i = 0; i < lowerChoices.length; ++i)
               if (matches(s, lowerChoices[i]))
               {
                  ++results;
                  
                  Component item = choiceItems[i]; 
                  if (item == null)
                     item = new CheckableItem(choices[i], null, 3, choiceStyle);

                  choiceList.add(item);
               }
            
            if (showAll)
               matchCount = results;
            else if (results == 0)
               setText2(lastText);
            else
            {
               // New matches were appended after the old ones. Removing matchCount items from the
               // front leaves only the new set, so the append must come before the removal.
               lastText = getText();
               
               for (int i = matchCount; --i >= 0;) {
                   System.out.println("size before removal=" + choiceList.size());
                   choiceList.remove(0);
                   System.out.println("size after removal=" + choiceList.size());
               }
               
               matchCount = results;
            }
         }
         
         adjustListHeight(matchCount > 0);
      }
   }

	/**
    * Returns true if the choice matches the typed text, from the beginning or
    * anywhere depending on the match mode.
    */
   
   private boolean matches(String typed, String choice)
   {
      // matchMode is never assigned in this class, so prefix matching applies.
      if (matchMode == 0)
         return choice.startsWith(typed);
      return choice.indexOf(typed) != -1;
   }
   
   public void applyStyle(Localizer style)
   {
      super.applyStyle(style);

      // 142: style of the choice list
      Localizer listStyle = (Localizer)style.getObject(142);
      if (listStyle != null)
         choiceList.applyStyle(listStyle);
      
      // 143: style of the choice items
      Localizer choiceStyle = (Localizer)style.getObject(143);
      // A new item style only affects items created after this call.
      if (choiceStyle != null)
         this.choiceStyle = choiceStyle;
   }

	// Static initializer ------------------------------------------------------
   
   static
   {
      // If the image cannot be loaded, dropIcon stays null and paint skips the icon.
      try
      {
         dropIcon = Image.createImage("/drop.png");
      }
      catch (IOException ignored) { }
   }
}

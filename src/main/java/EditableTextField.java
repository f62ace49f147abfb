import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A TextItem which can be edited.
 */

public class EditableTextField extends TextItem
        implements CommandListener, CommandHandler {
    /********************************************************************
     *                            CONSTANTS                             *
     *******************************************************************/

    /**
     * The [DEL] command, which deletes a character.
     */

    public static Command deleteCommand =
            new Command(Strings.getString(161), Command.CANCEL, 1);

    /**
     * "Options" command.
     */

    public static Command optionsCommand =
            new Command(Strings.getString(15),
                        Command.ITEM, 8);

    /********************************************************************
     *                              FIELDS                              *
     *******************************************************************/

    /**
     * Maximum length allowed.
     */

    private int maxSize;

    /**
     * The standard input mode for {@link TextBox} input modes.
     */

    private int inputMode;

    /**
     * Character to display if there is no input char.
     */

    private char emptyChar = '|';

    /**
     * The input character which we will enter into the string when the
     * the timeout expires.
     */

    public char pendingChar=emptyChar;

    /**
     * Whether the cursor is displayed.
     */

    public boolean cursorVisible = false;

    /**
     * The last time the cursor blinked.
     */

    private long lastBlinkTime = 0;

    /**
     * The text label we present when going into editing mode.
     */

    public String label;

    /**
     * A holder for the real text when we are in password mode.
     */

    private String realText;

    /**
     * Whether this is a password field.
     */

    private boolean passwordMode;

    /**
     * Whether keys are handled in place rather than in a {@link TextBox}.
     */

    private boolean directInput;

    /**
     * Who to notify when the item changes.
     */

    private CommandHandler commandHandler;

    /**
     * The multitap input state: 0 lower case, 1 capitalise the next
     * character, 2 upper case, 3 digits.
     */

    public int inputState;

    /**
     * True if a key is currently down.
     */

    private boolean keyHeld;

    /**
     * If set to true the next character will be forced to be upper case,
     * whatever the ticked state is.
     */

    private boolean capitalizeNext;

    /**
     * The component text wrapped into lines.
     */

    private String[] wrappedLines;

    /**
     * The contents of the line with the caret.
     */

    private String currentLine;

    /**
     * The character offset of the caret into the text.
     */

    private int caretOffset;

    /**
     * Character offset into the line.
     */

    private int lineCaretOffset;

    /**
     * Line number which contains the caret.
     */

    private int currentLineIndex;

    /**
     * Line width of the current line.
     */

    private int currentLineWidth;

    /**
     * Caret X position.
     */

    private int caretX;

    /**
     * Caret Y position.
     */

    private int caretY;

    private int charWidth;

    /**
     * The last key pressed (note: not button!)
     */

    private int lastKey;

    public long lastKeyTime;

    private int cycleIndex;

    /**
     * A null string constant.
     */

    public static final String nullString = null;

    /**
     * Default multi-tap character table.
     */

    public final static String multiTapTable[] = {
            " 0",
            ".,!?¿:/()@_-+1'\";",
            "abc2áâæäàå",
            "def3éêëè",
            "ghi4ïîìí",
            "jkl5",
            "mno6ñóôöò",
            "pqrs7ß",
            "tuv8üúûù",
            "wxyz9"
    };

    /**
     * Multi-tap character table for E-mail addresses.
     */

    private static final String[] emailTapTable = {
            ".-_@!#$%&'*+/=?^`{|}~0",
            ".-_@!#$%&'*+/=?^`{|}~1",
            "abc2",
            "def3",
            "ghi4",
            "jkl5",
            "mno6",
            "pqrs7",
            "tuv8",
            "wxyz9",
    };

    /**
     * The multi-tap table in operation.
     */

    private String activeTapTable[];


    private boolean numericOnly;

    private boolean symbolsAllowed;

    private boolean emailMode;

    private int lineHeight;

    /**
     * Character to separate handles in a multi-handle E-mail address.
     * Must not be a valid character in the E-mail address format.
     */

    public char atSignSeparator = ';';

    public final Object timerLock = new Object();

    private long repeatCount;

    public boolean blinkEnabled = true;

    private TextBox textBox;

    /**
     * The screen shown again when the text box closes.
     */

    private ScreenCanvas returnScreen;

    public boolean readOnly;

    private boolean visible = true;


    /**
     * Creates a new component with an initialising string. The maximum input
     * length is  specified in case the text string exceeds it.
     *
     * @param label     The label for the text field (corresponds to the "title"
     *                  field of {@link TextBox}); set to <code>null</code>
     *                  for a default value
     * @param text       The initial value
     * @param maxSize    The maximum number of  <code>char</code> values
     *                   allowed to be entered
     * @param inputMode The input mode, as defined in
     *                   {@link TextBox#setConstraints(int)}
     * @param lg The style of the field
     */

    public EditableTextField(String label,
                             String text,
                             int maxSize,
                             int inputMode,
                             Localizer lg) {
        super(label, null, 3, lg);
        this.inputMode = inputMode;
        this.maxSize = maxSize;

        if (label != null)
            this.label = label;
        else
            this.label = "Input";

        if (((inputMode & TextField.PASSWORD) == TextField.PASSWORD))
            this.passwordMode = true;

        // NUMERIC combined with both URL and EMAILADDR bits (0x05) is excluded from in-place
        // input; any other NUMERIC mode starts with keys handled directly.
        if (((inputMode & TextField.NUMERIC) == TextField.NUMERIC)
            && (inputMode&(TextField.URL | TextField.EMAILADDR)) != 0x05 )
            this.directInput = true;

        // setInputMode runs before setText2 so that passwordMode and inputState are set when
        // the initial text is masked and capitalizeNext is decided.
        setInputMode(inputMode);
        setText2(text);
    }


    /**
     * Initialises the text box object.
     */

    private void createTextBox() {
        // In password mode super.text holds only asterisks, so the editor box must be seeded from
        // realText.
        String text = passwordMode? realText: super.text;
        textBox = new TextBox(label, text, maxSize, inputMode);
        // The listener is this field, so commandAction decides whether the edited text is kept.
        textBox.addCommand(AppDisplay.okCommand);
        // Don't give a cancel command for read-only text field
        if (!readOnly)
            textBox.addCommand(AppDisplay.cancelCommand);
        textBox.setCommandListener(this);
    }


    /**
     * Returns the text contents.
     *
     * @return The text
     */

    public String getText2() {
        // Both branches return "" rather than null, so callers can call length() and substring()
        // without a null check.
        if (passwordMode) {
            if (this.realText == null) return("");
            return(this.realText);

        } else {
            if (super.text == null) return("");
            return(super.text);
        }
    }

    /**
     * Sets the text field value. Can be <code>null</code>.
     *
     * @param text The text
     */

    public void setText2(String text) {
        // The open editor box is kept in step with the field; it receives the unmasked text,
        // before masking.
        if (textBox != null) textBox.setString(text);
        // realText keeps the typed characters while super.text gets one '*' per character, e.g.
        // "abc" is shown as "***".
        if (passwordMode) {
            this.realText = text;
            if (text != null) {
                int length = text.length();
                StringBuffer buf = new StringBuffer(length);
                for (int i=0 ; i<length ; i++)
                    buf.append('*');
                text = buf.toString();
            }
        }

        // Set the caret to the end of the text or we might be pointing past it.

        if (text == null) {
            // Null text resets every caret coordinate to the top-left, so nothing points into the
            // old text.
            this.caretOffset = this.currentLineIndex =
                    this.lineCaretOffset = this.caretX = this.caretY = 0;
        } else
        if ((this.caretOffset == 0 && (super.text == null || super.text.length() == 0))
                || this.caretOffset > text.length()
                || (super.text != null && text != null
                && text.length() > super.text.length()+1))
            this.caretOffset = text.length();

        // From here super.text is the displayed form, i.e. asterisks in password mode.
        setText(text);

        // In capitalised mode an empty field means the next character starts a sentence.
        if ((text == null || text.length() == 0)
            && inputState == 1)
            this.capitalizeNext = true;
    }




    public int getLength() {
        if (super.text == null) return(0);
        return(super.text.length());
    }


    public int getCaretPosition() {
        if (directInput) {
            return(caretOffset);
        }
        if (textBox != null) return(textBox.getCaretPosition());
        return(0);
    }


    public void setCaretPosition(int caretOffset) {
        // Before layout there are no wrapped lines, so only the offset is stored; layout() places
        // it later.
        if (!super.valid) {
            this.caretOffset = caretOffset;
        } else if (super.lines != null){
            int targetCaretLine = 0;
            int targetLineOffs = 0;
            int charCount = 0;
            String line = null;

            // Walks the lines adding their lengths until the sum reaches the offset, e.g. lines
            // "ab","cd" with offset 3: sum 2, then 4, so line 1 at 2-(4-3)=1.
            for (int i = 0; i < super.lines.length; ++i) {
                line = super.lines[i];
                charCount += line.length();

                if (charCount >= caretOffset) {
                    targetCaretLine = i;
                    targetLineOffs =
                            line.length()-(charCount-caretOffset);
                    break;
                }
            }
            // An offset beyond all text leaves line 0, offset 0.
            currentLineIndex = targetCaretLine;
            lineCaretOffset = targetLineOffs;
            line = super.lines[currentLineIndex];
            // Only the text left of the caret is measured to get its x position.
            if (lineCaretOffset < line.length())
                line = line.substring(0, lineCaretOffset);

            caretX = super.measureWidth(line);
            internalY = currentLineIndex * lineHeight;
            caretY = internalY;
            repaint();
        }
    }


    /**
     * Set the mode for entry of new characters.
     *
     * @param inputMode Same as <code>inputMode</code> paramater to
     * {@link TextBox#setConstraints(int)}
     */

    public void setInputMode(int inputMode) {
        int mode;
        this.inputMode = inputMode;
        // Only the low 16 bits hold the constraint type; the upper bits are modifier flags such as
        // PASSWORD or UNEDITABLE.
        mode = inputMode&0xffff;
        this.readOnly = (inputMode & TextField.UNEDITABLE) == TextField.UNEDITABLE;
        // A read-only field scrolls instead of taking edits.
        scrollEnabled = this.readOnly;
        if (textBox != null) textBox.setConstraints(inputMode);
        // Reset on every call so that leaving email mode goes back to the default table.
        activeTapTable = multiTapTable;

        if (((inputMode & TextField.PASSWORD) == TextField.PASSWORD))
            this.passwordMode = true;

        // Numeric and phone modes force the digits state and in-place input.
        if (mode == TextField.NUMERIC
                || mode == TextField.PHONENUMBER) {
            this.numericOnly = true;
            inputState = 3;
            directInput = true;
        } else
            this.numericOnly = false;

        // Decimal mode also allows the single separator entered with '#' or '*' in
        // handleNumberKey.
        if (mode == TextField.DECIMAL) {
            numericOnly = true;
            symbolsAllowed = true;
            inputState = 3;
        } else
            this.symbolsAllowed = false;

        if (mode == TextField.EMAILADDR) {
            this.emailMode = true;
            activeTapTable = emailTapTable;
        }

        // Word-capitals mode starts in state 1 with the first character capitalised.
        if ((inputMode & TextField.INITIAL_CAPS_WORD)
                == TextField.INITIAL_CAPS_WORD) {
            inputState = 1;
            this.capitalizeNext = true;
        }

        // The command owner is cleared before adding the delete command and set again afterwards,
        // so an attached screen picks up the new command set.
        if (super.focused) getScreen().clearCommandOwner(this);
        addCommand(deleteCommand);
        super.commandHandler = this;
        if (super.focused) getScreen().setCommandOwner(this);
    }


    /**
     * Draws this component and, while editing in place, the caret.
     */
    public void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        super.paintContent(x, y, leftBorder, rightBorder, g);

        // The caret is drawn only for an editable field that is on a screen.
        if (this.readOnly || !super.focused) return;

        if (directInput) {
            // Display the caret: a thin line for ordinary position, or the
            // full pending char in inverted format
            if (super.singleLine) x += super.scrollOffset;

            if (cursorVisible) {
                g.setColor(super.color);
                if (!super.centered
                    && !super.rightAligned){
                    x += caretX;
                }
                else if (super.centered) {
                    // Centred text: the caret is shifted by half the spare width, then by caretX
                    // within the line.
                    x += (rightBorder-leftBorder-currentLineWidth >> 1) + caretX;
                } else { //right
                    x = rightBorder-currentLineWidth + caretX;
                }
                y += caretY;
                // While a multitap character is pending it is drawn inverted in a filled cell of
                // its own width; otherwise the caret is a thin vertical line.
                if (pendingChar != emptyChar) {
                    g.fillRect(x, y, charWidth, super.getLineHeight());
                    g.setColor(ColorUtils.invertColor(g.getColor()));
                    g.drawChar(pendingChar, x, y, Graphics.LEFT
                            |Graphics.TOP);
                } else
                    g.drawLine(x,y,x,y+super.getLineHeight()-2);
            }

        }
    }


    /**
     * Lays out the component and locates the caret in the wrapped lines.
     */
    public void initContent(int firstLineWidth, int lineWidth) {
        super.initContent(firstLineWidth, lineWidth);

        // Width measurements below need a font, so a null font is replaced by the default.
        if (super.font == null) super.font = Font.getDefaultFont();

        // ensure the component dimensions are not smaller than minimum!
        if (super.width < super.minWidth)
            super.width = super.minWidth;
        // The height is at least the minimum height, and otherwise at least one line.
        if (super.height < super.minHeight)
            super.height = super.minHeight;
        else if (super.height < super.getLineHeight())
            super.height = super.getLineHeight();

        // The caret steps by one line height plus the spacing between lines.
        lineHeight = super.getLineHeight() + super.gap;


        // With no text the caret and scroll state are reset, so a stale caret offset cannot
        // survive a cleared field.
        if (super.lines==null || super.text.length() == 0) {
            // If there is no text, the caret is at the top-left of the
            // component.
            caretX = caretY = caretOffset = lineCaretOffset =
                    currentLineIndex = 0;
            currentLine = "";
            wrappedLines = null;
            if (super.singleLine) super.scrollOffset = 0;
        } else {
            int lines = super.lines.length;
            int charCount = 0;
            int totalChars = super.text.length();
            String thisLine[];

            // If our wrapped lines array is null, then create one
            if (wrappedLines==null || wrappedLines.length != lines)
                thisLine = new String[lines];
            else
                thisLine = wrappedLines;

            // Haven't found the caret yet
            boolean foundCaret = false;
            int thisCaret = caretOffset;

            // Collect the wrapped lines and locate the caret. A space, tab
            // or newline following a line is appended to that line.

            for (int i = 0; i < lines; ++i) {
                String thisString = super.lines[i];
                charCount += thisString.length();

                // The wrapper drops the whitespace it broke at; adding it back to the line it
                // follows keeps the sum of line lengths equal to the text length, so caret offsets
                // line up.
                if (charCount < totalChars) {
                    char nextChar = super.text.charAt(charCount);
                    if (nextChar == ' ' || nextChar == '\t'
                        || nextChar == '\n')
                        thisString +=
                                super.text.substring(charCount, ++charCount);
                }

                thisLine[i] = thisString;

                // Try and locate the caret
                if (!foundCaret
                    && (charCount > thisCaret ||
                        (charCount == thisCaret && i == lines-1))) {
                    currentLineIndex = i;
                    setLineCaret(thisString,
                            thisString.length() - (charCount-thisCaret));
                    caretY = currentLineIndex * lineHeight;

                    foundCaret = true;
                }
            }
            // After we've done that, update the wrapped line structure.


            this.wrappedLines = thisLine;

            // Is there any caret?
            if (!foundCaret) {
                // A caret past all text is moved to the end of the first line.
                currentLineIndex = 0;
                String thisLine2 = this.wrappedLines[currentLineIndex];

                // Ignore a trailing newline
                int thisLine2len = thisLine2.length();
                if (thisLine2len>0 && thisLine2.charAt(thisLine2len - 1) == '\n')
                    thisLine2 = thisLine2.substring(0, thisLine2len - 1);

                // Put the caret on this line
                setLineCaret(thisLine2, thisLine2len);
                caretOffset = lineCaretOffset ;
                caretY = 0;
                // A space is added to the first line so that the end-of-line caret has a cell to
                // stand on.
                super.lines[0] = super.lines[0]+' ';
            }
        }

        internalX = 0;
        internalY = caretY;
        // Cursor movement steps by whole rows of the field width and line height.
        super.internalWidth = super.width;
        super.internalHeight = lineHeight;
        this.returnScreen = getScreen();

        // Update the parent that we have changed, but only if we are
        // currently attached.
        if (super.focused && (super.parent instanceof ItemHost))
            ((ItemHost) super.parent).repaint();
    }


    /**
     * Sets the field to the specified line with the cursor at the
     * specified &quot;line character&quot; offset.
     *
     * @param line The line contents
     * @param charOffset Offset to place the cursor at, for new chars
     */

    private void setLineCaret(String line, int charOffset) {
        // Set up for this line
        currentLine = line;
        int lineLength = line.length();
        // Offsets past the line are clamped to its end.
        if (charOffset > lineLength) charOffset = lineLength;
        lineCaretOffset = charOffset;

        // Lines may end with a newline
        boolean trailNewLine = lineLength >= 1
                               && line.charAt(lineLength-1) == '\n';
        boolean searching = false;

        // Set the caret X position
        String subLine;
        // At the end of the line, or just before a trailing newline, the whole visible line is
        // measured and the newline is left out.
        if (charOffset != lineLength
            && (!trailNewLine || charOffset != lineLength-1))
            subLine = line.substring(0, charOffset);
        else {
            // We are effectively on the end
            subLine = trailNewLine?
                      line.substring(0, lineLength-1): line;
            searching = true;
        }

        caretX = super.measureWidth(subLine);
        // For centred or right-aligned text the line width places the caret; at the end it equals
        // caretX, so a second measurement is skipped.
        if (super.centered || super.rightAligned)
            if (searching)
                currentLineWidth = caretX;
            else
                currentLineWidth = super.measureWidth(line);

        // If we are scrolling, then adjust the scroll position
        if (super.singleLine) {

            // Past the right edge the text scrolls left far enough to show the caret plus one
            // character and 5 pixels.
            if (caretX > super.width) {
                // Scroll so that the caret stays visible
                super.scrollOffset =
                        super.width-caretX-charWidth-5;
            } else
                super.scrollOffset = 0;
        }
    }



    /**
     * Returns the identifying string for this item.
     *
     * @return "textfield"
     */

    public String getDefaultStyleName() {
        return("textfield");
    }

    
    /**
     * Set the style of the editable text item. We need to do this early
     * to set the layout properly.
     *
     * @param lg the language object describing the style
     */

    public void applyStyle(Localizer lg) {
        super.applyStyle(lg);
        if (super.font == null) super.font = Font.getDefaultFont();

        // The style may override the in-place input choice that was set from the input mode.
        Boolean wantDI = lg.getBoolean(29);
        if (wantDI != null) directInput = wantDI.booleanValue();
    }

    /**
     * Returns true if a character is allowed to be inserted, dependent on its
     * position in the input string. In "ordinary" input mode, this is always
     * true, but in E-mail mode only characters valid at that position of an
     * address are allowed.
     *
     * @param c The character to test
     * @param caretOffs The position at which it is to be inserted
     * @param text The current string contents
     * @return <code>true</code> if it is allowed, <code>false</code> for not
     */

    public boolean isAllowedChar(char c, int caretOffs, String text) {
        // Outside email mode every character is accepted.
        if (!emailMode) return(true);

        // Downcase the A-Z characters
        char cc = Character.toLowerCase(c);

        // Letters and digits are always allowed
        boolean allowed =
                (c>='0' && c<='9') || (cc>='a' && cc<='z');

        if (allowed) return(true);

        boolean outsideHandle = true;
        int atIndex = -1;
        int caretOff = caretOffset;

        if (text != null) {
            // Cut out the address containing the caret when several
            // addresses are separated
            int i;
            // The address holding the caret is cut out of a list of addresses joined by
            // atSignSeparator; caretOff is moved by the length dropped before it.
            while ((i = text.indexOf(atSignSeparator)) != -1) {
                if (i >= caretOffset) {
                    text = text.substring(0, i);
                    break;
                } else {
                    text = text.substring(i+1);
                    caretOff -= i;
                }
            }
            atIndex = text.indexOf('@');
            // The caret is in the domain part only when an '@' lies before it.
            outsideHandle = (atIndex != -1 && atIndex < caretOffset)?
                            false: true;
        }

        if (outsideHandle) {
            // Before the "@": symbols are allowed, but a dot or "@" not
            // at the start of the address
            boolean atStart = text == null || caretOff == 0;

            // In the local part, '.' and '@' may not start an address, and a second '@' is refused
            // unless it is at the position of the existing one.
            allowed = ".-_@!#$%&'*+/=?^`{|}~".indexOf(c)!=-1
                      && !(c == '.' && atStart)
                      && !(atIndex != -1 && c == '@' && atIndex != caretOffs)
                      && !(c == '@' && atStart);
        } else {
            // After the "@" only these symbols are allowed
            allowed = "._-".indexOf(c) != -1;
        }

        return(allowed);
    }


    /**
     * The input character we were waiting to be used has been inserted into the
     * string.
     */

    public void commitPendingChar() {
        boolean newCapMode = false;
        char lastChar=0;
        String text = passwordMode? realText: super.text;

        // Set up the correct capitalisation mode
        lastChar =pendingChar;

        // Don't insert a character that is not allowed here.
        if (!isAllowedChar(lastChar, caretOffset, text))
            return;

        // The character is already in the text; committing only clears the pending mark and moves
        // the caret past it.
        pendingChar=this.emptyChar;
        caretOffset++;
        lineCaretOffset++;
        caretX += charWidth;
        newCapMode = this.capitalizeNext;

        // A space in capitalised mode, or a full stop, capitalises the next character, except a
        // '.' in email mode.
        if (((inputState == 1 || this.capitalizeNext
              ) && lastChar == ' ')
            || lastChar == '.') {
            if(!emailMode || lastChar != '.')
                capitalizeNext = true;
            else
                capitalizeNext = false;
        }
        else capitalizeNext = false;
        newCapMode = (this.capitalizeNext != newCapMode);
        // State 1 capitalises one word start only, then falls back to lower case.
        if (inputState == 1) inputState = 0;
        notifyChanged();
    };


    /**
     * Insert a character into the string at the current position.
     *
     * @param c The character value
     * @param placeInQueue If set to <code>true</code> insert the character,
     * otherwise replace the character at the caret
     * @param appendOnly If set, the character is final: the caret advances
     * past it
     */

    public void insertChar(char c, boolean placeInQueue,
                           boolean appendOnly) {
        String results=nullString;
        boolean newCapMode = false;

        // Inserts stop at maxSize; replacing a pending character is still allowed at the limit.
        if (placeInQueue
            && super.text != null
            && super.text.length() >= maxSize) return;

        String text = passwordMode? realText: super.text;
        int caretOffs = caretOffset;

        // Sanitise the character, if appropriate
        if (!isAllowedChar(c, caretOffs, text)) return;

        // Empty text: the character is the whole result, whatever the mode.
        if (text == null || text.length() == 0)
            results = ""+c;
        else if (placeInQueue) {
            // Insert the character at the caret
            StringBuffer string =
                    new StringBuffer(text.length()+1);

            string.append(text.substring(0, caretOffs)
                    +c);

            if (caretOffs < text.length())
                string.append(text.substring(caretOffs));

            results = string.toString();

        } else {
            // We replace the current character
            StringBuffer string =
                    new StringBuffer(text.length());

            string.append(text.substring(0, caretOffs)
                    +c);

            // Replace mode swaps the character at the caret, keeping what follows it.
            if (caretOffs < text.length()-1)
                string.append(text.substring(this.caretOffset + 1));

            results = string.toString();
        }

        // Handle input state things.

        if (appendOnly) {
            // A final character moves the caret past it; a pending one leaves the caret on it so
            // the next tap can replace it.
            this.caretOffset++;
            this.lineCaretOffset++;
            newCapMode = capitalizeNext;

            if (((inputState == 1 || capitalizeNext
                 ) && c == ' ')
                || c == '.') {
                if(!emailMode || c != '.')
                    capitalizeNext = true;
                else
                    capitalizeNext = false;
            }
            else capitalizeNext = false;
            newCapMode = (this.capitalizeNext != newCapMode);
            if (inputState == 1) inputState = 0;

            pendingChar=this.emptyChar;

        }
        // setText2 may move caretOffset when the text grew by more than one character, so it runs
        // after the caret update.
        setText2(results);

        if (appendOnly) notifyChanged();
        else
        if (results.length()==1)
            this.caretOffset = 0;

    }

    /**
     * Advances the blinking cursor / flushes the pending characters if the
     * key was timed out.
     * Returns a flag indicating whether a repaint is necessary.
     *
     * @return <code>true</code> if a repaint is needed
     */

    public boolean animateBackground() {
        if (!super.focused) return(false);

        long now = System.currentTimeMillis();

        synchronized (timerLock) {
            if (pendingChar != emptyChar) {
                // A pending multitap character is committed after 1000 ms without a key held.
                if (!keyHeld && (now - lastKeyTime) >= 1000)
                    commitPendingChar();
            } else if (keyHeld && repeatCount != 0
                       && repeatCount % 3 == 0 && super.text != null
                       && caretOffset > 0) {

                if (repeatCount >= 9) {
                    // A long time has elapsed; we erase the string.
                     if (super.text != null && super.text.length() > 0) {
                        setText2(nullString);
                        notifyChanged();
                    }
                } else if (caretOffset > 0) {
                    // Erase back to the previous space
                    String text = getText2();
                    int i;

                    // Scans back from the caret to the previous space, or to offset 0, and removes
                    // that span.
                    for (i=caretOffset-1
                             ; text.charAt(i)!=' '
                             && i > 0 ;i--);

                    text = text.substring(0, i)
                           +text.substring(caretOffset);

                    setText2(text);
                    notifyChanged();
                }
            }
        }

        if (blinkEnabled && !readOnly) {
            // Blink the cursor every half a second
            if ((now - lastBlinkTime) > 500) {
                lastBlinkTime = now;
                cursorVisible = !cursorVisible;
                return(true);
            } else
                return(false);
        } else return(false);
    }


    /**
     * The keypress handler.
     *
     * @param keyCode The key code
     * @param  gameAction The game action code
     */
    public boolean handleKeyPressed(int keyCode, int gameAction) {
        // In state 4 plain navigation and the soft keys -6 and -7 are left to the caller; keypad
        // digits that also map to arrows are not.
        if (inputState == 4
            && (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2
                || gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8
                || gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4
                || gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6
                || keyCode == -6 || keyCode ==-7)) return(false);

        this.keyHeld = true;
        // Handle the keys in place
        if (directInput) {

            // State 4 opens the editor box for any key but '#'.
            if (inputState == 4 && keyCode != Canvas.KEY_POUND) {
                openTextBox();
                return true;
            }
            else
            synchronized (timerLock) {
                if (readOnly) return(false);
                if (handleModeKey(keyCode, gameAction)) return(true);
                if (handleNumberKey(keyCode, gameAction)) return(true);
                // -8 is the clear key
                if (keyCode == -8)
                    return(handleBackspaceKey(keyCode, gameAction));
                if (gameAction == Canvas.UP
                    || gameAction == Canvas.DOWN
                    || gameAction == Canvas.LEFT
                    || gameAction == Canvas.RIGHT
                    || gameAction == Canvas.FIRE)
                    return(handleArrowKey(keyCode, gameAction));
                return(false);
            }
        }

        String text = passwordMode? realText: super.text;

        // Only reached when in-place input is off, so this branch does not run.
        if (directInput) {
            int length =
                    super.text == null? 0 : super.text.length();

            if (keyCode>=Canvas.KEY_NUM0 && keyCode<=Canvas.KEY_NUM9) {
                if (length >= maxSize) return(true);
                setText2((text == null? "": text)+(keyCode-Canvas.KEY_NUM0));
                notifyChanged();
                return(true);
            } else
            if (length > 0
                && (keyCode == -8
                    || gameAction == Canvas.LEFT)) {
                setText2(text.substring(0, length-1));
                notifyChanged();
                return(true);
            } else
                return(false);
        }

        /* Otherwise editing keys open the full-screen text box. */

        if ( (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
              || keyCode == -8
              || gameAction == Canvas.FIRE) {
            openTextBox();
            return true;
        }

        return(false);
    }


    /**
     * Attempt to handle a number key.
     *
     * @param keyCode The key code
     * @param  gameAction The game action code
     * @return <code>true</code> if the key was handled
     */

    public boolean handleNumberKey(int keyCode, int gameAction) {
    	int length =
                super.text == null? 0 : super.text.length();
        // In digits state a digit key enters that digit at once, without multitap.
        if (inputState == 3
            && !readOnly) {
            if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)) {
                if (length >= maxSize) return(true);
                insertChar(Integer.toString(keyCode-Canvas.KEY_NUM0).charAt(0),
                        true, true);
                return(true);
            } else if (symbolsAllowed && length < maxSize
                 && (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR)
                 && (super.text == null || super.text.indexOf(Strings.extensionDot)==-1)) {
                /* Decimal mode: "#" or "*" inserts the separator once */
                insertChar(Strings.extensionDot, true, true);
                return(true);
            }
        }

        // Disallow alphanumerics for the numeric input types.
        if (numericOnly || readOnly
            || !(length < maxSize || length == maxSize
                                     && pendingChar != emptyChar
                                     && keyCode == lastKey)
            || !( (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
                  || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) )
            return(false);

        String tapChars;

        // '#' has no characters here; it is the mode key, handled in handleModeKey.
        if (keyCode == Canvas.KEY_POUND) tapChars=nullString;
        else if (keyCode == Canvas.KEY_STAR)
            tapChars=".,!?¿:/@_-+1'\";";
        else
            tapChars = activeTapTable[keyCode-Canvas.KEY_NUM0];

        if (tapChars == null || tapChars.length()==0)
            return(false);

        lastKeyTime = System.currentTimeMillis();
        int charSet = tapChars.length();
        boolean append = false;

        // Repeated taps of the same key cycle through its characters and wrap round, e.g. "abc2":
        // a, b, c, 2, a.
        if (keyCode == lastKey && pendingChar != emptyChar) {
            cycleIndex++;
            if (cycleIndex >= charSet) cycleIndex = 0;
        } else {
            // A different key commits the pending character first; if that fills the field the new
            // tap is ignored.
            if(pendingChar != emptyChar) {
                this.commitPendingChar();
                if (length + 1 > maxSize)
                    return(true);
            }
            append = true;
            cycleIndex = 0;
            lastKey = keyCode;
        }

        char newChar = tapChars.charAt(cycleIndex);

        if (inputState == 2
            || this.capitalizeNext) {
            newChar = Character.toUpperCase(newChar);
        }

        // The width is kept so paint can draw the inverted cell for the pending character.
        charWidth = super.font.charWidth(newChar);
        pendingChar = newChar;
        if (charSet == 1) {
            // If there was only one character in this set, flush it straight away
            // without caring about whether we're appending, insert or replace.
            insertChar(newChar, true, true);
        } else insertChar(newChar, append, false);

        return(true);
    }

    /**
     * Handle representation of the backspace key.
     *
     * @param keyCode The key code
     * @param  gameAction The game action code
     * @return <code>true</code> if the key was handled
     */

    public boolean handleBackspaceKey(int keyCode, int gameAction) {
        if (readOnly) return(false);

        if (super.text != null && super.text.length() > 0) {
            return(deleteCharAtCaret());
        }
        return(false);
    }


    /**
     * Attempt to handle a mode key.
     *
     * @param keyCode The key code
     * @param  gameAction The game action code
     * @return <code>true</code> if the key was handled
     */

    public boolean handleModeKey(int keyCode, int gameAction) {
        if (keyCode == Canvas.KEY_POUND && !numericOnly
            && !readOnly) {
            // Cycle the input mode. 0=lowercase 1=capitalised 2=uppercase
            // 3=digits
            if (this.capitalizeNext
                && inputState == 0) this.capitalizeNext = false;
            else {
                inputState++;
            }
            if (inputState > 3) inputState = 0;
            // flush the string.
            if (pendingChar != emptyChar)
                commitPendingChar();
            // In capitalised mode, capitalise the next character
            if (inputState == 1)
                this.capitalizeNext = true;
            else
                this.capitalizeNext = false;
            // Return
            return(true);
        }
        return(false);
    }




    /**
     * Attempt to handle an arrow key.
     *
     * @param keyCode The key code
     * @param  gameAction The game action code
     * @return <code>true</code> if the key was handled
     */

    public boolean handleArrowKey(int keyCode, int gameAction) {
        // Nothing can move without a wrapped lines array
        if (wrappedLines==null) return(false);

        char oldChar = pendingChar;
        // Any navigation commits a pending character first; doFlush records whether one was
        // committed.
        boolean doFlush = (oldChar != emptyChar);

        // We clear the buffer in response to any key...
        if (doFlush) commitPendingChar();


        // Key 5 may also report FIRE; it is left to multitap.
        if ((gameAction == Canvas.FIRE) && (keyCode!=Canvas.KEY_NUM5)) {
            // Fire invokes the item's selected command
            if (super.defaultCommand!=null && super.commandHandler!=null) {
                super.commandHandler.onItemCommand(super.defaultCommand, this);
                return(true);
            }
            return(false);
        }

        if (gameAction == Canvas.UP && keyCode!=Canvas.KEY_NUM2) {
            if (currentLineIndex == 0) return(false);
            currentLineIndex--;
            caretY -= lineHeight;
            internalY = caretY;
            String thisLine = wrappedLines[currentLineIndex];
            int finalCharIndex = lineCaretOffset;
            setLineCaret(thisLine, lineCaretOffset);
            // Moving up subtracts the rest of the upper line plus the offset on the line left,
            // keeping caretOffset in step with the new line position.
            caretOffset -= finalCharIndex + (currentLine.length() - lineCaretOffset);
            internalX = 0;
            internalY = currentLineIndex*lineHeight;
            return(true);
        } else if (gameAction == Canvas.DOWN && keyCode!=Canvas.KEY_NUM8) {
            if (super.lines==null
                || currentLineIndex >= super.lines.length-1) return(false);
            int curChars = currentLine.length();
            currentLineIndex++;
            caretY += lineHeight;
            internalY = caretY;
            int forwardChars = curChars - lineCaretOffset;
            setLineCaret(wrappedLines[currentLineIndex],
                    lineCaretOffset);
            // Moving down adds the rest of the old line plus the offset on the new line.
            caretOffset += forwardChars + lineCaretOffset;
            internalY = currentLineIndex*lineHeight;
            return(true);
        } else if (gameAction == Canvas.LEFT && keyCode!=Canvas.KEY_NUM4) {
            int forwardChars = lineCaretOffset;
            if (forwardChars > 0) {
                caretOffset--;
                setLineCaret(currentLine, --forwardChars);
                return(true);
            } else if (currentLineIndex > 0) {
                currentLineIndex--;
                // Go to the end of the last line
                String oldLine = wrappedLines[currentLineIndex];
                int lineLength = oldLine.length();
                // A line ending in a newline puts the caret before the newline, so the offset goes
                // back one more.
                boolean goBack =
                        oldLine.charAt(lineLength-1)=='\n';

                if (goBack) {
                    caretOffset--;
                    lineLength--;
                }
                setLineCaret(oldLine, (lineLength));
                caretY -= lineHeight;
                internalY = caretY;
                return(true);
            }
        } else if (gameAction == Canvas.RIGHT && keyCode!=Canvas.KEY_NUM6) {
            int forwardChars = lineCaretOffset;
            // Right after a commit the caret has already moved past the new character, so the key
            // does nothing more.
            if (doFlush) return(true);
            if (forwardChars >= currentLine.length()
                || currentLine.charAt(forwardChars) == '\n') {
                boolean atEnd =
                        forwardChars < currentLine.length();
                if (currentLineIndex >= wrappedLines.length-1) {
                    if (doFlush) {
                        caretX += charWidth;
                        lineCaretOffset++;
                        caretOffset++;
                        return(true);
                    }
                } else {
                    currentLineIndex++;
                    // need to advance anyway if at end of a carriage return
                    if (atEnd) caretOffset++;
                    currentLine = wrappedLines[currentLineIndex];
                    if (doFlush) {
                        caretX = super.font.charWidth(oldChar);
                        lineCaretOffset = 1;
                    } else setLineCaret(currentLine, 0);
                    caretY += lineHeight;
                    internalY = caretY;
                    return(true);
                }
            } else {
                forwardChars++;
                caretOffset++;
                setLineCaret(currentLine, forwardChars);
                return(true);
            }
        }
        return(false);
    }


    /**
     * Keyrepeat handler.
     *
     * @param keyCode The repeated key code
     */

    public boolean handleKeyRepeated(int keyCode, int gameAction) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Holding a key enters its digit only in alphabetic states; in digit states the tap
            // already did so.
            if (numericOnly || inputState == 3)
                return(false);

            /* Holding a digit key enters the digit itself. */

            int length =
                    super.text == null? 0 : super.text.length();

            if (!readOnly
                && length <= maxSize) {
                lastKeyTime = System.currentTimeMillis();
                char newChar = Integer.toString(keyCode
                        -Canvas.KEY_NUM0).charAt(0);
                charWidth = super.font.charWidth(newChar);

                // The pending character is replaced by the digit once; later repeats see the same
                // character and do nothing.
                if (newChar != pendingChar) {
                    pendingChar = newChar;
                    insertChar(newChar, false, false);
                }
                return(true);
            }
        }

        /* Long pressed clear key? */
        if (keyCode == -8 && caretOffset>0
            && super.text != null)
            repeatCount++;

        return(super.handleKeyRepeated(keyCode, gameAction));
    }


    /**
     *This is to reset key-hold detection flag.
     */

    public boolean handleKeyReleased(int keyCode, int gameAction) {
        // Releasing a key ends hold detection and resets the repeat count, so a later hold starts
        // over.
        this.keyHeld = false;
        this.repeatCount = 0;

        return(super.handleKeyReleased(keyCode, gameAction));
    }


    /**
     * Deletes the character at the caret position.
     *
     * @return Whether there was a character to delete
     */

    synchronized private boolean deleteCharAtCaret() {
        String results;
        String text = passwordMode? realText: super.text;
        int caretOffs = this.caretOffset;

        // Special case: if a character is pending, then
        // instead remove whatever is in the buffer.
        if (pendingChar != emptyChar) {
            // A pending character is removed at the caret itself and the caret stays; no change
            // notice is sent for it.
            results = text.substring(0, caretOffs) + text.substring(caretOffs + 1);
            pendingChar = emptyChar;
            this.caretOffset = caretOffs;
            setText2(results);
            return true;
        }
        // Otherwise the character before the caret is removed and the caret moves back one.
        if (caretOffs > 0) {
            caretOffs--;
            results = text.substring(0, caretOffs)
                      + text.substring(caretOffs + 1);

            this.caretOffset = caretOffs;
            setText2(results);
            notifyChanged();
            return true;
        }
        return false;
    }

    /**
     * Opens the full-screen text editing box.
     */

    private void openTextBox() {
        if (textBox == null) createTextBox();

        // The screen to return to after the editor box is taken once, favouring the last screen
        // shown.
        if (AppDisplay.lastScreen != null)
            returnScreen = AppDisplay.lastScreen;
        else if (returnScreen == null)
            returnScreen = this.getScreen();

        DisplayUtil.show(AppDisplay.display, textBox);
    }

    /**
     * Handles the return from the popup text box.
     *
     * @param cmd The command action
     * @param disp The {@link Displayable} where it was issued
     */

    public void commandAction(Command cmd, Displayable disp) {
        // Cancel restores the box text so the next opening does not show discarded edits; in
        // password mode this is the real text, not the mask.
        if (cmd == AppDisplay.cancelCommand) {
            /* Put it back to what the initial text was - maybe they didn't
             * intend to change it.
             */
            textBox.setString(passwordMode? realText: super.text);
        } else if (!readOnly) {
            setText2(textBox.getString());
            // After editing in the box the caret goes to the end of the new text.
            setCaretPosition(getLength());
            notifyChanged();
        }

        DisplayUtil.show(AppDisplay.display, returnScreen);
    }


    /**
     * Handles a command invoked on this item: the delete command is handled
     * here, others are passed to the command handler or the screen's
     * command listener.
     *
     * @param cmd The command invoked
     * @param comp The component which had selection when the command was
     * invoked
     */

    public void onItemCommand(Command cmd, Component comp) {
        if (cmd == deleteCommand) {
            if (super.text != null && super.text.length() > 0) {
                // In-place fields delete at the caret; otherwise the last character is removed.
                if (directInput) {
                    handleBackspaceKey(-8, 0);
                } else {
                    String currentText = getText2();
                    setText2(currentText.substring(0, currentText.length()-1));
                    notifyChanged();
                }
                return;
            }

        } else if (this.commandHandler != null) {
            this.commandHandler.onItemCommand(cmd, comp);
        } else {
            // Pass it to a real handler
            ScreenCanvas scr = this.getScreen();
            if (scr == null) return;
            CommandListener cml = scr.getCommandListener();
            if (cml == null) return;
            else cml.commandAction(cmd, scr);
        }
    }

    /**
     * Method called when the field is deselected. This handles the case where
     * the user selects the item without interacting with the keypad.
     */
    public void hideNotify() {
        // Leaving the screen commits a pending character so it is not lost.
        if (pendingChar != emptyChar)
            commitPendingChar();
        super.hideNotify();
    }

}

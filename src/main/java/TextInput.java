/*
 * Implements an editable text field drawn on a canvas, where number keys build text by multi-tap
 * cycling. A pending character is written into the text at the caret and replaced on each further
 * press of the same key. It is committed by a different key, by navigation, by a mode change, or
 * by update once a second has passed with no key held. In password mode the real text lives in
 * realText while the displayed text holds one '*' per character. The caret is tracked three ways
 * at once: its offset in the whole text, its line and offset within that line, and its pixel
 * position. Input mode 4 hands editing to a platform TextBox; both that box and the symbol list
 * return through commandAction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * An editable single or multi-line text field that provides inline editing,
 * input constraints, pending-character timeout, and platform TextBox fallback.
 *
 * <h3>Keyboard</h3>
 * Number keys 0-9, * and # enter text directly via multi-tap character cycling.
 * Navigation keys move the caret within the text.  The * key cycles through
 * the input modes.
 *
 * @see TextLabel
 * @see TextBox
 */
public final class TextInput extends TextLabel implements CommandHandler, CommandListener {

  /** Command to clear all text from the input. */
  public static Command clearCommand = new Command(LocalizedStrings.getString(45), Command.CANCEL, 8);
  /** Command to delete one character before the caret. */
  public static Command deleteCommand = new Command(LocalizedStrings.getString(46), Command.CANCEL, 1);
  /** Command that opens the field for editing; the search field takes it as its FIRE command (setSelectCommand). */
  public static Command editCommand = new Command(LocalizedStrings.getString(152), Command.OK, 1);

  /**
   * Character limit checked by handleKey before typing and by insertChar before inserting;
   * overwriting a pending character is still allowed at the limit.
   */
  private int maxLength;
  /**
   * Raw constraint flags, kept so setLocked can re-run applyConstraints and so the platform
   * TextBox can be built with the same flags.
   */
  private int constraints;
  /**
   * Sentinel compared against pendingChar everywhere to tell whether a multi-tap character is
   * waiting to be committed.
   */
  private char noChar = '|';
  private char pendingChar = '|';
  /**
   * Toggled by update every 500 ms; paint draws the caret only while it is set.
   */
  private boolean cursorVisible;
  private long lastBlinkTime;
  private String label;
  /**
   * Unmasked text of a password field; in that mode the inherited text field holds only asterisks
   * of the same length.
   */
  private String realText;
  private boolean passwordMode;
  private CommandHandler listener;
  /**
   * Mode 0 types as listed in the multi-tap tables, 1 capitalizes one character then falls back to
   * 0, 2 upper-cases every pending character, 3 types digits, and 4 opens the platform TextBox.
   * The * key cycles only 0 to 3.
   */
  private int inputMode;
  /**
   * Shared by every field and created on first use by onCommand; its command listener is reset to
   * the opening field each time it is shown.
   */
  private static SelectList symbolList;
  private static String[] symbols = {"&", "@", "/", "\\", "<", ">", "(", ")", "{", "}", "[", "]", ".",
      "+", "-", "*", ":", "_", "\"", "#", "$", "%", ":)", ":(", ";)", ":x", ":D", ":P"};
  private static int symbolsPriority = 9;
  private static Command symbolsCommand = new Command(LocalizedStrings.getString(47), Command.ITEM, symbolsPriority);
  /**
   * Set by handleKey and cleared by handleRelease; while set, update does not commit the pending
   * character, and held backspace can delete whole words.
   */
  private boolean keyHeld;
  /**
   * When set, the next pending character is upper-cased; commitPendingChar and insertChar decide
   * whether it stays set after each character.
   */
  private boolean shiftNext;
  /**
   * The wrapped lines, each with the single space, tab or newline that wrapping left between lines
   * appended back, so the lengths add up to offsets in the text.
   */
  private String[] lines2;
  private String currentLine;
  /**
   * Caret offset in the whole text; lineCaretPos and lineIndex give the same position within
   * lines2.
   */
  private int caretPos;
  private int lineCaretPos;
  private int lineIndex;
  /**
   * Visible width of the caret line, used by paint to place the caret when the text is centered or
   * right-aligned.
   */
  private int lineWidth;
  private int caretX;
  private int caretY;
  /**
   * Width of the current pending character, used for the inverted block in paint and for advancing
   * caretX on commit.
   */
  private int charWidth;
  /**
   * Key that produced the pending character; pressing it again cycles instead of starting a new
   * character.
   */
  private int lastKey;
  private long lastKeyTime;
  private int cycleIndex;
  /**
   * Indexed by digit key (key 0 at index 0); each string is the cycle order for that key.
   */
  private static String[] multiTapChars = {" 0", ".,!?¿:/()@_-+1'\";", "abc2áâãäåæç", "def3èéêë",
      "ghi4ìíîï", "jkl5", "mno6ñòóôõö", "pqrs7ß", "tuv8ùúûü", "wxyz9ý"};
  /** Multi-tap characters for the restricted address input mode. */
  private static final String[] multiTapCharsEmail= {".-_@!#$%&'*+/=?^`{|}~0", ".-_@!#$%&'*+/=?^`{|}~1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
  /**
   * Points at multiTapChars or multiTapCharsEmail depending on the constraint mode chosen in
   * applyConstraints.
   */
  private String[] activeMultiTap;
  private boolean numericOnly;
  private boolean fixedNumeric;
  private boolean emailMode;
  private boolean urlMode;
  /**
   * Font height plus style spacing, set in layout; caret rows and float offsets are multiples of
   * it.
   */
  private int lineHeight;
  /**
   * Serializes the editing in handleKey with the timed commit and word deletion in update.
   */
  private Object lock = new Object();
  /**
   * Backspace repeats counted by handleKeyRepeat and reset on release; update deletes a word at
   * every third repeat and clears the whole text at nine.
   */
  private long backspaceHoldCount;
  /** The repeat count at which update last deleted a word, so each third repeat takes one word. */
  private long wordDeleteCount;
  /**
   * Separates several addresses in the restricted address mode; isAllowedChar checks each segment
   * on its own.
   */
  private char separatorChar = ';';
  /**
   * Built on the first key in mode 4 and reused afterwards; commandAction keeps its content in
   * step with the field on both OK and cancel.
   */
  private TextBox textBox;
  private boolean cursorBlinking = true;
  private boolean readOnly;
  private boolean locked = false;
  /** The screen to show again after the TextBox or the symbol list. */
  private BaseCanvas content;

  /**
   * Create a new text input field with initial text and input constraints.
   *
   * @param label       label text of the field
   * @param text        initial value
   * @param maxSize     maximum number of characters allowed
   * @param constraints input constraint flags
   * @param style       style applied to the field
   */
  public TextInput(String label, String text, int maxSize, int constraints, PropertyTable style) {
    // The text goes to the superclass as null and is set afterwards through setString, once
    // applyConstraints has chosen the mode. That way masking, caret placement and first-letter
    // capitalization all apply to the initial value.
    super(label, null, 3, style);
    this.constraints = constraints;
    this.maxLength = maxSize;
    // The label falls back to "Input" because it becomes the title of the platform TextBox.
    if (label != null) {
      this.label = label;
    } else {
      this.label = "Input";
    }
    if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
      passwordMode = true;
    }
    // Must run before setString so that inputMode is already 1 when the initial text is empty,
    // which makes setString arm capitalization.
    this.applyConstraints(constraints);
    this.setString(text);
  }

  /**
  Returns the current text value, never null.
  Password fields always return the real (unmasked) text;
  other fields return the displayed text.
  */
  public final String getString() {
    if (this.passwordMode) {
      return this.realText == null ? "" : this.realText;
    } else {
      return this.text == null ? "" : this.text;
    }
  }

  /**
   * Replaces the whole value, masking it in password mode, moving the caret when the new text
   * requires it, updating the delete command while focused, and notifying listeners.
   */
  public final void setString(String text) {
    String string = text;
    // In password mode the real text is stored and the display gets one '*' per character, so
    // "abc" is shown as "***".
    if (this.passwordMode) {
      this.realText = text;
      if (text != null) {
        int length = text.length();
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; ++i) {
          sb.append('*');
        }
        string = sb.toString();
      }
    }
    // A null text resets every caret coordinate to the start.
    if (string == null) {
      this.caretPos = this.lineIndex = this.lineCaretPos =
      this.caretX = this.caretY = 0;
    } else if ((this.caretPos == 0 && (this.text == null || this.text.length() == 0)) ||
      this.caretPos > string.length() ||
      (this.text != null && string != null && string.length() > this.text.length() + 1)) {
      this.caretPos = string.length();
    }
    if (this.active) {
      // Runs before setText, so updateCommands still sees the old text when deciding whether to
      // add the delete command.
      this.updateCommands(string);
    }
    this.setText(string);
    // Emptying a field in mode 1 re-arms the capital for the next character.
    if ((string == null || string.length() == 0) && this.inputMode == 1) {
      this.shiftNext = true;
    }
    this.notifyChanged();
  }

  /**
   * Removes the delete command when there is nothing before the caret and no pending character. It
   * adds the command back when the old text was empty or the caret sits at offset 1, the points
   * where it may just have been removed.
   */
  private void updateCommands(String text) {
    if (this.readOnly) {
      return;
    }
    if (text == null || this.caretPos == 0 && this.pendingChar == this.noChar) {
      this.removeCommand(deleteCommand);
      return;
    }
    if (this.text == null || this.text.length() == 0 || this.caretPos == 1) {
      this.addCommand(deleteCommand);
    }
  }

  private void setCaretPosition(int offset)
  {
    this.caretPos = offset;
    if (this.singleLine || this.lines == null)
      return;

    int caretLineIndex = 0, caretIndex = 0, strOffset = 0;
    for (int i = 0; i < this.lines.length; ++i)
    {
      String line = this.lines[i];
      strOffset += line.length();
      if (strOffset >= offset)
      {
        caretLineIndex = i;
        caretIndex = line.length() - (strOffset - offset);
        break;
      }
    }
    this.lineIndex = caretLineIndex;
    this.lineCaretPos = caretIndex;

    // The pixel x is the width of the line up to the caret; a password line is measured as that
    // many asterisks.
    String line = this.lines[this.lineIndex];
    String string;
    if (this.lineCaretPos < line.length()) {
      string = line.substring(0, this.lineCaretPos);
    } else {
      string = line;
    }
    if (this.passwordMode) {
      this.caretX = this.measureWidth("*") * string.length();
    } else {
      this.caretX = this.measureWidth(string);
    }
    // The caret row's top is stored in both floatOffset and caretY, so the container and paint
    // agree on the row.
    this.floatOffset = this.lineIndex * lineHeight;
    this.caretY = this.floatOffset;
    this.repaint();
  }

  /**
   * The low 16 bits select the mode: 2 and 3 are numeric, 5 is numeric with one decimal separator,
   * 1 is the restricted address set and 4 is URL. Bit 0x10000 is password, 0x20000 read-only and
   * 0x100000 starts with a capital.
   */
  public final void applyConstraints(int constraints) {
    this.constraints = constraints;
    // The low 16 bits hold the mode number; the higher bits are the flag bits checked below.
    int constraint = constraints & 0xFFFF;
    this.readOnly = (constraints & TextField.UNEDITABLE) == TextField.UNEDITABLE;
    this.scrollEnabled = this.readOnly;
    // The character set and the address and URL flags are reset on every call, so re-applying
    // constraints drops the previous mode's table.
    this.activeMultiTap = multiTapChars;
    this.emailMode = false;
    this.urlMode = false;
    if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
      passwordMode = true;
    }
    // Modes 2 and 3 accept digits only and start in input mode 3; mode 5 also allows one decimal
    // separator through fixedNumeric.
    if (constraint == 2 || constraint == 3) {
      this.numericOnly = true;
      this.inputMode = 3;
    } else {
      this.numericOnly = false;
    }
    if (constraint == 5) {
      this.numericOnly = true;
      this.fixedNumeric = true;
      this.inputMode = 3;
    } else {
      this.fixedNumeric = false;
    }
    if (constraint == TextField.EMAILADDR) {
      this.emailMode = true;
      this.activeMultiTap = multiTapCharsEmail;
    }
    if (constraint == TextField.URL) {
      this.urlMode = true;
    }
    // The capitalize flag starts in mode 1 with shift armed, so the first typed letter is
    // upper-case.
    if ((constraints & 0x100000) == 0x100000) {
      this.inputMode = 1;
      this.shiftNext = true;
    }
    // The three field commands are removed first, so each call rebuilds them from scratch; a
    // locked field returns right after with none of them.
    this.removeCommand(deleteCommand);
    this.removeCommand(clearCommand);
    this.removeCommand(symbolsCommand);
    if (locked) {
      return;
    }
    if (this.active)  {
      // When focused, the owner's command bar is refreshed with the trimmed list now;
      // refreshLayout below covers the commands added after this.
      this.getOwner().setCommands(this.commands, this);
    }
    if (!this.readOnly) {
      String string;
      // A new shared Command is created when LocalizedStrings returns a label that is not the same
      // String object as the current one, so a changed language reaches every field.
      if ((string = LocalizedStrings.getString(46)) != deleteCommand.getLabel()) {
        TextInput.deleteCommand = new Command(string, Command.CANCEL, 1);
      }
      this.addCommand(deleteCommand);
    }
    if (!this.readOnly) {
      String string;
      if ((string = LocalizedStrings.getString(45)) != clearCommand.getLabel()) {
        TextInput.clearCommand = new Command(string, Command.ITEM, 8);
      }
      this.addCommand(clearCommand);
    }
    // Routes this field's commands to its own onCommand, which handles delete, clear and symbols
    // and forwards the rest.
    this.commandHandler = this;
    if (this.active) {
      this.refreshLayout();
    }
    // Numeric and read-only fields get no symbols command.
    if (this.numericOnly || this.readOnly) {
      return;
    }
    String string;
    if ((string = LocalizedStrings.getString(47)) != symbolsCommand.getLabel()) {
      TextInput.symbolsCommand = new Command(string, Command.ITEM, symbolsPriority);
    }
    this.addCommand(symbolsCommand);
  }


  /**
   * Draws the text through the superclass, then the caret for an editable focused field: an
   * inverted block holding the pending character, or else a thin vertical line.
   */
  @Override
  public final void paint(int x, int y, int leftBorder, int rightBorder, Graphics g) {
    super.paint(x, y, leftBorder, rightBorder, g);
    if (this.readOnly || !this.active) {
      return;
    }
    if (this.singleLine) {
      // scrollOffset is zero or negative; setLineCaret makes it negative when the caret runs past
      // the right edge of a single-line field.
      x += this.scrollOffset;
    }
    if (this.cursorVisible) {
      g.setColor(this.color);
      int cursorX, cursorY;
      // Centered text starts half the free space in, so with borders 0 and 100 and a 40 px line
      // the caret is 30 px plus caretX from x. Right-aligned text starts lineWidth before the
      // right border.
      if (this.alignCenter || this.alignRight) {
        if (this.alignCenter) {
          cursorX = x + (rightBorder - leftBorder - this.lineWidth >> 1) + this.caretX;
        } else {
          cursorX = rightBorder - this.lineWidth + this.caretX;
        }
      } else {
        cursorX = x + this.caretX;
      }
      cursorY = y + this.caretY;
      if (this.pendingChar != this.noChar) {
        // The block is charWidth wide and one font height tall; the character is then drawn in the
        // inverted color with anchor 20, which is Graphics.TOP | Graphics.LEFT.
        g.fillRect(cursorX, cursorY, this.charWidth, this.getFont().getHeight());
        g.setColor(ColorUtils.invertColor(g.getColor()));
        g.drawChar(this.pendingChar, cursorX, cursorY, 20);
      } else {
        // The plain caret is two pixels shorter than the font height.
        int fontHeight = this.getFont().getHeight()-2;
        g.drawLine(cursorX, cursorY, cursorX, cursorY + fontHeight);
      }
    }
  }

  /**
   * After the superclass wraps the text, this enforces minimum sizes and rebuilds lines2. It then
   * finds the caret's line and pixel position from caretPos and publishes the caret row through
   * the float fields.
   */
  @Override
  protected final void layout(int firstWidth, int availableWidth) {
    super.layout(firstWidth, availableWidth);

    if (font == null) {
      font = Font.getDefaultFont();
    }

    if (this.contentWidth < this.minWidth) {
      this.contentWidth = this.minWidth;
    }

    if (this.contentHeight < this.minHeight) {
      this.contentHeight = this.minHeight;
    } else if (this.contentHeight < this.getFont().getHeight()) {
      this.contentHeight = this.getFont().getHeight();
    }

    // Row pitch used for every caret y and float offset.
    this.lineHeight = this.getFont().getHeight() + this.spacing;

    // Empty or unwrapped text puts every caret coordinate back at the start.
    if ((this.lines == null) || (this.text.length() == 0)) {
      this.caretX = this.caretY = this.caretPos = this.lineCaretPos = this.lineIndex = 0;
      this.currentLine = "";
      this.lines2 = null;
      if (this.singleLine) {
        this.scrollOffset = 0;
      }
    } else {
      int size = this.lines.length;
      int offset = 0;
      int length = this.text.length();
      String[] lines2;
      if ((lines2 = this.lines2) == null || lines2.length != size) {
        lines2 = new String[size];
      }
      boolean success = false;
      int caretPos = this.caretPos;

      for (int n = 0; n < size; ++n) {
        String line = this.lines[n];
        if ((offset += line.length()) < length) {
          char next;
          if ((next = this.text.charAt(offset)) == ' ' || next == '\t' || next == '\n') {
            line = line + next;
            ++offset;
          }
        }
        lines2[n] = line;
        if (!success && (offset > caretPos || (offset == caretPos && n == size - 1))) {
          this.lineIndex = n;
          this.setLineCaret(line, line.length() - (offset - caretPos));
          this.caretY = this.lineIndex * this.lineHeight;
          success = true;
        }
      }
      this.lines2 = lines2;
      // When no line holds the caret, it is placed at the end of the first line, ignoring a
      // trailing newline, and caretPos is reset to that offset.
      if (!success) {
        this.lineIndex = 0;
        String line;
        int length2;
        if ((length2 = (line = this.lines2[this.lineIndex]).length()) > 0) {
          if (line.charAt(length2 - 1) == '\n') {
            line = line.substring(0, length2 - 1);
          }
        }
        this.setLineCaret(line, length2);
        this.caretPos = this.lineCaretPos;
        this.caretY = 0;
        this.lines[0] = (new StringBuffer()).append(this.lines[0]).append(" ").toString();
      }
    }
    this.floatTop = 0;
    this.floatOffset = this.caretY;
    this.floatWidth = this.contentWidth;
    this.floatHeight = this.lineHeight;
    // The owner screen is remembered so the TextBox and the symbol list can show it again when
    // they close.
    this.content = this.getOwner();
    if (this.active && parent instanceof ControlBase) {
      ((ControlBase) this.parent).lockHost(0, this);
    }
  }

  /**
   * Sets the current line and the in-line caret and computes caretX, clamping an offset past the
   * end. A trailing newline is never measured: for "ab\n" with offset 3 or 2 the caret is drawn
   * after "ab".
   */
  private void setLineCaret(String lineText, int offset) {
    int length;
    String substring = lineText;
    this.currentLine = lineText;
    if (offset > (length = substring.length())) {
      offset = length;
    }
    this.lineCaretPos = offset;
    boolean useSuffix;
    if (substring.length() < 1 || substring.charAt(substring.length() - 1) != '\n') {
      useSuffix = false;
    } else {
      useSuffix = true;
    }
    boolean atEnd = false;
    if (offset == length || (useSuffix && offset == length - 1)) {
      if (useSuffix) {
        substring = substring.substring(0, length - 1);
      } else {
        substring = substring;
      }
      atEnd = true;
    } else {
      substring = substring.substring(0, offset);
    }
    if (this.passwordMode) {
      this.caretX = this.measureWidth("*") * substring.length();
    } else {
      this.caretX = this.measureWidth(substring);
    }
    // For aligned text the line width is needed by paint; at the end of the line it equals caretX,
    // so measuring again is avoided.
    if (this.alignCenter || this.alignRight) {
      if (atEnd) {
        this.lineWidth = this.caretX;
      } else {
        this.lineWidth = this.measureWidth(lineText);
      }
    }
    // A single-line field scrolls left so the caret stays inside the right edge with a margin of
    // charWidth plus 5. For example, width 100, caretX 130 and charWidth 8 give -43, and paint
    // draws the caret at x+87.
    if (this.singleLine && this.caretX > this.contentWidth) {
      this.scrollOffset = this.contentWidth - this.caretX - this.charWidth - 5;
    } else if (this.singleLine) {
      this.scrollOffset = 0;
    }
  }

  protected final String getTypeName() {
    return "textfield";
  }

  /**
   * Falls back to the default font when the style sets none, since caret and character widths are
   * measured with it.
   */
  public final void applyStyle(PropertyTable style) {
    super.applyStyle(style);
    if (this.font == null) {
      this.font = Font.getDefaultFont();
    }
  }

  // In the restricted mode only characters valid in ';'-separated e-mail addresses are accepted.
  private boolean isAllowedChar(char ch, int caretPos, String text) {
    if (!this.emailMode) {
      return true;
    }
    // Digits and letters are accepted in any position; only the other characters depend on where
    // the caret is.
    char c = Character.toLowerCase(ch);
    boolean allowed;
    if (!(allowed = (ch >= '0' && ch <= '9')) && !(allowed = (c >= 'a' && c <= 'z'))) {
      int atPos = -1;
      boolean isFirstPart = true;
      String firstPart = text;
      int adjustedCaretPos = this.caretPos;

      if (firstPart != null) {
        int colonPos = -1;
        // Segments that end before the caret are dropped, so firstPart ends up as the address
        // segment that holds the caret.
        while ((colonPos = firstPart.indexOf(this.separatorChar)) != -1) {
          if (colonPos >= this.caretPos) {
            firstPart = firstPart.substring(0, colonPos);
            break;
          }
          firstPart = firstPart.substring(colonPos + 1);
          adjustedCaretPos -= colonPos;
        }
        // An '@' in that segment at an index below caretPos marks the caret as being in the domain
        // part.
        if ((atPos = firstPart.indexOf('@')) != -1 && atPos < this.caretPos) {
          isFirstPart = false;
        } else {
          isFirstPart = true;
        }
      }
      if (isFirstPart) {
        boolean atStart = (firstPart == null || adjustedCaretPos == 0);
        // In the local part a special character is accepted unless it is '.' or '@' at the start
        // of the segment, and a second '@' is accepted only when the existing one sits at
        // caretPos.
        allowed = (".-_@!#$%&'*+/=?^`{|}~".indexOf(ch) != -1
                  && (ch != '.' || !atStart)
                  && (atPos == -1 || ch != '@' || atPos == caretPos)
                  && (ch != '@' || !atStart));
      } else {
        // In the domain part only '.', '_' and '-' are accepted besides letters and digits; with
        // "a@b" and the caret at 3, '-' passes and '#' does not.
        allowed = "._-".indexOf(ch) != -1;
      }
    }
    return allowed;
  }

  /**
   * The pending character is already stored in the text at the caret by insertChar, so committing
   * only moves the caret past it and clears pendingChar. A refused character stays pending.
   */
  private void commitPendingChar() {
    String text;
    if (this.passwordMode) {
      text = this.realText;
    } else {
      text = this.text;
    }
    char ch = this.pendingChar;
    if (!this.isAllowedChar(ch, this.caretPos, text)) {
      return;
    }
    this.pendingChar = this.noChar;
    ++this.caretPos;
    ++this.lineCaretPos;
    if (this.passwordMode) {
      // The caret advances by the width of what is displayed: an asterisk in password mode,
      // otherwise the pending character's measured width.
      this.caretX += this.measureWidth("*");
    } else {
      this.caretX += this.charWidth;
    }
    // Auto-capitalizes the next letter after a '.' outside the e-mail and URL modes, or
    // after a space while shift is active. Mode 1 capitalizes a single character and then drops
    // back to mode 0.
    if ((this.inputMode == 1 || this.shiftNext) && ch == ' ' ||
        ch == '.' && !this.emailMode && !this.urlMode) {
      this.shiftNext = true;
    } else {
      this.shiftNext = false;
    }
    if (this.inputMode == 1) {
      this.inputMode = 0;
    }
    this.repaint();
  }

  /**
   * With replace set, the character is inserted at the caret; otherwise it overwrites the
   * character at the caret, which is how a cycling pending character is swapped. For "abc" with
   * the caret at 1 and 'x', inserting gives "axbc" and overwriting gives "axc".
   */
  private void insertChar(char ch, boolean replace, boolean advanceCaret) {
    // The length limit applies only to inserts; overwriting keeps the length.
    if (replace && this.text != null && this.text.length() >= this.maxLength) {
      return;
    }
    String text;
    if (this.passwordMode) {
      text = this.realText;
    } else {
      text = this.text;
    }
    int position = this.caretPos;
    if (this.isAllowedChar(ch, position, text)) {
      String newText;
      // An empty text becomes the single character whatever the mode.
      if (text == null || text.length() == 0) {
        newText = "" + ch;
      } else if (replace) {
        StringBuffer sb = new StringBuffer(text.length() + 1);
        sb.append(text.substring(0, position)).append(ch);
        if (position < text.length()) {
          sb.append(text.substring(position));
        }
        newText = sb.toString();
      } else {
        StringBuffer sb = new StringBuffer(text.length());
        sb.append(text.substring(0, position)).append(ch);
        if (position < text.length() - 1) {
          sb.append(text.substring(this.caretPos + 1));
        }
        newText = sb.toString();
      }
      // The caret moves before setString, which keeps it because the text grew by at most one
      // character.
      if (advanceCaret) {
        ++this.caretPos;
        ++this.lineCaretPos;
        if ((this.inputMode == 1 || this.shiftNext) && ch == ' ' ||
            ch == '.' && !this.emailMode && !this.urlMode) {
          this.shiftNext = true;
        } else {
          this.shiftNext = false;
        }
        if (this.inputMode == 1) {
          this.inputMode = 0;
        }
        this.pendingChar = this.noChar;
      }
      this.setString(newText);
      // When the caret does not advance, it stays on the pending character so the next press of
      // the same key overwrites it. setString jumps the caret to the end when a one-character text
      // appears in an empty field, so it is pulled back to 0 here.
      if (!advanceCaret) {
        if (newText.length() == 1) {
          this.caretPos = 0;
        }
      } else {
        this.repaint();
      }
    } else {
      // A refused character is neither stored nor left pending.
      this.pendingChar = this.noChar;
    }
  }

  public final void animate(long elapsed, BoundingBox box) {
    super.animate(elapsed, box);
  }

  /**
   * Runs the timed parts of editing: it commits a pending character after a second with no key
   * held, deletes words while backspace is held, and blinks the caret. It returns true only when
   * the blink state flips.
   */
  public final boolean update() {
    if (!active) {
      return false;
    }

    long now = System.currentTimeMillis();

    synchronized (lock) {
      if (pendingChar != noChar) {
        // Measured from lastKeyTime, which every multi-tap press and digit repeat refreshes.
        if (!keyHeld && now - this.lastKeyTime >= 1000L) {
          this.commitPendingChar();
        }
      } else if (keyHeld && backspaceHoldCount != 0L && backspaceHoldCount % 3 == 0L
          && backspaceHoldCount != wordDeleteCount && this.text != null && caretPos > 0) {
        // holding backspace deletes word by word, then clears the whole text
        if (backspaceHoldCount >= 9L) {
          // At nine repeats the whole text is cleared; at three and six one word is removed each
          // time.
          if (this.text != null && this.text.length() > 0) {
            this.setString(null);
            this.repaint();
          }
        } else if (this.caretPos > 0) {
          // Scans back from the character before the caret to the previous space or the start. For
          // "foo bar" with the caret at 7, the scan stops at 3, leaving "foo" with the caret at 3.
          String current = this.getString();
          int end = this.caretPos - 1;
          while (current.charAt(end) != ' ' && end > 0) {
            end--;
          }
          String newText = current.substring(0, end) + current.substring(caretPos);
          // The caret moves to where the word started, as deleteChar moves it.
          this.caretPos = end;
          this.setString(newText);
          this.wordDeleteCount = backspaceHoldCount;
          this.repaint();
        }
      }
    }
    if (cursorBlinking && !this.readOnly) {
      // The caret flips every 500 ms.
      if (now - this.lastBlinkTime > 500L) {
        this.lastBlinkTime = now;
        this.cursorVisible = !this.cursorVisible;
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Handles a key press. Mode 4 opens the platform TextBox; otherwise digits type through the
   * numeric or multi-tap path, key -8 deletes, and navigation keys move the caret between lines2
   * lines. The * key is left to handleRelease.
   */
  protected final boolean handleKey(int keyCode, int gameAction) {

    // In mode 4, navigation game actions not coming from keys 2, 4, 6 and 8, and key codes -6 and
    // -7, are returned unhandled so the container can use them.
    if ((this.inputMode == 4) && ((gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) ||
                                  (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) ||
                                  (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) ||
                                  (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) ||
                                  keyCode == -6 || keyCode == -7)) {
      return false;
    }

    this.keyHeld = true;

    // in input mode 4 editing is delegated to the platform TextBox
    if (inputMode == 4 && keyCode != Canvas.KEY_STAR) {
      // The box starts with the unmasked text and the field's own title, length and constraint
      // flags; cancel is offered only when the field is editable.
      if (this.textBox == null) {
        String textStr = this.passwordMode ? this.realText : this.text;
        this.textBox = new TextBox(this.label, textStr, this.maxLength, this.constraints);
        this.textBox.addCommand(Theme.okCommand);
        if (!readOnly) {
          this.textBox.addCommand(Theme.cancelCommand);
        }
        this.textBox.setCommandListener(this);
      }
      // The screen to return to is the current canvas if one is set, otherwise the owner.
      if (Theme.currentCanvas != null) {
        this.content = Theme.currentCanvas;
      } else if (this.content == null) {
        this.content = this.getOwner();
      }
      ScreenHost.show(Theme.display, this.textBox);
      return true;
    }

    synchronized (lock) {
      boolean handled = false;
      if (readOnly) {
        return false;
      }

      if (keyCode != Canvas.KEY_STAR) {
          int len = this.text == null ? 0 : this.text.length();
          // The labeled block lets each typing branch end at once and fall through to deletion and
          // navigation.
          typing:
          {
              // numeric modes
              if ((this.inputMode == 3) && !this.readOnly) {
                  if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                      // A full numeric field swallows the digit without inserting it.
                      if (len >= this.maxLength) {
                          handled = true;
                      } else {
                          // KEY_NUM0 to KEY_NUM9 are consecutive codes, so keyCode minus KEY_NUM0
                          // is the digit typed.
                          this.insertChar(Integer.toString(keyCode - Canvas.KEY_NUM0).charAt(0), true, true);
                          handled = true;
                      }
                      break typing;
                  } else if (this.fixedNumeric && len < this.maxLength) {
                      if ((keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR)) {
                          // # inserts the locale's decimal separator only while the text has none
                          // yet.
                          if (this.text == null || this.text.indexOf(LocalizedStrings.decimalSeparator) == -1) {
                              this.insertChar(LocalizedStrings.decimalSeparator, true, true);
                              handled = true;
                              break typing;
                          }
                      }
                  }
              }

              // Multi-tap runs while there is room, or in a full field when the same key is
              // pressed again with a character pending, since cycling overwrites rather than
              // grows. With maxLength 5, "abcd" plus pending 'a' on key 2, another press of 2
              // turns it into 'b'.
              if (!this.numericOnly && !this.readOnly && (len < this.maxLength || (len == this.maxLength && this.pendingChar != this.noChar && keyCode == this.lastKey)) && ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR)) {
                  String characterSet;
                  if (keyCode == Canvas.KEY_POUND) {
                      // # types a space; as a one-character set it is inserted and committed at
                      // once below.
                      characterSet = " ";
                  } else if (keyCode == Canvas.KEY_STAR) {
                      characterSet =".,!?¿:/@_-+1'\";";
                  } else {
                      characterSet = this.activeMultiTap[keyCode - Canvas.KEY_NUM0];
                  }
                  if (characterSet != null && characterSet.length() != 0) {
                      this.lastKeyTime = System.currentTimeMillis();
                      int pendingCount = characterSet.length();
                      boolean insert = false;
                      // Pressing the same key again moves to the next character in its set,
                      // wrapping to the first after the last.
                      if (keyCode == this.lastKey && this.pendingChar != this.noChar) {
                          this.cycleIndex++;
                          if (this.cycleIndex >= pendingCount) {
                              this.cycleIndex = 0;
                          }
                      } else {
                          // A different key first commits the old pending character. len still
                          // counts that character, so a field that is full after it stops here.
                          if (this.pendingChar != this.noChar) {
                              this.commitPendingChar();
                              if (len + 1 > this.maxLength) {
                                  handled = true;
                                  break typing;
                              }
                          }
                          insert = true;
                          this.cycleIndex = 0;
                          this.lastKey = keyCode;
                      }
                      // The restricted address mode passes over the characters it refuses here.
                      for (int n = 1; n < pendingCount && !this.isAllowedChar(characterSet.charAt(this.cycleIndex),
                          this.caretPos, this.passwordMode ? this.realText : this.text); ++n) {
                          this.cycleIndex = (this.cycleIndex + 1) % pendingCount;
                      }
                      // In the restricted address mode the skip loop above tries at most
                      // pendingCount-1 further characters before the choice is made.
                      char pending = characterSet.charAt(this.cycleIndex);
                      if (this.inputMode == 2 || this.shiftNext) {
                          pending = Character.toUpperCase(pending);
                      }
                      this.charWidth = this.font.charWidth(pending);
                      this.pendingChar = pending;
                      // A set of one character has nothing to cycle, so it is inserted and the
                      // caret advanced. Otherwise a new key inserts its first character and a
                      // repeated key overwrites the pending one.
                      if (pendingCount == 1) {
                          this.insertChar(pending,true, true);
                      } else {
                          this.insertChar(pending, insert, false);
                      }
                      handled = true;
                  }
              }
          }
      }

      // Key code -8 deletes backward only when no typing branch took the key.
      if (keyCode == -8) {
          if (!handled) {
              handled = this.deleteBackward();
          }
      }

      // Navigation works only on laid-out text. A pending character is committed first so the
      // caret moves from after it.
      if ((!handled && this.lines2 != null) && (gameAction == Canvas.UP ||
          gameAction == Canvas.DOWN || gameAction == Canvas.LEFT ||
          gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE)) {
          boolean hasPendingChar = this.pendingChar != this.noChar;
          char pending = this.pendingChar;
          if (hasPendingChar) {
              this.commitPendingChar();
          }
          // FIRE that does not come from key 5 runs the primary command through the command
          // handler instead of moving the caret.
          if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && this.primaryCommand != null &&
              this.commandHandler != null) {
              this.commandHandler.onCommand(this.primaryCommand, this);
              handled = true;
          } else if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
              if (this.lineIndex != 0) {
                  --this.lineIndex;
                  this.caretY -= this.lineHeight;
                  this.floatOffset = this.caretY;
                  String currentLine = this.lines2[this.lineIndex];
                  int pos = this.lineCaretPos;
                  this.setLineCaret(currentLine, this.lineCaretPos);
                  // The new offset subtracts the old in-line offset and the rest of the line
                  // above. With lines2 "hello " and "world" and the caret at offset 8 (2 into
                  // "world"), moving up gives 8-(2+(6-2))=2.
                  this.caretPos -= pos + (this.currentLine.length() - this.lineCaretPos);
                  this.floatTop = 0;
                  this.floatOffset = this.lineIndex * this.lineHeight;
                  this.updateCommands(this.text);
                  handled = true;
              }
          } else if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
              if (this.lines != null && this.lineIndex < this.lines.length - 1) {
                  int pos = this.currentLine.length();
                  ++this.lineIndex;
                  this.caretY += this.lineHeight;
                  this.floatOffset = this.caretY;
                  // Going down adds the rest of the current line plus the new in-line offset; from
                  // offset 2 in "hello " that is 2+4+2=8.
                  int rest = pos - this.lineCaretPos;
                  this.setLineCaret(this.lines2[this.lineIndex], this.lineCaretPos);
                  this.caretPos += rest + this.lineCaretPos;
                  this.floatOffset = this.lineIndex * this.lineHeight;
                  this.updateCommands(this.text);
                  handled = true;

              }
          } else if (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
              int pos;
              // Within a line the caret steps back one character. At the start of a line it goes
              // to the end of the previous line, whose offset is the same, unless that line ends
              // in a newline. In that case the caret stops before the newline and caretPos drops
              // by one.
              if ((pos = this.lineCaretPos) > 0) {
                  --this.caretPos;
                  --pos;
                  this.setLineCaret(this.currentLine, pos);
                  this.updateCommands(this.text);
                  handled = true;
              } else if (this.lineIndex > 0) {
                  --this.lineIndex;
                  String previousLine = this.lines2[this.lineIndex];
                  int length = previousLine.length();
                  if (previousLine.charAt(length - 1) == '\n') {
                      --this.caretPos;
                      --length;
                  }
                  this.setLineCaret(previousLine, length);
                  this.caretY -= this.lineHeight;
                  this.floatOffset = this.caretY;
                  this.updateCommands(this.text);
                  handled = true;
              }
          } else if (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
              // A pending character was just committed above, which already moved the caret right.
              if (hasPendingChar) {
                  handled = true;
              } else {
                  // The caret never rests on a newline. Stepping right from just before one moves
                  // to the start of the next line and counts the newline in caretPos.
                  boolean newlineFlag = this.lineCaretPos < this.currentLine.length() && this.currentLine.charAt(this.lineCaretPos) == '\n';
                  if (this.lineCaretPos < this.currentLine.length() && !newlineFlag) {
                      ++this.caretPos;
                      ++this.lineCaretPos;
                      this.setLineCaret(this.currentLine, this.lineCaretPos);
                      this.updateCommands(this.text);
                      handled = true;
                  } else if (this.lineIndex < this.lines2.length - 1) {
                      ++this.lineIndex;
                      if (newlineFlag) {
                          ++this.caretPos;
                      }
                      this.currentLine = this.lines2[this.lineIndex];
                      if (hasPendingChar) {
                          // w/ pending char
                          if (this.passwordMode) {
                              this.caretX = this.measureWidth("*");
                          } else {
                              this.caretX = this.measureWidth(String.valueOf(pending));
                          }
                          this.lineCaretPos = 1;
                      } else {
                          // w/o pending char
                          this.setLineCaret(this.currentLine, 0);
                      }
                      this.caretY += this.lineHeight;
                      this.floatOffset = this.caretY;
                      this.updateCommands(this.text);
                      handled = true;
                  } else if (hasPendingChar) {
                      if (this.passwordMode) {
                          this.caretX += this.measureWidth("*");
                      } else {
                          this.caretX += this.charWidth;
                      }
                      ++this.lineCaretPos;
                      ++this.caretPos;
                      this.updateCommands(this.text);
                      handled = true;
                  }
              }
          }
      }
      return handled;
    }
  }

  /**
   * Refuses to delete in a read-only or empty field and reports whether anything was removed.
   */
  private boolean deleteBackward() {
    if (this.readOnly) {
      return false;
    } else if (this.text == null || this.text.length() <= 0) {
      return false;
    } else {
      return this.deleteChar();
    }
  }

  /**
   * Handles held keys. In numeric mode a held 0 at the start becomes a '+' prefix; in the other
   * modes a held digit becomes the digit itself. Held backspace is counted for word deletion in
   * update.
   */
  protected final boolean handleKeyRepeat(int keyCode, int gameAction) {
    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && (this.numericOnly || this.inputMode == 3)) {
      // Fires when the caret is at 0 or the text is just "0". The leading 0 that the first press
      // typed is replaced, so holding 0 in an empty field yields "+".
      if (keyCode == Canvas.KEY_NUM0 && this.inputMode == 3 && (this.caretPos == 0 || "0".equals(this.text))) {
        String str = this.getString();
        if (str.length() > 0 && str.charAt(0) == '0') {
          str = str.substring(1);
        }
        this.setString("+" + str);
        return true;
      } else {
        return false;
      }
    } else {
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
        int length = this.text == null ? 0 : this.text.length();
        // Holding key 2 first types 'a' as the pending character, then the repeat overwrites it
        // with '2'. The ch != pendingChar test stops later repeats from rewriting it, and update
        // commits it after release.
        if (!this.readOnly && length <= this.maxLength) {
          this.lastKeyTime = System.currentTimeMillis();
          char ch = Integer.toString(keyCode - Canvas.KEY_NUM0).charAt(0);
          this.charWidth = this.font.charWidth(ch);
          if (ch != this.pendingChar) {
            this.pendingChar = ch;
            this.insertChar(ch, false, false);
          }
          return true;
        }
      }
      if (keyCode == -8 && this.caretPos > 0 && this.text != null) {
        ++this.backspaceHoldCount;
      }
      return super.handleKeyRepeat(keyCode, gameAction);
    }
  }

  /**
   * Clears the hold state and backspace counters on any release. The * key cycles the input modes
   * 0, 1, 2, 3 and back to 0 in editable non-numeric fields.
   */
  protected final boolean handleRelease(int keyCode, int gameAction) {
    keyHeld = false;
    backspaceHoldCount = 0L;
    wordDeleteCount = 0L;
    boolean backspace = keyCode == -8;
    // Releases of other keys, and * in numeric or read-only fields, go to the superclass, except
    // backspace, which reports handled.
    if (keyCode != Canvas.KEY_STAR || numericOnly || readOnly) {
      return backspace || super.handleRelease(keyCode, gameAction);
    }

    boolean modeChanged;
    if (keyCode != Canvas.KEY_STAR || numericOnly || readOnly) {
        modeChanged = false;
    } else {
        // When a capital is armed by auto-capitalization in mode 0, the first * only cancels it
        // instead of changing mode.
        if (shiftNext && inputMode == 0) {
            shiftNext = false;
        } else {
            ++inputMode;
        }
        if (inputMode > 3) {
            inputMode = 0;
        }
        // The pending character is committed in the old mode, so the mode change cannot alter it.
        if (pendingChar != noChar) {
            commitPendingChar();
        }
        if (inputMode == 1) {
            shiftNext = true;
        } else {
            shiftNext = false;
        }
        modeChanged = true;
    }

    return modeChanged || backspace;
  }

  /**
   * With a character pending, deletes that character at the caret and leaves the caret in place.
   * Otherwise it removes the character before the caret, so "abc" with the caret at 2 becomes "ac"
   * with the caret at 1.
   */
  private synchronized boolean deleteChar() {
    String base;
    if (this.passwordMode) {
      base = this.realText;
    } else {
      base = this.text;
    }
    int position = this.caretPos;
    if (this.pendingChar != this.noChar) {
      String newText = base.substring(0, position) + base.substring(position + 1);
      this.pendingChar = this.noChar;
      this.caretPos = position;
      this.setString(newText);
      return true;
    } else if (position > 0) {
      --position;
      String newText = base.substring(0, position) + base.substring(position + 1);
      this.caretPos = position;
      this.setString(newText);
      this.repaint();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Receives the symbol list's choice or the TextBox's OK or cancel, updates the field and shows
   * the saved screen again.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (displayable instanceof SelectList) {
      if (command != Theme.cancelCommand) {
        // The selected index maps straight into symbols, since the list was filled from that array
        // in order.
        int index = symbolList.getSelectedIndex();
        String symbol = symbols[index];
        int insertAt = this.caretPos;
        String current;
        if ((current = this.text) == null) {
          current = "";
        }
        // In password mode the symbol is inserted into the real text, so setString masks it again.
        if (this.passwordMode && this.realText != null) {
          current = this.realText;
        }
        String before = current.substring(0, insertAt);
        String after = current.substring(insertAt);
        this.setString(before + symbol + after);
        // setString already moves the caret to the end when the text grows by more than one
        // character, as with ":)". The caret is advanced here only if it was left in place.
        if (insertAt == this.caretPos) {
          this.caretPos += symbol.length();
        }
        Theme.currentCanvas = this.content;
        this.updateCommands(this.text);
      } else {
        Theme.currentCanvas = this.content;
      }
      ScreenHost.show(Theme.display, this.content);
      this.repaint();
      return;
    }
    if (command == Theme.cancelCommand) {
      // Cancel resets the box to the field's unmasked text, so the next opening shows the
      // unchanged value.
      this.textBox.setString(this.passwordMode ? this.realText : this.text);
    } else if (!this.readOnly) {
      // OK copies the box text into the field and puts the caret at its end; the masked text has
      // the same length as the real one.
      this.setString(this.textBox.getString());
      this.setCaretPosition(this.text == null ? 0 : this.text.length());
      this.repaint();
    }
    ScreenHost.show(Theme.display, this.content);
  }

  /**
   * Receives every command this field does not handle itself; without one, commands go to the
   * owner canvas's command listener.
   */
  public final void setListener(CommandHandler commandHandler) {
    this.listener = commandHandler;
  }

  public final void onCommand(Command command, FormItem commandable) {
    if (command == symbolsCommand) {
      // The pending character is committed first, so the symbol is inserted after it.
      if (this.pendingChar != this.noChar) {
        this.commitPendingChar();
      }
      if (symbolList == null) {
        symbolList = new SelectList(symbolsCommand.getLabel(), 3, Theme.textFieldSymbolListStyle);
        for (int i = 0; i < symbols.length; ++i) {
          symbolList.append(symbols[i], null, Theme.textFieldSymbolItemStyle);
        }
        symbolList.addCommand(Theme.cancelCommand);
      }
      // Set on every opening, because the list is shared and its selection must reach the field
      // that opened it.
      symbolList.setCommandListener(this);
      ScreenHost.show(Theme.display, symbolList);
      return;
    }
    if (command == deleteCommand) {
      if (this.text != null && this.text.length() > 0) {
        this.deleteBackward();
      }
    } else if (command == clearCommand) {
      this.setString(null);
      this.repaint();
    } else if (this.listener != null) {
      this.listener.onCommand(command, commandable);
    } else {
      BaseCanvas canvas;
      if ((canvas = this.getOwner()) != null && canvas.commandListener != null) {
        canvas.commandListener.commandAction(command, canvas);
      }
    }
  }

  /**
   * Places the caret at the end of the text before the superclass handles focus, then shows or
   * hides the delete command to match.
   */
  protected final PropertyTable enterFocus(PropertyTable style, int direction) {
    this.setCaretPosition(this.getString().length());
    PropertyTable result = super.enterFocus(style, direction);
    this.updateCommands(this.text);
    return result;
  }

  public final void setInputMode(int inputMode) {
    this.inputMode = inputMode;
    // A character pending under the old mode is committed before shift is set for the new mode.
    if (this.pendingChar != this.noChar) {
      this.commitPendingChar();
    }
    if (inputMode == 1) {
      this.shiftNext = true;
    } else {
      this.shiftNext = false;
    }
  }

  protected final void refreshLayoutHook() {
    this.updateCommands(this.text);
    super.refreshLayoutHook();
  }

  /**
   * Commits a pending character so it is not left half-typed while the field is hidden.
   */
  protected final void onHide() {
    if (this.pendingChar != this.noChar) {
      this.commitPendingChar();
    }
    super.onHide();
  }

  /**
   * Re-applies the stored constraints, which drops the delete, clear and symbols commands while
   * locked and restores them once unlocked.
   */
  public final void setLocked(boolean locked) {
    this.locked = locked;
    this.applyConstraints(this.constraints);
  }

}

/*
 * Form item that shows text as one line or wrapped over several lines. layout must run before
 * paint: it picks the font, fills lines and sets contentWidth and contentHeight, and paint then
 * draws each entry of lines. A single line wider than the available width is clipped to that width
 * and scrolled back and forth by update, one pixel per call, with paint shifting it by
 * scrollOffset. applyStyle takes the color, the font and the wrap choice from a PropertyTable.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLabel extends FormItem {
	protected String text;
	protected String[] lines;
	protected int color;
	protected Font font;
	protected boolean singleLine;
	private boolean scrolling;
	protected int scrollOffset; // for scrolling
	private int textWidth; // for scrolling
	private boolean scrollBack;
	protected boolean scrollEnabled = true; // scrolling can be disabled

	public TextLabel(String label, String text) {
		this(label, text, 0);
	}

	public TextLabel(String label, String text, PropertyTable style) {
		this(label, text, 0, style);
	}

	private TextLabel(String label, String text, int appearanceMode) {
		this(label, text, 0, null);
	}

	/**
	 * The first argument is the item's label (FormItem.label) and the second becomes the shown text.
	 */
	public TextLabel(String label, String text, int appearanceMode,
	        PropertyTable style) {
		super(label, 0, appearanceMode, style);
		this.text = text;
	}

	/**
	 * While a single-line label scrolls, each call moves the text by one pixel and returns true;
	 * otherwise it returns the base result. With textWidth 120 and contentWidth 100 the offset
	 * runs 0, -1, ... -21, where -21+120 = 99 < 100 turns it around, then it climbs back to 0.
	 */
	public boolean update() {
		boolean b = super.update();
		if (!scrollEnabled)
			return b;
		if (singleLine && scrolling) {
			if (scrollBack) {
				++scrollOffset;
				if (scrollOffset >= 0) {
					scrollBack = false;
				}
			} else {
				--scrollOffset;
				if (scrollOffset + textWidth < contentWidth) {
					scrollBack = true;
				}
			}
			return true;
		} else
			return b;
	}

	/**
	 * A style change restarts a running scroll from the left edge.
	 */
	protected final void setStyle(PropertyTable d) {
		super.setStyle(d);
		if (scrolling)
			scrollOffset = 0;
	}

	public final String getText() {
		return this.text;
	}

	/**
	 * Null text drops lines as well; non-null text keeps the old lines until layout rebuilds them.
	 */
	public final void setText(String text) {
		this.text = text;
		if (text == null)
			lines = null;
		invalidate();
	}

	/**
	 * Finds the font when first asked: the style's font first, then the platform default, and
	 * keeps the result in font.
	 */
	public final Font getFont() {
		if (font == null) {
			if (style != null)
				this.font = style.font;
			if (this.font == null)
				font = Font.getDefaultFont();
		}
		return font;
	}

	public void paint(int x, int y, int leftBorder, int rightBorder, Graphics g) {
		if (text != null) {
			int ps = 0, ptx = 0, pw = 0, ph = 0; // previous clip
			                                     // State
			if (singleLine) {
				// Only a scrolling single line is clipped to its content box, so the shifted text
				// stays inside it; the old clip is saved so it can be restored at the end.
				if (scrolling) {
					ps = g.getClipX();
					ptx = g.getClipY();
					pw = g.getClipWidth();
					ph = g.getClipHeight();
					g.clipRect(x, y, contentWidth, contentHeight);
				}
			}

			g.setFont(font);
			g.setColor(color);

			// Vertical step from one line to the next: font height plus spacing.
			final int advance = getFont().getHeight() + spacing;

			final int cx = leftBorder + ((rightBorder - leftBorder) / 2); // centered
			                                                              // text

			for (int i = 0; i < lines.length; i++) {
				final String line = lines[i];
				int curX = x, curY = y, curAnchor;
				// align
				if (alignRight) {
					curX = rightBorder;
					curAnchor = Graphics.TOP | Graphics.RIGHT;
				} else if (alignCenter) {
					curX = cx;
					curAnchor = Graphics.TOP | Graphics.HCENTER;
				} else
					curAnchor = Graphics.TOP | Graphics.LEFT;
				// Scrolling text ignores alignment and is drawn from the left, shifted by
				// scrollOffset, which is zero or negative.
				if (scrolling) {
					curAnchor = Graphics.TOP | Graphics.LEFT;
					curX = x + scrollOffset;
				}

				g.drawString(line, curX, curY, curAnchor);

				// Only the first line starts at x; every later line starts at leftBorder.
				x = leftBorder;
				y += advance;
			}
			if (singleLine && scrolling) {
				g.setClip(ps, ptx, pw, ph);
			}
		}
	}

	public final int measureWidth(String s) {
		return getFont().stringWidth(s);
	}

	/**
	 * firstWidth is the room for the first line and availableWidth the room for the rest, and both
	 * go to the wrapper; null text gives a zero-size item with no lines.
	 */
	protected void layout(int firstWidth, int availableWidth) {
		if (text != null && font == null)
			font = Font.getDefaultFont();
		rowHeight = getFont().getHeight();
		if (text == null) {
			this.contentHeight = 0;
			this.contentWidth = 0;
			this.lines = null;
		} else {
			if (singleLine) {
				// A single line is never wrapped, so lines holds just the whole text.
				this.lines = new String[] { text };
				int maxWidth = measureWidth(text);
				// Text wider than availableWidth scrolls, and the label width is clamped to that
				// value.
				if (maxWidth > availableWidth) {
					scrolling = true;
					this.textWidth = maxWidth;
					scrollBack = false;
					this.contentWidth = availableWidth;
				} else {
					scrolling = false;
					this.contentWidth = maxWidth;
				}
				contentHeight = getFont().getHeight();
			} else {
				String[] lines = TextSplitter.wrap(text, font, firstWidth,
				        availableWidth);
				int advance = getFont().getHeight() + spacing;
				// Spacing falls only between lines: 3 lines with font height 12 and spacing 2 give
				// 3*14-2 = 40.
				contentHeight = lines.length * advance - spacing;
				int maxWidth = 0;
				// The width is that of the widest wrapped line.
				for (int i = 0; i < lines.length; i++) {
					int mw = measureWidth(lines[i]);
					if (mw > maxWidth)
						maxWidth = mw;
				}
				contentWidth = maxWidth;
				this.lines = lines;
			}
		}
	}

	/**
	 * font may come back null from the style, and getFont or layout then supplies the default.
	 */
	public void applyStyle(PropertyTable style) {
		super.applyStyle(style);
		this.color = style.getColor();
		this.font = style.font;
		// Key 150 is optional: true makes the text wrap, false makes it a single line, and an
		// absent key keeps the current mode.
		final Boolean scrolling = style.getBoolean(150);
		if (scrolling != null)
			this.singleLine = !scrolling.booleanValue();
	}

	/**
	 * Maps appearanceMode 2 to "button", 1 to "a" and any other value to "p".
	 */
	protected String getTypeName() {
		if (appearanceMode == 2)
			return "button";
		else if (appearanceMode == 1)
			return "a";
		else
			return "p";
	}
}

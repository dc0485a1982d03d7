/*
 * Shows an optional icon, a one-line title and body text wrapped into lines, and switches from a
 * collapsed height to a full height while active. The constructor does all wrapping and sizing
 * once. getItemHeight then picks between the two stored heights, and paintContent draws either
 * every line or only those up to the visible limit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageBox extends SizedCustomItem {
	private String title;
	private String text;
	private String[] lines;
	String[] texts;
	private String lastLine;
	String label;
	private Image icon;
	private int expandedHeight;
	private int visibleLines;
	private int maxLines;

	public MessageBox() {
	}

	public MessageBox(Image icon, String title, String text, String label, PropertyTable style) {
		this(icon, title, new String[] {text}, label, 1, style);
	}

	public MessageBox(Image icon, String title, String[] texts, String label, int maxLines, PropertyTable style) {
		super(null);
		this.applyStyle(style);
		this.icon = icon;
		this.text = title;
		this.texts = texts;
		this.maxLines = maxLines;
		this.label = label;
		// Room for text is the maximum width less horizontal padding and the icon width.
		int textWidth = maxWidth - this.style.paddingLeft - this.style.paddingRight;

		if (icon != null) {
			textWidth -= icon.getWidth();
		}

		if (this.texts != null && this.texts.length != 0 && this.texts[0].length() != 0) {
			// Only the first wrapped line of the title is kept, wrapped at a quarter of the text
			// width.
			this.title = TimeFormat.wrapLines(this.text, textWidth / 4, this.style.font)[0];
		} else {
			this.title = this.text;
		}

		Vector<String> wrapped = new Vector<>();
        String[] t;
        for(int i = 0; i < this.texts.length; ++i) {
			// Each body text is wrapped at two thirds of the text width; the shift applies after
			// the division, so textWidth 150 gives 50 << 1 = 100.
			t = TimeFormat.wrapLinesWithEllipsis(this.texts[i], textWidth / 3 << 1, textWidth / 3 << 1, this.style.font, false);
			for(int j = 0; j < t.length; ++j) {
				wrapped.addElement(t[j]);
			}
		}

		t = new String[wrapped.size()];
		wrapped.copyInto(t);
		this.lines = t;
		// The collapsed view shows at most maxLines lines, or fewer if wrapping produced fewer.
		this.visibleLines = this.maxLines;
		if (this.visibleLines > this.lines.length) {
			this.visibleLines = this.lines.length;
		}

		if (icon != null) {
			this.itemHeight = icon.getHeight();
		}

		// Collapsed height is the larger of the icon height and one font height plus a pixel per
		// visible line; for example, font 12 and 3 lines give 39.
		if (this.itemHeight < (this.style.font.getHeight() + 1) * this.visibleLines) {
			this.itemHeight = (this.style.font.getHeight() + 1) * this.visibleLines;
		}

		// Expanded height fits every line but never drops below the collapsed height.
		this.expandedHeight = (this.style.font.getHeight() + 1) * this.lines.length;
		if (this.itemHeight > this.expandedHeight) {
			this.expandedHeight = this.itemHeight;
		}

		// This is a re-wrapped copy of the last visible line, drawn in its place while collapsed.
		this.lastLine = TimeFormat.wrapLines(this.lines[this.visibleLines - 1], textWidth / 3 << 1, this.style.font)[0];
		this.appearanceMode = 3;
	}

	protected final int getItemHeight() {
		return this.active ? this.expandedHeight : this.itemHeight;
	}

	public final void paintContent(Graphics graphics, int width, int height) {
		try {
			int x = 0;
			int i = 0;
			if (this.icon != null) {
				// Anchor 20 is TOP | LEFT; the title then starts two pixels right of the icon.
				graphics.drawImage(this.icon, 0, 0, 20);
				x += this.icon.getWidth() + 2;
			}

			graphics.setColor(this.getStyle().getColor());
			graphics.setFont(this.style.font);
			graphics.drawString(this.title, x, 0, 20);

			for(int line = 0; line < this.lines.length; ++line) {
				// When collapsed, the last visible line is replaced by a shortened one
				if (!this.active && this.visibleLines == line + 1) {
					String moreLine;
					// With one visible line, or when every line fits, the shortened line is drawn;
					// otherwise an ellipsis signals hidden lines.
					if (this.visibleLines == 1) {
						moreLine = this.lastLine;
					} else if (this.visibleLines == this.lines.length) {
						moreLine = this.lastLine;
					} else {
						moreLine = "...";
					}

					graphics.drawString(moreLine, width / 3 - 1, i, 20);
					return;
				}

				// Body lines start a third of the way across and step down one font height each.
				graphics.drawString(this.lines[line], width / 3 - 1, i, 20);
				i += this.style.font.getHeight();
			}
		} catch (Exception ignored) {
		}

	}

}

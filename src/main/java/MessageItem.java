/*
 * Lays out and paints a contact row: a prefixed bold header beside a 25-pixel column holding the
 * avatar, then the quoted presence message in the base font. applyData wraps both texts into line
 * arrays and derives the row height from them. paintContent draws only from those arrays, so it
 * shows the data of the last applyData call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageItem extends ContactRow {
	private String[] textLines;
	private String prefixText;
	private int prefixWidth;
	
	private String[] bodyLines;
	private int fixedHeight;

	public MessageItem() {}
	public MessageItem(ContactRecord record, PropertyTable style) { super(record, style); }
	
	public boolean applyData(ContactRecord record) {
		int widthLeft = maxWidth - style.paddingLeft - style.paddingRight;
		
		avatarId = record.recordId;
		online = record.isUser();
		status = record.getAvailability();
		pictureId = record.presenceMessageIconId;

		StringBuffer text = new StringBuffer();
		// The header is the primary reference's description with prefix string 23. Without one, it
		// is the built title with prefix 103, and an empty title leaves no header.
		if(record.primaryRef != null && record.primaryRef.description != null) {
			this.prefixText = new StringBuffer().append(LocalizedStrings.getString(23)).append(" ").toString();
			prefixWidth = baseFont.stringWidth(prefixText) + style.spacing;
			
			int offsetWidth = iconOffline.getWidth();
			if(text.toString().length() > 0) offsetWidth = 0;
			// The first line also loses the prefix and icon widths, while later lines lose only
			// the column and spacing. For example, widthLeft 200, spacing 2, icon 16 and prefix 40
			// give widths of 113 and 169.
			int maxUserWidth = widthLeft - 25 - offsetWidth - style.spacing*3 - prefixWidth;
			int maxStatusWidth = widthLeft - 25 - style.spacing*3;
			
			textLines = TimeFormat.wrapLinesWithEllipsis(record.primaryRef.description, maxUserWidth, maxStatusWidth, boldFont, false);
		}
		else {
			String title = buildTitle(record);
			if(title.length() > 0) {
				this.prefixText = new StringBuffer().append(LocalizedStrings.getString(103)).append(" ").toString();
				prefixWidth = baseFont.stringWidth(prefixText) + style.spacing;
				int offsetWidth = iconOffline.getWidth();
				if(text.toString().length() > 0) offsetWidth = 0;
				int maxUserWidth = widthLeft - 25 - offsetWidth - style.spacing*3 - prefixWidth;
				int maxStatusWidth = widthLeft - 25 - style.spacing*3;
				
				textLines = TimeFormat.wrapLinesWithEllipsis(title, maxUserWidth, maxStatusWidth, boldFont, false);
			}
			else {
				textLines = null;
			}
		}
		
		pictureRef = null;
		int bodyHeight = 0;

		if(record.presenceMessage != null) {
			String body = new StringBuffer().append("\"").append(record.presenceMessage).append("\"").toString();
			// Both widths drop two 25-pixel columns, so the message wraps narrower than the
			// header.
			bodyLines = TimeFormat.wrapLinesWithEllipsis(body, widthLeft - style.spacing*2 - 25 - 25, widthLeft - style.spacing*2 - 25 - 25, baseFont, false);
			bodyHeight = bodyLines.length * baseFont.getHeight();
		}
		else {
			bodyLines = null;
		}

		int textHeight = 0;
		if(textLines != null) textHeight = textLines.length * baseFont.getHeight();
		// The header part always counts as at least 25 pixels, and the message part as at least 25
		// when present. For example, one 12-pixel header line and three message lines give 25 + 36
		// = 61.
		if(25 > textHeight) textHeight = 25;
		if(bodyLines != null && bodyHeight < 25) bodyHeight = 25;
		
		// The summed height of text and body goes into both itemHeight and expandedHeight.
		itemHeight = textHeight + bodyHeight;
		expandedHeight = itemHeight;
		if (textLines == null && pictureRef == null && bodyLines == null && !online) {
			fixedHeight = 25;
		}
		
		repaint();
		return false;
	}
	
	protected int getMaxWidth() {
		if (fixedHeight == 0) {
			return maxWidth;
		}
		return fixedHeight;
	}
	
	public String getSubtitle() {
		return "";
	}
	
	public void paintContent(Graphics g, int dataWidth, int dataHeight) {
		int cursorOffset = 0;
		int indent = 0;
		try {
			drawAvatar(g,indent,cursorOffset);
			
			if(online) {
				Image icon = iconOffline;
				// Status codes other than 0 to 2 keep the offline icon.
				switch(status) {
					case 0: icon = iconOffline; break;
					case 1: icon = iconAvailable; break;
					case 2: icon = iconBusy; break;
				}
				
				g.drawImage(icon, dataWidth - style.spacing, cursorOffset, Graphics.TOP | Graphics.RIGHT);		

				// Anchors the small icon to the bottom-right corner of the 25-pixel column.
				g.drawImage(iconSmall, 25-iconSmall.getWidth(), 25-iconSmall.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(getStyle().getColor());

			int x = 25 + style.spacing;
			
			if(textLines != null && textLines.length > 0 && textLines[0].length() > 0) {
				// Only the first header line is shifted past the prefix, because offset drops to 0
				// after it.
				int offset = prefixWidth;
				g.setFont(baseFont);
				g.drawString(prefixText, x, cursorOffset, Graphics.TOP | Graphics.LEFT);
				
				g.setFont(boldFont);
				
				for(int i = 0; i < textLines.length; i++) {
					g.drawString(textLines[i], x + offset, cursorOffset, Graphics.TOP | Graphics.LEFT);
					offset = 0;
					cursorOffset += boldFont.getHeight();
				}
			}
			
			if(bodyLines != null) {
				// A header shorter than the column pushes the message down to 27; one 12-pixel
				// line would otherwise leave it at 12.
				if(cursorOffset < 25) cursorOffset = 25 + 2;
				if(pictureId != null) {
					drawPicture(g, indent, cursorOffset);
					x = 25 + 2;
				}
				g.setFont(baseFont);
				for(int i = 0; i < bodyLines.length; i++) {
					g.drawString(bodyLines[i], x, cursorOffset, Graphics.TOP | Graphics.LEFT);
					cursorOffset += baseFont.getHeight();
				}
			}
		}catch(Exception e) {
		}
	}
}

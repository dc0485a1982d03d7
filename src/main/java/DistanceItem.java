/*
 * Shows a contact's distance from the last location known to CellTracker. It keeps the distance as
 * a phrase in quotedText and as a number in displayText, and buildTextLines refreshes both.
 */
import javax.microedition.lcdui.Graphics;

public final class DistanceItem extends TextItem {
	
	static {
		new GeoPosition(53.0f, 11.0f);
	}
	
	public DistanceItem() {}
	public DistanceItem(ContactRecord record, PropertyTable style) {
		super(record, style);
	}
	public boolean applyData(ContactRecord record) {
		boolean b = super.applyData(record);
		pictureId = null;
		// Fixes the row at two base-font lines whatever super.applyData computed, so a 14-pixel
		// font gives 28.
		expandedHeight = itemHeight = baseFont.getHeight()*2;
		return b;
	}
	
	protected boolean updateDisplayText(ContactRecord record) {
		// Reports a change by comparing the hash codes of the old and new text. A missing position
		// leaves the text as it was, so the method returns false.
		int oldHashCode = (displayText == null) ? 0 : displayText.hashCode();
		
		if(record.primaryRef != null && record.primaryRef.position != null) {
			// The distance is scaled by 1000 and truncated, so 1.2345 becomes 1234.
			double meters = record.primaryRef.position.distanceTo(CellTracker.getInstance().getLastLocation().position) * 1000.0;
			displayText = TimeFormat.padNumber((int) meters, '0', 10);
		}
		
		int newHashCode = (displayText == null) ? 0 : displayText.hashCode();
		if(oldHashCode != newHashCode) return true;
		return false;
	}
	
	public final void drawQuotedText(Graphics graphics, int x, int y) {
		if(quotedText != null) {
			graphics.drawString(quotedText, 0, y, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	protected boolean isCompact() {
		return false;
	}
	
	protected void buildTextLines(ContactRecord record) {
		try {
			if(null != CellTracker.lastLocation && CellTracker.lastLocation.position != null && record.primaryRef != null && record.primaryRef.position != null) {
				double km;
				km = record.primaryRef.position.distanceTo(CellTracker.lastLocation.position);
				// Thresholds are checked in rising order. For example, 0.5 gives the 1 km phrase
				// and 12.7 gives "12 km away".
				if(km < 0.2) quotedText = "Very close to you";
				else if(km < 1.0) quotedText = "Within 1 km of you";
				else if(km < 5.0) quotedText = "Within 5 km of you";
				else if(km < 10.0) quotedText = "Within 10 km of you";
				else quotedText = new StringBuffer().append((int) km).append(" km away").toString();
				
				updateDisplayText(record);
			}
		}catch(Exception e){}
		// Counted even when no location is known or an exception was swallowed above.
		lineCount++;
	}
}

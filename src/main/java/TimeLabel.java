/*
 * Shows how long ago a timestamp was. The visible text is recomputed from the current time on each
 * paint, while toString gives the raw timestamp as a decimal string.
 */
import javax.microedition.lcdui.Graphics;

public final class TimeLabel extends TextItem {
   private long timestamp;

   public TimeLabel(ContactRecord record, long timestamp, PropertyTable properties) {
      super(record, properties);
      this.timestamp = timestamp;
      // Decimal form of the timestamp, returned by toString.
      this.displayText = new StringBuffer().append("").append(timestamp).toString();
      this.quotedText = TimeFormat.timeAgo(this.timestamp);
   }

   protected final void buildTextLines(ContactRecord record) {
      this.quotedText = TimeFormat.timeAgo(this.timestamp);
      // Each rebuild adds one line to lineCount.
      ++this.lineCount;
   }

   public final void paintContent(Graphics graphics, int w, int h) {
      // the elapsed time is recomputed on every paint
      this.quotedText = TimeFormat.formatElapsed(this.timestamp, System.currentTimeMillis());
      super.paintContent(graphics, w, h);
   }

   public final String toString() {
      return this.displayText;
   }

   public final void drawQuotedText(Graphics graphics, int x, int y) {
      if (this.quotedText != null) {
         // Anchor 20 is Graphics.TOP | Graphics.LEFT; the text always starts at column 0.
         graphics.drawString(this.quotedText, 0, y, 20);
      }

   }
}

/*
 * Contact row that shows an avatar and the contact's presence message in quotes, wrapped to the
 * width left after padding, spacing and two 25-pixel icons. applyData copies fields from the
 * record, rewraps the text, sets the height and repaints. paintContent draws the avatar, the
 * optional picture in the bottom-right corner, and the lines to the right of the avatar.
 */
import javax.microedition.lcdui.Graphics;

public final class WrappedTextItem
  extends ContactRow
{
  private String[] wrappedLines;
  
  public WrappedTextItem() {}
  
  public WrappedTextItem(ContactRecord c, PropertyTable cfg)
  {
    super(c, cfg);
    // appearanceMode 0 makes AbstractCustomItem treat every key and pointer press on this row as
    // consumed.
    this.appearanceMode = 0;
  }
  
  public final String getSubtitle()
  {
    return "";
  }
  
  public final boolean applyData(ContactRecord c)
  {
    int info;
    int total = 0;
    int avail = SizedCustomItem.maxWidth - this.style.paddingLeft - this.style.paddingRight;
    
    this.avatarId = c.recordId;
    this.online = c.isUser();
    this.status = c.getAvailability();
    this.pictureId = c.presenceMessageIconId;
    
    info = 0;
    if (c.presenceMessage != null)
    {
      String quoted = new StringBuffer().append("\"").append(c.presenceMessage).append("\"").toString();
      // Example: maxWidth 240, paddings of 4 each and spacing 2 give avail 232 and textWidth 232 -
      // 4 - 50 = 178.
      int textWidth = avail - (this.style.spacing << 1) - 25 - 25;
      this.wrappedLines = TimeFormat.wrapLinesWithEllipsis(quoted, textWidth, textWidth, this.baseFont, false);
      info = this.wrappedLines.length;
      total = info;
    }
    else
    {
      this.wrappedLines = null;
    }
    // 25 pixels for the avatar row plus one font height per wrapped line; with no message it is
    // just 25.
    this.itemHeight = 25 + info * this.baseFont.getHeight();
    
    int totalLength = this.baseFont.getHeight() * total;
    // totalLength is the line count times the font height, always less than itemHeight, so both
    // heights end up as 25 plus the text height.
    if (this.itemHeight > totalLength) {
      totalLength = this.itemHeight;
    }
    this.expandedHeight = totalLength;
    this.itemHeight = totalLength;
    repaint();
    return false;
  }
  
  public final void paintContent(Graphics g, int width, int height)
  {
    try
    {
      drawAvatar(g, 0, 0);
      if (this.wrappedLines != null)
      {
        g.setColor(getStyle().getColor());
        if (null != this.pictureId) {
          // Placed so that the 25-pixel picture fills the bottom-right corner of the content area.
          drawPicture(g, width - 25, height - 25);
        }
        // The text starts to the right of the 25-pixel avatar, separated from it by the style
        // spacing.
        int p = 25 + this.style.spacing;
        int curY = 0;
        g.setFont(this.baseFont);
        for (int i = 0; i < this.wrappedLines.length; i++)
        {
          // Anchor 20 is TOP | LEFT, so each line's top edge sits at curY.
          g.drawString(this.wrappedLines[i], p, curY, 20);
          
          curY += this.baseFont.getHeight();
        }
      }
    }
    catch (Exception ex) {}
  }
}

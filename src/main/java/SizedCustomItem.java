/*
 * A concrete custom item whose width cap is the shared static maxWidth and whose height is the
 * itemHeight field. It paints nothing itself.
 */
import javax.microedition.lcdui.Graphics;

public class SizedCustomItem
  extends AbstractCustomItem
{
  /**
   * Static, so it is shared by all items; WrappedTextItem also reads it to work out the width
   * available for text.
   */
  public static int maxWidth = 240;
  protected int itemHeight;
  
  public SizedCustomItem()
  {
    this(null);
  }
  
  public SizedCustomItem(PropertyTable cfg)
  {
    super(null, cfg);
  }
  
  protected int getItemHeight()
  {
    return this.itemHeight;
  }
  
  protected int getMaxWidth()
  {
    return maxWidth;
  }
  
  protected void paintContent(Graphics g, int width, int height) {}
}

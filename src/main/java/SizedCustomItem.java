import javax.microedition.lcdui.Graphics;

public class SizedCustomItem
  extends AbstractCustomItem
{
  /**
   * Static and shared by all items. Subclasses read it when sizing their text.
   */
  public static int maxWidth = 240;
  protected int contentWidth;
  
  public SizedCustomItem()
  {
    this(null);
  }
  
  public SizedCustomItem(PropertyTable cfg)
  {
    super(null, cfg);
  }
  
  protected int getContentWidth()
  {
    return this.contentWidth;
  }
  
  protected int getMaxWidth()
  {
    return maxWidth;
  }
  
  protected void paintContent(Graphics g, int width, int height) {}
}

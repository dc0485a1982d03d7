/*
 * Adapts a custom-drawn item to the form framework: a subclass supplies a maximum width, a height
 * and a paint routine, and this class fits them to the available width in layout, then clips and
 * translates the Graphics so that paintContent draws from its own origin. Key input goes to
 * onKeyPressed first. If the subclass calls repaint or setBounds during that call, the key counts
 * as consumed; otherwise it passes to the superclass, unless appearanceMode is 0. Game actions are
 * resolved through the owner canvas, which is looked up on first use and then kept.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class AbstractCustomItem
  extends FormItem
{
  /**
   * Shared by all instances and set on the Graphics before every paintContent, so subclasses
   * always start from the same font.
   */
  private static final Font defaultFont = Font.getDefaultFont();
  /**
   * Holds x, y, width and height in that order, going by how handleKey resets it to the full
   * content area.
   */
  private int[] bounds;
  private int clipWidth;
  private int clipHeight;
  private boolean traversed;
  /**
   * Set by repaint and setBounds and cleared at the start of each input handler; handleKey reads
   * it to learn whether the subclass used the key.
   */
  private boolean repaintNeeded;
  private BaseCanvas keyCanvas;
  private int cachedMaxWidth;
  private int cachedItemHeight;
  
  protected AbstractCustomItem(String label, PropertyTable cfg)
  {
    super(null, 0, 3, cfg);
    this.bounds = new int[4];
  }
  
  /**
   * Returns 0 while no owner is attached; because the cache stays null in that case, the lookup is
   * tried again on the next call.
   */
  public final int getGameAction(int keyCode)
  {
    if (this.keyCanvas == null)
    {
      this.keyCanvas = getOwner();
      if (this.keyCanvas == null) {
        return 0;
      }
    }
    return this.keyCanvas.getGameAction(keyCode);
  }
  
  protected abstract int getMaxWidth();
  
  protected abstract int getItemHeight();
  
  protected final void refreshItem()
  {
    invalidate();
  }
  
  protected abstract void paintContent(Graphics g, int width, int height);
  
  protected void onKeyPressed(int keyCode) {}
  
  protected final String getTypeName()
  {
    return "customitem";
  }
  
  /**
   * Width is the smaller of getMaxWidth() and the available width; height is getItemHeight().
   */
  protected final void layout(int firstWidth, int availableWidth)
  {
    int max = getMaxWidth();
    // Keeps the unclamped width. For example, getMaxWidth 240 with availableWidth 200 leaves
    // cachedMaxWidth 240 and contentWidth 200.
    this.cachedMaxWidth = max;
    if (max > availableWidth) {
      max = availableWidth;
    }
    int p = getItemHeight();
    this.cachedItemHeight = p;
    // Compares against the old contentHeight, so a ControlBase control is re-laid out only when the
    // item shrinks. Doing this after the assignments below would skip it.
    if ((this.contentHeight > p) && ((this.parent instanceof ControlBase))) {
      ((ControlBase)this.parent).invalidate();
    }
    this.contentWidth = max;
    this.contentHeight = p;
  }
  
  protected final void paint(int startX, int startY, int left, int right, Graphics g)
  {
    // The clip is saved before clipRect narrows it, and restored after painting so that later
    // items are not cut to this item's area.
    int oldX = g.getClipX();
    int oldY = g.getClipY();
    this.clipWidth = g.getClipWidth();
    this.clipHeight = g.getClipHeight();
    // clipRect intersects with the current clip, so paintContent cannot draw outside the content
    // rectangle or the caller's clip.
    g.clipRect(startX, startY, this.contentWidth, this.contentHeight);
    g.translate(startX, startY);
    
    g.setColor(0);
    g.setStrokeStyle(0);
    g.setFont(defaultFont);
    paintContent(g, this.contentWidth, this.contentHeight);
    
    // The translation is undone before setClip, because the saved clip values were read in
    // untranslated coordinates.
    g.translate(-startX, -startY);
    g.setClip(oldX, oldY, this.clipWidth, this.clipHeight);
  }
  
  protected final void setStyle(PropertyTable style)
  {
    super.setStyle(style);
  }
  
  protected final PropertyTable enterFocus(PropertyTable focusStyle, int direction)
  {
    this.traversed = false;
    return super.enterFocus(focusStyle, direction);
  }
  
  protected final boolean handleKey(int keyCode, int gameAction)
  {
    // Reset the bounds when a direction action comes from a key other than its number key
    if (this.traversed) {
      if (((Canvas.UP == gameAction) && (Canvas.KEY_NUM2 != keyCode)) || ((Canvas.LEFT == gameAction) && (Canvas.KEY_NUM4 != keyCode)) || ((Canvas.DOWN == gameAction) && (Canvas.KEY_NUM8 != keyCode)) || ((Canvas.RIGHT == gameAction) && (Canvas.KEY_NUM6 != keyCode)))
      {
        this.bounds[0] = 0;
        this.bounds[1] = 0;
        this.bounds[2] = this.contentWidth;
        this.bounds[3] = this.contentHeight;
      }
    }
    // Cleared here and set again by repaint or setBounds during onKeyPressed. If set, the key
    // is treated as consumed and not passed to super.
    this.repaintNeeded = false;
    onKeyPressed(keyCode);
    // With appearanceMode 0 every key is reported as consumed, even when the subclass did nothing
    // with it.
    if ((!this.repaintNeeded) && (this.appearanceMode != 0)) {
      return super.handleKey(keyCode, gameAction);
    }
    return true;
  }
  
  protected final boolean handlePointerPressed(int x, int y)
  {
    // No subclass hook runs between clearing and testing the flag, so the result depends only on
    // appearanceMode: 0 consumes the press, and any other value defers to the superclass.
    this.repaintNeeded = false;
    if ((!this.repaintNeeded) && (this.appearanceMode != 0)) {
      return super.handlePointerPressed(x, y);
    }
    return true;
  }
  
  protected final boolean handleRelease(int keyCode, int gameAction)
  {
    this.repaintNeeded = false;
    if ((!this.repaintNeeded) && (this.appearanceMode != 0)) {
      return super.handleRelease(keyCode, gameAction);
    }
    return true;
  }
  
  public final void repaint()
  {
    this.repaintNeeded = true;
    super.repaint();
  }
  
  /**
   * The arguments are not used; the call only marks the current key as consumed and asks for a
   * repaint.
   */
  protected final void setBounds(int x, int y, int targetWidth, int bottomY)
  {
    this.repaintNeeded = true;
    super.repaint();
  }
}

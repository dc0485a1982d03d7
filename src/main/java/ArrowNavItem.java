/*
 * Pans a scroller with the arrow actions in steps of 40 and jumps to its top or bottom with the 1
 * and 3 keys; it also repaints when its icon finishes loading.
 */
import javax.microedition.lcdui.Canvas;

public final class ArrowNavItem
  extends InfoItem
  implements ImageLoadListener
{
  public ArrowNavItem(MapScreen parent, String value, int height, PropertyTable cfg)
  {
    super(value, null, null, null, (byte)0, cfg);
    
    // The caller fixes the item's height, since itemHeight is what getItemHeight reports.
    this.itemHeight = height;
    this.zoom = 3;
  }
  
  public final void onLoaded(LoadableImage icon)
  {
    repaint();
  }
  
  /**
   * A failed load triggers no repaint.
   */
  public final void onError(LoadableImage icon, byte reason) {}
  
  public final void onKeyPressed(int keyCode)
  {
    // UP and DOWN change the first scrollBy argument by -40 and +40, while LEFT and RIGHT change
    // the second.
    int action = getGameAction(keyCode);
    switch (action)
    {
    case Canvas.UP: 
      this.scroller.scrollBy(-40, 0);
      break;
    case Canvas.DOWN: 
      this.scroller.scrollBy(40, 0);
      break;
    case Canvas.RIGHT: 
      this.scroller.scrollBy(0, 40);
      break;
    case Canvas.LEFT: 
      this.scroller.scrollBy(0, -40);
    }
    // 49 and 51 are the MIDP key codes KEY_NUM1 and KEY_NUM3.
    switch (keyCode)
    {
    case 49: 
      this.scroller.scrollToTop();
      break;
    case 51: 
      this.scroller.scrollToBottom();
    }
    super.onKeyPressed(keyCode);
    
    // A repaint marks the key as used, so only the keys above request one; soft keys go on to the menu.
    if (keyCode == 49 || keyCode == 51 || action == Canvas.UP || action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.DOWN) repaint();
  }
}

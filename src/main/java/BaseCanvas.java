/*
 * Abstract full-screen canvas that lays out and paints a title item, a scrollable content
 * container, a background, an optional border and a soft-key bar, and routes key and command
 * events to them. Layout runs lazily: showNotify or the first paint calls relayout, which applies
 * the style, measures the soft keys and then calls layoutContent to fix the content rectangle that
 * paint and paintContent draw into. The key handlers, paint and animate all synchronize on one
 * lock, and while a key is handled requestRepaint only marks a pending repaint, so each key event
 * ends in at most one refresh. Commands live in the soft-key bar, and the OK and CANCEL commands
 * with the lowest priority value are also fired by the FIRE key and key code -8 on release.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Subclasses must supply getCaption and may override getChildren and the handleKey family; the
 * content container, when present, receives every key and command the soft keys don't take.
 */
public abstract class BaseCanvas extends Canvas implements CanvasHandler{
   protected int screenWidth;
   /**
    * Height above the soft-key bar that is shared by the title and the content; the soft-key bar's
    * y is set to this value.
    */
   protected int viewHeight;
   private int screenHeight;
   /**
    * View height used when not in full-screen mode; setFullScreenMode switches viewHeight between
    * this and screenHeight.
    */
   private int baseHeight;
   protected int titleHeight;
   /**
    * Set from style integer 153 equal to 1; while false and the bottom padding is zero, the
    * background is stretched over the soft-key bar's height.
    */
   private boolean noTitleBar;
   /**
    * Set from style integer 154 equal to 1; the background then starts below the title instead of
    * behind it.
    */
   private boolean compactTitle;
   private int spacing = 0;
   protected String caption;
   protected ControlBase content;
   private PropertyTable style;
   protected FormItem titleItem;
   /**
    * Style taken from value 2 of the canvas style and applied to the title item, including titles
    * created later by setTitle.
    */
   private PropertyTable bgStyle;
   private Drawable background;
   private Primitive border;
   CommandListener commandListener;
   protected int contentX;
   protected int contentY;
   protected int contentWidth;
   protected int contentHeight;
   private boolean centerContent;
   private boolean alignRight;
   private boolean centerVertically;
   private boolean alignBottom;
   private boolean fitContent;
   private boolean inlineTitle;
   private int paddingLeft;
   private int paddingRight;
   private int paddingTop;
   private int paddingBottom;
   /**
    * False until relayout has run with a non-zero size; paint and showNotify retry relayout while
    * it is false, and animate does nothing.
    */
   private boolean laidOut;
   private ScrollBar scrollBar = new ScrollBar(Theme.scrollbarStyle);
   private int extraSpacing;
   private int softKeyHeight;
   /**
    * Title painting requires this to be true. The constructor calls Canvas.setFullScreenMode
    * directly, so it stays true unless this class's setFullScreenMode is called.
    */
   private boolean notFullScreen = true;
   private boolean hasDecoration = false;
   private boolean showPreviousScreen;
   /**
    * Screen painted underneath this one when showPreviousScreen is set; showNotify works it out
    * from the currently displayed screen.
    */
   private CanvasHandler previousScreen;
   private Drawable overlay;
   private CommandForwarder commandHandler;
   private final SoftKeyBar softKeys;
   private FormItem focusedItem;
   private boolean inKeyEvent;
   /**
    * Serializes paint, animate and the three key handlers; it is assigned last in the constructor,
    * so sizeChanged treats a null lock as an unfinished canvas.
    */
   private final Object lock;
   /**
    * Only the commands that setCommands actually added, so that clearCommands removes those and
    * leaves commands the canvas already had.
    */
   private ImageBatch addedCommands;
   protected long lastInputTime;
   /**
    * OK command with the lowest priority value, fired when FIRE is released and nothing else took
    * the key.
    */
   private Command primaryCommand;
   private Command secondaryCommand;
   /**
    * True while a key handler runs; requestRepaint then sets repaintPending instead of refreshing,
    * and the handler refreshes once at its end.
    */
   private boolean handlingKey;
   private boolean repaintPending;
   /**
    * Set only for fitContent or inlineTitle layouts, whose frame depends on content size; the next
    * paint re-runs layoutContent and clears it.
    */
   protected boolean relayoutPending;
   
   /**
    * Order matters: the scrollbar and the optional content are owned first, setTitle then runs
    * while laidOut is false, so it only builds the label, and the lock is created last.
    */
   public BaseCanvas(String title, PropertyTable style, boolean hasContent){
      this.scrollBar.owner = this;
      if (hasContent){
         this.content = new ControlBase(true);
         this.content.owner = this;
         this.content.active = true;
      }
      this.style = style;
      this.commandHandler = new CommandForwarder(this);
      this.softKeys = new SoftKeyBar(this, Theme.menuStyle);
      // Calls Canvas's own method, not the override below, so notFullScreen and viewHeight stay
      // untouched and no repaint is requested before the lock exists.
      super.setFullScreenMode(true);
      this.setTitle(title);
      this.lock = new Object();
   }
   
   private void relayout(int width, int height) {
      // A zero size returns before laidOut is set, so the next showNotify or paint tries again.
      if (height == 0 || width == 0) {
         return;
      }
      this.screenHeight = height;
      this.viewHeight = height;
      this.baseHeight = height;
      this.screenWidth = width;
      boolean refreshing = false;
      // The first canvas to lay out creates the shared refresh thread; it is started only at the
      // end, after layout is complete.
      if (Theme.refreshThread == null) {
         Theme.refreshThread = new RefreshThread();
         refreshing = true;
      }
      if (this.style != null) {
         this.applyStyle(this.style);
      }
      // Without an explicit style the caption comes from the subclass and the theme supplies the
      // style, and setTitleItem re-measures the title under it; with a style, the caption is the
      // style's label.
      if (this.style == null) {
         this.caption = this.getCaption();
         this.applyStyle(Theme.getStyle(this));
         this.setTitleItem(this.titleItem);
      } else {
         this.caption = this.style.label;
      }
      this.softKeyHeight = this.softKeys.measure(this.screenWidth, this.screenWidth);
      // Any gap between baseHeight and viewHeight is kept while the soft-key height is taken off.
      // With height 320, soft keys 30 and no gap, baseHeight and viewHeight both become 290.
      int subHeight = this.baseHeight - this.viewHeight;
      this.baseHeight = this.screenHeight - this.softKeyHeight;
      this.viewHeight = this.baseHeight - subHeight;
      if (this.content != null) {
         this.content.owner = this;
      }
      int itemWidth = this.screenWidth - this.paddingLeft - this.paddingRight;
      if (this.border != null) {
         itemWidth -= this.border.strokeWidth << 1;
      }
      // Title width is the screen width less horizontal padding and twice the border stroke,
      // matching layoutContent.
      if (this.titleItem != null) {
         this.titleHeight = this.titleItem.measure(itemWidth, itemWidth);
      }
      this.softKeys.y = this.viewHeight;
      this.layoutContent(0, 0, this.screenWidth, this.viewHeight);
      // The soft keys are measured again after the content layout; if their height differs, the
      // view height is recomputed from it and the content is laid out a second time.
      int nHgth = this.softKeys.measure(this.screenWidth, this.screenWidth);
      if (nHgth != this.softKeyHeight) {
         this.softKeyHeight = nHgth;
         this.viewHeight = this.screenHeight - nHgth;
         this.layoutContent(0, 0, this.screenWidth, this.viewHeight);
      }
      this.laidOut = true;
      // Started only by the call that created the thread, so a later relayout does not start it
      // twice.
      if (refreshing) {
         Theme.refreshThread.start();
      }
   }
   
   protected void requestRelayout(){
      // Other layouts keep a content rectangle that does not depend on content size, so they never
      // mark a relayout.
      if(this.fitContent || this.inlineTitle){
         this.relayoutPending = true;
      }
   }
   
   protected final void requestRepaint() {
      // Inside a key handler the refresh is postponed; keyPressed, keyRepeated and keyReleased
      // check repaintPending and refresh once.
      if (this.handlingKey) {
         this.repaintPending = true;
      } else {
         ScreenHost.refresh(this);
      }
   }
   
   protected final void repaintRegion(int x, int y, int w, int h) {
      // Region repaints during key handling are dropped rather than deferred; the handler's final
      // full refresh covers them.
      if (!this.handlingKey) {
         int _x = x;
         int _y = y;
         int _w = w;
         int _h = h;
         Canvas c = this;
         if (c != null) {
            // This canvas is always a CanvasHandler, so the region goes to the ScreenHost instance
            // whenever one exists and to Canvas.repaint otherwise.
            if (c instanceof CanvasHandler && ScreenHost.instance != null) {
               ScreenHost.instance.repaint(_x, _y, _w, _h);
               return;
            }
            c.repaint(_x, _y, _w, _h);
         }
      }
   }
   
   /**
    * Computes the content rectangle inside padding, border and title. With screen 240×290, padding
    * 4, stroke 1 and title 20, x is 5, width 230, y is 5, contentY 25 and contentHeight 260.
    */
   protected void layoutContent(int x, int y, int w, int h) {
      // A degenerate area leaves the previous rectangle unchanged.
      if (w < 1 || h < 1) {
         return;
      }
      // The title is measured at the full screen width less padding and border, whatever x and w
      // were passed.
      int itemWidth = this.screenWidth - this.paddingLeft - this.paddingRight;
      if (this.border != null) {
         itemWidth -= this.border.strokeWidth << 1;
      }
      if (this.titleItem != null) {
         this.titleHeight = this.titleItem.measure(itemWidth, itemWidth);
      }
      x += this.paddingLeft;
      w -=  this.paddingLeft + this.paddingRight;
      y += this.paddingTop;
      h -= this.paddingTop + this.paddingBottom;
      if (this.border != null) {
         int inset = this.border.strokeWidth;
         x += inset;
         w -= inset << 1;
         y += inset;
         h -= inset << 1;
      }
      
      this.contentX = x;
      // spacing and extraSpacing add a gap between the title and the content.
      this.contentY = y  + this.titleHeight + this.spacing + this.extraSpacing;
      this.contentWidth = w;
      this.contentHeight = h - (this.contentY - y);
      // Scrollbar width is reserved only when the content overflows. With width 230 and a 6-pixel
      // bar, the content is measured at 224; if that gives 400 against 260 available, contentWidth
      // drops to 224.
      if (this.content != null) {
         this.scrollBar.contentHeight = this.contentHeight;
         itemWidth = this.scrollBar.preferredWidth(w, w);
         if(this.scrollBar.fadeEnabled) itemWidth = 0; //set the width to zero if scrollbar fades
         int fullHgth = this.content.measure(w - itemWidth, w - itemWidth);
         if (fullHgth > this.contentHeight) { //some content was cut-off
            this.contentWidth -= itemWidth;
         } else if (itemWidth != 0) { //content fits, so no room is kept for the scrollbar
            this.content.invalidate();
         }
         
         // The container learns how much vertical space it may show.
         this.content.setHeight(this.contentHeight);
      }
      return;
   }
   
   public void showNotify() {
      // Already current and on screen: nothing to redo.
      if (Theme.currentCanvas == this && ScreenHost.isShowing(this)) {
         return;
      }
      try {
         if (!this.laidOut) {
            this.relayout(this.getDisplayWidth(), this.getDisplayHeight());
         }
         // For a see-through screen, the previous screen is painted under a white rectangle
         // overlay; this block finds which screen that is.
         if (this.showPreviousScreen) {
            this.overlay = new ColoredRect(0xFFFFFF);
            Displayable disp = ScreenHost.getCurrent(Theme.display);
            if (disp == this) {
               // When the host already displays this canvas, the canvas that was current before it
               // counts as the previous one.
               disp = Theme.currentCanvas;
            }
            if (disp != this && disp instanceof CanvasHandler) {
               BaseCanvas previous = disp instanceof BaseCanvas ? (BaseCanvas) disp : null;
               if (previous != null) {
                  BaseCanvas walker = previous;
                  // Walks the previous-screen chain of the displayed screen; reaching this canvas
                  // means the user is coming back to it, so it keeps its own previous screen
                  // instead of pointing at the screen being left.
                  while (walker != null && walker.previousScreen instanceof BaseCanvas) {
                     walker = (BaseCanvas) walker.previousScreen;
                     if (walker == this) {
                        disp = (Displayable) walker.previousScreen;
                        previous = disp instanceof BaseCanvas ? (BaseCanvas) disp : null;
                        break;
                     }
                  }
               }
               if (this.previousScreen != null && previous != null) {
                  // If the previous screen points back to this one, that link is cut instead, so
                  // the two screens don't paint each other in a loop.
                  if (previous.previousScreen != this) {
                     this.previousScreen = previous;
                  } else {
                     previous.previousScreen = null;
                  }
               } else {
                  this.previousScreen = (CanvasHandler) disp;
               }
            }
         }
         // Children get this canvas as owner before onShow, then the content and the title are
         // notified.
         FormItem[] items = this.getChildren();
         for (int i = 0; i < items.length; ++i) {
            FormItem itm = items[i];
            itm.owner = this;
            itm.onShow();
         }
         if (this.content != null) {
            this.content.onShow();
         }
         if (this.titleItem != null) {
            this.titleItem.onShow();
         }
         // Items invalidated while hidden, such as after sizeChanged, are re-measured before the
         // content rectangle is computed again.
         if (this.laidOut) {
            int itemWidth = this.screenWidth - (this.paddingLeft + this.paddingRight);
            if (!this.softKeys.laidOut) {
               this.softKeys.measure(this.screenWidth, this.screenWidth);
            }
            
            if (this.content != null && !this.content.laidOut) {
               this.content.measure(itemWidth, itemWidth);
            }
            
            if (this.titleItem != null && !this.titleItem.laidOut) {
               this.titleItem.measure(itemWidth, itemWidth);
            }
            
            this.layoutContent(0, 0, this.screenWidth, this.viewHeight);
         }
         
      } catch (Exception ex) {
         
      }
      
      // Registration as current canvas and overlay handler happens even when the block above
      // threw.
      Theme.currentCanvas = this;
      Overlay.setHandler(this);
      this.lastInputTime = System.currentTimeMillis();
   }
   
   public void hideNotify() {
      // The white overlay is dropped here and recreated by the next showNotify.
      this.overlay = null;
      FormItem[] items = this.getChildren();
      for (int i = 0; i < items.length; ++i) {
         FormItem itm = items[i];
         itm.onHide();
      }
      if (this.content != null) {
         this.content.onHide();
      }
      if (this.titleItem != null) {
         this.titleItem.onHide();
      }
      // The overlay handler is released only if this canvas owns it, so a newly shown canvas keeps
      // its registration.
      if (Overlay.root.owner == this) {
         Overlay.setHandler(null);
      }
   }
   
   public void applyStyle(PropertyTable style) {
      // A different previous style is refreshed before it is replaced.
      if (style != this.style && this.style != null) {
         this.style.refresh();
      }
      this.style = style;
      this.background = style.background;
      this.border = style.border;
      // Padding comes from the table's top margin, right margin (left and right) and bottom margin.
      this.paddingTop = style.marginTop;
      this.paddingLeft = this.paddingRight = style.marginRight;
      this.paddingBottom = style.marginBottom;
      if (this.content != null) {
         this.content.applyStyle(style, true);
      }
      
      // centerVertically needs both 0x10 and 0x20 set, and 0x20 alone means alignBottom. Likewise
      // value 3 centers and bit 2 alone aligns right.
      this.centerVertically = (style.layout & 0x30) == 0x30;
      this.alignBottom = !this.centerVertically && (style.layout & 0x20) == 0x20;
      this.centerContent = (style.layout & 3) == 3;
      this.alignRight = !this.centerContent && (style.layout & 2) == 2;
      // Bit 0x400 selects fitContent and bit 0x1000 inlineTitle; both make paint size the frame
      // from the content.
      this.fitContent = (style.layout & 0x0400) == 1024;
      this.inlineTitle = (style.layout & 0x1000) == 4096;
      this.bgStyle = (PropertyTable) style.getValue(2);
      // With a title style the title is restyled and re-measured; without one, the title is only
      // marked for re-measure, which happens at once if the canvas is laid out.
      if (this.bgStyle != null && this.titleItem != null) {
         this.titleItem.applyStyle(this.bgStyle);
         if (this.laidOut) {
            int itemWidth = this.screenWidth - (this.paddingLeft + this.paddingRight);
            this.titleHeight = this.titleItem.measure(itemWidth, itemWidth);
         }
      } else if (this.titleItem != null && this.titleItem.laidOut) {
         this.titleItem.laidOut = false;
         if (this.laidOut) {
            int itemWidth = this.screenWidth - (this.paddingLeft + this.paddingRight);
            this.titleHeight = this.titleItem.measure(itemWidth, itemWidth);
         }
      }
      Boolean prev;
      // Keys 116, 153 and 154 are optional; a missing key leaves the value set by an earlier
      // style.
      if ((prev = style.getBoolean(116)) != null) {
         this.showPreviousScreen = prev.booleanValue();
      }
      Integer ss;
      if ((ss = style.getInteger(153)) != null) {
         this.noTitleBar = ss.intValue() == 1;
      }
      if ((ss = style.getInteger(154)) != null) {
         this.compactTitle = ss.intValue() == 1;
      }
   }

   public void animate(long time, BoundingBox dirty) {
      // Before layout there is nothing positioned to animate.
      if (!this.laidOut) {
         return;
      }
      // Each part adds its changed area to dirty; the lock keeps a tick from running in the middle
      // of a paint or key event, and exceptions are swallowed so one failing part doesn't stop the
      // tick.
      synchronized (this.lock) {
         try {
            this.softKeys.animate(time, dirty);
            if (this.content != null) {
               this.content.animate(time, dirty);
            }
            
            if (this.titleItem != null) {
               this.titleItem.animate(time, dirty);
            }
            if (Overlay.root != null && Overlay.isVisible()) {
               Overlay.root.animate(time, dirty);
            }
            this.scrollBar.animate(time, dirty);
         } catch (Exception ignored) {
            
         }
         
      }
   }
   
   public void paint(Graphics g) { 
      // Layout is settled before the lock is taken: a full relayout on first paint, otherwise a
      // pending content relayout.
      if (!this.laidOut) {
         this.relayout(this.getDisplayWidth(), this.getDisplayHeight());
      } else if(this.relayoutPending){
         this.layoutContent(0, 0, this.screenWidth, this.viewHeight);
         this.relayoutPending = false;
      }
      synchronized (this.lock) {
         // The previous screen is drawn first and the white overlay over the whole screen, so this
         // canvas paints on top of both.
         if (this.showPreviousScreen && this.previousScreen != null) {
            this.previousScreen.paint(g);
            if (this.overlay != null)
               this.overlay.paint(0, 0, this.screenWidth, this.screenHeight, g);
         }
         
         // Frame bounds: x0 and x1 are the inner left and right edges, while y1 serves as the
         // frame height. With screen 240×320, padding 4, stroke 1 and soft keys 30, width is 230,
         // x0 5, x1 234, y0 5 and y1 280.
         int strokeWidth = this.border == null ? 0 : this.border.strokeWidth;
         int width = this.screenWidth - this.paddingLeft - this.paddingRight - (strokeWidth << 1);
         int x0 = this.paddingLeft + strokeWidth;
         int x1 = x0 + width - strokeWidth;
         int y0 = this.paddingTop + strokeWidth;
         int y1 = this.screenHeight - this.paddingTop - this.paddingBottom - (strokeWidth << 1);
         y1 -= this.softKeys.measure(this.screenWidth, this.screenWidth);
         // The frame shrinks to the content's preferred width, and a wider title is re-measured at
         // that width. Centering with x0 5, x1 234 and width 150 moves x0 to 44 and x1 to 195.
         if (this.fitContent) {
            int min;
            min = this.contentWidth;
            if (this.content != null) {
               min = this.content.preferredWidth(width, width);
               if (this.titleItem != null && this.titleItem.width > min) {
                  this.titleHeight = this.titleItem.measure(min, min);
               }
            }
            width = min;
            if (this.alignRight) {
               x0 = x1 - min;
            } else if (this.centerContent) {
               min = (x1 - x0 - min) >> 1;
               x0 += min;
               x1 -= min;
            } else {
               x1 = x0 + min;
            }
         }
         // The frame height becomes the title plus the smaller of the measured and available
         // content height. Centering parses as (viewHeight − (padding + y1)) >> 1, so viewHeight
         // 290, paddings 4 and y1 100 give y0 91.
         if (this.inlineTitle) {
            int contentHeight = this.contentHeight;
            if (this.content != null) {
               int h0 = this.content.measure(width, width);
               if (h0 < contentHeight) {
                  contentHeight = h0;
               }
            } 
            y1 = contentHeight + this.titleHeight;
            if (this.alignBottom) {
               y0 = this.viewHeight - (this.paddingBottom + y1 + 1);
            } else if (this.centerVertically) {
               y0 = this.viewHeight - (this.paddingBottom + this.paddingTop + y1) >> 1;
            }
         }
         int clipY = g.getClipY();
         int bgHeight = y1 - (strokeWidth << 1);
         int bgY = y0 + strokeWidth;
         // The background reaches down over the soft-key area when noTitleBar is false and there
         // is no bottom padding.
         if (!this.noTitleBar && this.paddingBottom == 0) {
            bgHeight += this.softKeys.measure(this.screenWidth, this.screenWidth);
         }
         if (this.compactTitle) {
            bgHeight -= this.titleHeight;
            bgY += this.titleHeight;
         }
         if (this.background != null) {
            this.background.paint(x0, bgY, width, bgHeight, g);
         } else {
            // No background style: the frame is filled with white.
            g.setColor(16777215);
            g.fillRect(x0, bgY, width, bgHeight);
         }
         int contentTopY = y0;
         // The title is drawn only outside full-screen mode and only when the clip reaches above
         // the title's bottom edge; contentTopY moves below it either way.
         if (this.titleItem != null && this.notFullScreen) {
            if (clipY < y0 + this.titleHeight) {
               this.titleItem.paintItem(x0, y0, x0, x1, g);
            }
            contentTopY += this.titleHeight;
         }
         this.paintContent(g);
         // The scrollbar appears only when the content is taller than its area; scrollTo gets the
         // view height, content height and viewport, and its result is subtracted from the right
         // edge to place the bar.
         if (this.content != null && this.content.height > this.contentHeight) {
            int barX = width  + this.paddingLeft - this.scrollBar.scrollTo(width, this.contentHeight, this.content.height, this.content.viewport);
            this.scrollBar.x = barX;
            this.scrollBar.y = this.contentY;
            this.scrollBar.paintItem(barX, this.contentY, barX, x1, g);
         }
         if (this.hasDecoration) {
            ((TextLabel) null).paintItem(this.paddingLeft, contentTopY, this.paddingLeft, x1, g);
         }
         
         // The border is drawn around the frame, grown by one stroke on each side.
         if (this.border != null) {
            this.border.paint(x0 - strokeWidth, y0 - strokeWidth, width + (strokeWidth << 1), y1 + (strokeWidth << 1), g);
         }
         // The overlay and then the soft keys are painted last so they stay on top of the content.
         Overlay.paint(g, this.screenWidth);
         this.softKeys.paintItem(0, this.viewHeight, 0, this.screenWidth, g);
      }
   }
   
   protected void paintContent(Graphics g) {
      // A canvas built without content has nothing to paint here.
      if (this.content == null) {
         return;
      }
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int x, y, size, width, height;
      // size holds first the available height and later the content width.
      y = this.contentY;
      x = this.contentX;
      size = this.contentHeight;
      width = this.contentWidth;
      height = this.content.measure(width, width);
      // The clip is narrowed to the content rectangle; when that leaves no height, nothing is
      // painted but the clip is still restored.
      g.clipRect(x, y, width, size);
      if (g.getClipHeight() > 0) {
         // Vertical placement applies only when the measured height is at most
         // content.visibleHeight. centerVertically centers the content and alignBottom pushes it
         // to the bottom edge.
         if (height <= this.content.visibleHeight) {
            if (this.centerVertically) {
               y += size - height >> 1;
            } else if (this.alignBottom) {
               y += size - height; // align bottom
            }
         }
         size = this.content.width;
         if (this.centerContent) {
            // Centering splits the spare width. With width 240 and a content width of 200, the
            // left edge moves by 20 and width becomes 200.
            x += width - size >> 1;
            width -= width - size;
         } else if (this.alignRight) {
            int shift = width - size; // align right
            x += shift;
            width -= shift;
         }
         // The final position is stored on the container before painting so its own hit and scroll
         // logic uses the painted place.
         this.content.x = x;
         this.content.y = y;
         this.content.paintItem(x, y, x, x + width, g);
      }
      // Restores the caller's clip so the scrollbar, border and soft keys are not cut to the
      // content area.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }
   
   public String getTitle() {
      // Only a TextLabel title has text; any other title item yields null.
      if (this.titleItem == null) {
         return null;
      } else if ( !(this.titleItem instanceof TextLabel)) {
         return null;
      } else {
         return ((TextLabel) this.titleItem).getText();
      }
   }
   
   /**
    * A non-null title always replaces the title item with a new label in the title style, plus the
    * title style from the canvas style if one is set; null removes the title and its height.
    */
   public void setTitle(String title) {
      BaseCanvas canvas = this;
      String text = title;
      if (text != null) {
         canvas.titleItem = new TextLabel(null, text, Theme.titleStyle);
         canvas.titleItem.owner = canvas;
         if (canvas.bgStyle != null) {
            canvas.titleItem.applyStyle(canvas.bgStyle);
         }
      } else {
         canvas.titleItem = null;
         canvas.titleHeight = 0;
      }
      // Re-layout and repaint happen only when the canvas is laid out and on screen; otherwise the
      // next relayout or showNotify measures the new title.
      if (canvas.laidOut && ScreenHost.isShowing((Displayable) canvas)) {
         if (canvas.titleItem != null) {
            int itemWidth = canvas.screenWidth - canvas.paddingLeft - canvas.paddingRight;
            
            if (canvas.border != null) {
               itemWidth -= canvas.border.strokeWidth << 1;
            }
            
            canvas.titleHeight = canvas.titleItem.measure(itemWidth, itemWidth);
         }
         
         canvas.layoutContent(0, 0, canvas.screenWidth, canvas.viewHeight);
         canvas.requestRepaint();
      }
   }
   
   public final void setTitleItem(FormItem fItem) {
      this.titleItem = fItem;
      
      // A null item removes the title and its height; the real width measurement happens in
      // layoutContent on the next layout.
      if (fItem != null) {
         int itemWidth = 240 - (this.paddingLeft + this.paddingRight);
         if (itemWidth > 1) {
            this.titleHeight = this.titleItem.measure(itemWidth, itemWidth);
         }
         fItem.owner = this;
      } else {
         this.titleHeight = 0;
      }
      
      if (this.laidOut && ScreenHost.isShowing((Displayable) this)) {
         this.layoutContent(0, 0, this.screenWidth, this.viewHeight);
         this.requestRepaint();
      }
   }
   
   public void keyPressed(int p1) {
      // The input timestamp is recorded before the lock is taken.
      this.lastInputTime = System.currentTimeMillis();
      synchronized (this.lock) {
         try {
            // From here requestRepaint only sets repaintPending until the finally block clears
            // this flag.
            this.handlingKey = true;
            int act = -1; // -1 when the key has no game action
            
            try {
               act = this.getGameAction(p1);
            } catch (Exception ignored) {
               
            }
            
            boolean changed = false;
            // While the soft-key menu is busy the content does not get the key; otherwise content
            // goes first and the soft keys only see keys it ignored.
            if (!this.softKeys.busy) {
               changed = this.handleKey(p1, act);
            }
            
            if (!changed) {
               if (this.softKeys.handleKey(p1, act)) {
                  ScreenHost.refresh(this);
                  // Returning inside the try still runs the finally block, so handlingKey is
                  // cleared on every path.
                  return;
               }
               if (this.softKeys.consumed) {
                  return;
               }
            }
         
         
            if (changed || this.repaintPending) {
               this.repaintPending = false;
               // Vertical movement brings a fading scrollbar back into view.
               if (act == Canvas.UP || act == Canvas.DOWN) { //up or down key
                  this.scrollBar.resetFade();
               }
               
               ScreenHost.refresh(this);
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         } finally {
            this.handlingKey = false;
            this.inKeyEvent = false;
         }
      }
   }
   
   public void keyRepeated(int p1) {
      synchronized (this.lock) {
         try {
            this.handlingKey = true;
            this.lastInputTime = System.currentTimeMillis();
            int stat = 0;
         
            try {
               stat = this.getGameAction(p1);
            } catch (Exception ex) {
               //ignore
            }
         
            // Unlike keyPressed, the soft keys see repeats first, and a busy menu blocks the
            // content entirely; stat stays 0 when the key has no game action.
            if (this.softKeys.handleKeyRepeat(p1, stat)) {
               ScreenHost.refresh(this);
               return;
            }
            if (this.softKeys.busy) {
               return;
            }
            boolean changed = false;
            if ((changed = this.handleKeyRepeat(p1, stat)) || this.repaintPending) {
               this.repaintPending = false;
               ScreenHost.refresh(this);
            }
         
         } finally {
            this.handlingKey = false;
         }
      }
   }
   
   public void keyReleased(int p1) {
      try {
         synchronized (this.lock) {
            this.handlingKey = true;
            this.lastInputTime = System.currentTimeMillis();
            int act = 0;
            
            try {
               act = this.getGameAction(p1);
            } catch (Exception ex) {
               //ignore
            }
            
            int key = p1;
            boolean changed;
            // While the menu is busy only the soft keys see the release.
            if (this.softKeys.busy) {
               if (changed = this.softKeys.handleRelease(key, act)) {
                  ScreenHost.refresh(this);
               }
               
               return;
            }
            
            changed = this.handleKeyRelease(key, act);
            if (!this.softKeys.busy && !changed) {
               changed = this.softKeys.handleRelease(key, act);
            }
            // An unhandled FIRE fires the primary command, except when it comes from the 5 key,
            // which is treated as a plain digit.
            if (!changed && act == Canvas.FIRE && key != Canvas.KEY_NUM5 && this.primaryCommand != null 
                  && !this.softKeys.busy) {
               this.notifyCommand(this.primaryCommand);
               changed = true;
            }
            // An unhandled key code -8 fires the secondary command, when one exists.
            if (!changed && key == -8 && this.secondaryCommand != null) {
               this.notifyCommand(this.secondaryCommand);
               changed = true;
            }
            if (changed || this.repaintPending) {
               this.repaintPending = false;
               ScreenHost.refresh(this);
            }
            
         }
      } finally {
         this.handlingKey = false;
      }
   }
   
   /**
    * Caption used as the style label when the canvas was built without a style.
    */
   protected abstract String getCaption();
   
   /**
    * Extra items told of show and hide; the default has none.
    */
   protected FormItem[] getChildren() {
      return new FormItem[0];
   }
   
   /**
    * Returns true when the content changed, which makes keyPressed refresh the screen.
    */
   protected boolean handleKey(int keyCode, int gameAction) {
      if (this.content == null) {
         return false;
      } else {
         return this.content.handleKey(keyCode, gameAction);
      }
   }
   
   protected boolean handleKeyRepeat(int keyCode, int gameAction) {
      if (this.content == null) {
         return false;
      } else {
         return this.content.handleKeyRepeat(keyCode, gameAction);
      }
   }
   
   protected boolean handleKeyRelease(int keyCode, int gameAction) {
      if (this.content == null) {
         return false;
      } else {
         return this.content.handleRelease(keyCode, gameAction);
      }
   }
   
   public void setCommandListener(CommandListener commandl) {
      this.commandListener = commandl;
   }
   
   /**
    * Always uses the theme's menu item style.
    */
   public void addCommand(Command cmd) {
      PropertyTable menuItemStyle = null;
      if (menuItemStyle != null) {
         this.addCommandWithStyle(cmd, menuItemStyle);
      } else {
         this.addCommandWithStyle(cmd, Theme.menuItemStyle);
      }
   }
   
   public final void addCommandWithStyle(Command cmd, PropertyTable menuItemStyle) {
      int typ;
      // Among OK commands the lowest priority value wins, and an equal value keeps the earlier
      // one: with an OK command of priority 2 present, a new one of priority 1 becomes primary.
      // CANCEL commands fill the secondary slot the same way.
      if ((typ = cmd.getCommandType()) == Command.OK && (this.primaryCommand == null 
            || this.primaryCommand.getPriority() > cmd.getPriority())) {
         this.primaryCommand = cmd;
      } else if (typ == Command.CANCEL && (this.secondaryCommand == null 
            || this.secondaryCommand.getPriority() > cmd.getPriority())) {
         this.secondaryCommand = cmd;
      }
      
      // Every command goes into the soft-key bar, including those picked as primary or secondary.
      this.softKeys.add(cmd, menuItemStyle);
      // Once laid out, the view height follows the new bar height, but the content rectangle is
      // not recomputed here.
      if (this.laidOut) {
         this.softKeyHeight = this.softKeys.measure(this.screenWidth, this.screenWidth);
         this.viewHeight = this.screenHeight - this.softKeyHeight;
         this.softKeys.y = this.viewHeight;
      }
      
      if (ScreenHost.isShowing((Displayable) this)) {
         this.requestRepaint();
      }
   }
   
   public final void resetSoftKeys() {
      this.softKeys.clear();
      if (ScreenHost.isShowing((Displayable) this)) {
         this.requestRepaint();
      }
   }
   
   public final void replaceCommand(Command oldc, Command newc) {
      this.softKeys.replace(oldc, newc, Theme.menuItemStyle);
      // A busy menu is repainted even when the canvas isn't on screen.
      if (ScreenHost.isShowing((Displayable) this) || this.softKeys.busy) {
         this.requestRepaint();
      }
   }
   
   public void removeCommand(Command cmd) {
      this.softKeys.remove(cmd);
      if (ScreenHost.isShowing((Displayable) this)) {
         this.requestRepaint();
      }
   }
   
   /**
    * Installs the commands of a focused item. The loop stops at the first null slot, and only
    * commands not already in the bar are added and recorded.
    */
   protected final void setCommands(ImageBatch arr, FormItem itm) {
      this.focusedItem = itm;
      if (arr != null) {
         Object[] items = arr.items;
         if (this.addedCommands == null) {
            this.addedCommands = new ImageBatch(items.length);
         } else {
            this.addedCommands.clear();
         }
         Command cm;
         for (int i = 0; i < items.length && (cm = (Command) items[i]) != null; ++i) {
            if (!this.softKeys.commands.contains(cm)) {
               this.addCommand(cm);
               this.addedCommands.add(cm);
            }
         }
      } else if (this.addedCommands != null) {
         this.addedCommands.clear();
      }
      if (ScreenHost.isShowing((Displayable) this)) {
         this.requestRepaint();
      }
   }
   
   /**
    * Removes only the commands recorded by setCommands; the soft-key height is zeroed when the bar
    * ends up empty.
    */
   protected final void clearCommands(FormItem itm) {
      Command cm;
      if (this.addedCommands != null) {
         Object[] items = this.addedCommands.items;
         for (int i = 0; i < items.length && (cm = (Command) items[i]) != null; ++i) {
            this.softKeys.remove(cm);
         }
      }
      if (this.softKeys.count() == 0) {
         this.softKeyHeight = 0;
      }
      // Another item's focus is kept, so a late clear from an unfocused item does not drop the
      // current one.
      if (this.focusedItem == itm) {
         this.focusedItem = null;
      }
      if (ScreenHost.isShowing((Displayable) this)) {
         this.requestRepaint();
      }
   }
   
   protected final void notifyCommand(Command cmd) {
      // The soft-key menu is hidden before the command is forwarded, and exceptions from the
      // handler are swallowed.
      this.softKeys.setShown(false);
      if (this.commandHandler != null) {
         try {
            this.commandHandler.commandAction(cmd, this);
         } catch (Exception ex) {
            
         }
      }
   }
   
   /**
    * The content, or the focused item when there is no content, gets the command first, then the
    * listener. The result is true when either took it, and the finally block requests a relayout
    * on every path.
    */
   protected boolean handleCommand(Command cmd) {
      try {
         FormItem itm = this.content;
         if (itm == null) {
            itm = this.getFocusedItem();
         }
         if (itm != null && itm.handleCommand(cmd)) {
            return true;
         }
         if (this.commandListener == null) {
            return false;
         }
         this.commandListener.commandAction(cmd, this);
      } finally {
         this.requestRelayout();
      }
      return true;
   }
   
   public void setFullScreenMode(boolean fullScreen) { 
      // notFullScreen decides whether the title is painted; viewHeight switches between the full
      // screen height and the height above the soft keys.
      this.notFullScreen = !fullScreen;
      if (fullScreen) {
         this.viewHeight = this.screenHeight;
      } else {
         this.viewHeight = this.baseHeight;
      }
      this.requestRepaint();
   }
   
   public void sizeChanged(int width, int height) {
      boolean changed;
      // lock is null only while the constructor has not finished, so layout is skipped on a
      // half-built canvas.
      if (this.lock == null) {
         return; 
      }
      if (changed = width != this.screenWidth || height != this.screenHeight) {
         this.screenHeight = height;
         this.viewHeight = height - this.softKeyHeight;
         this.baseHeight = this.viewHeight;
         this.screenWidth = width;
      }
      // A real size change invalidates the content, title and soft keys and runs a full relayout,
      // which sets the sizes again.
      if (changed) {
         if (this.content != null) {
            this.content.invalidate();
         }
         if (this.titleItem != null) {
            this.titleItem.laidOut = false;
         }
         this.softKeys.laidOut = false;
         this.relayout(width, height);
      }
   }
   
   /**
    * Focuses an item that may sit deep inside nested containers. For C inside B inside A, with A a
    * child of the content, path holds C and B; A is focused, then B is selected in A and C in B,
    * outermost first.
    */
   public final void focusItem(FormItem itm) {
      int index;
      BaseCanvas canvas = this;
      FormItem item = itm;
      if (item == null) {
         index = -1;
      } else if ((index = canvas.content.items.indexOf(item)) == -1) {
         ImageBatch path = new ImageBatch();
         path.add(item);
         for (FormItem parent = item.parent; parent != null; parent = parent.parent) {
            if (parent.parent == canvas.content && (index = canvas.content.items.indexOf(parent)) != -1) {
               canvas.applyFocus(index, parent, false/*forceFocus*/);
               for (int k = path.count - 1; k >= 0; --k) {
                  FormItem pathItem;
                  // The walk stops at the first item that is not focusable, leaving focus on its
                  // container.
                  if ((pathItem = (FormItem) path.get(k)).appearanceMode == 0) {
                     return;
                  }
                  ControlBase container;
                  (container = (ControlBase)pathItem.parent).setItem(container.indexOf(pathItem), pathItem, 0);
               }
               return;
            }
            path.add(parent);
         }
      }
      // Reached for a direct child, for null, or when no ancestor is a child of the content; index
      // is then -1 and focus is cleared.
      canvas.applyFocus(index, item, false/*forceFocus*/);
   }

   /**
    * -1 clears the focus; any other index focuses that child of the content.
    */
   public final void focusIndex(int idx) {
      BaseCanvas canvas = this;
      FormItem itm = null;
      if (idx != -1) {
         itm = canvas.content.getItem(idx);
      }
      canvas.applyFocus(idx, itm, false/*forceFocus*/);
   }
   
   private void applyFocus(int idx, FormItem itm, boolean forceFocus) {
      // -1 clears the focus; an item that is not focusable is ignored unless forceFocus is set.
      if (idx == -1 || itm == null || itm.appearanceMode == 0 && !forceFocus) {
         if (idx == -1) {
            this.content.setItem(-1, null, 0);
         }
      } else {
         this.content.setItem(idx, itm, 0);
         // Focusing the first item also scrolls the content back to the top.
         if (idx == 0) {
            this.content.setScrollOffset(0, false);
         }
      }
   }
   
   public boolean isShown() {
      if (Theme.currentCanvas == this && ScreenHost.instance != null
            && ScreenHost.instance.isShown()) {
         return true;
      } else {
         return false;
      }
   }
   
   public FormItem getFocusedItem() {
      if (this.content != null) {
         // For cyclic content the first focusable child at or after startIndex is returned ahead
         // of the container's own focused item.
         if (this.content.cyclic) {
            FormItem[] arr = this.content.getChildren();
            
            for (int i = 0; i < arr.length; ++i) {
               if (i >= this.content.startIndex && arr[i].appearanceMode != 0) {
                  return arr[i];
               }
            }
         }

         return this.content.focusedItem;
      } else {
         return this.focusedItem;
      }
   }
   
   public final boolean isCommandBusy() {
      return this.softKeys.busy;
   }
   
   protected final int getScrollBarHeight() {
      return this.scrollBar.height;
   }
   
   public final int getDisplayHeight() {
      int a;
      // The host's size is used when a host exists, so all canvases measure against the same area.
      if(ScreenHost.instance != null) { a = ScreenHost.instance.getHeight(); }
      else { a = this.getHeight(); }
      
      return a;
   }
   
   /**
    * The width available to items: the display width less the padding and the border.
    */
   public final int getItemWidth() {
      int itemWidth = this.getDisplayWidth() - this.paddingLeft - this.paddingRight;
      if (this.border != null) {
         itemWidth -= this.border.strokeWidth << 1;
      }
      return itemWidth;
   }
   
   public final int getDisplayWidth() {
      int a;
      if (ScreenHost.instance != null) { a = ScreenHost.instance.getWidth(); }
      else { a = this.getWidth(); }
    
      return a;
   }
   
   /**
    * True only for key code -6.
    */
   public static boolean isLeftSoftKey(int keyCode) {
      return keyCode == -6;
   }
   
   /**
    * True only for key code -7.
    */
   public static boolean isRightSoftKey(int keyCode) {
      return keyCode == -7;
   }
   
   /**
    * Does nothing on a canvas without content.
    */
   public final void scrollToOffset(int offset, boolean smooth) {
      if(this.content!= null) {
         this.content.setScrollOffset(offset, false);
      }
   }
}

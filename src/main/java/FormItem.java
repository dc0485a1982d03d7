import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every on-screen item. An item sits at x, y inside its parent (or on its owner canvas),
 * measures itself with {@link #measure(int, int)}, which runs the content hook
 * {@link #layout(int, int)}, and paints itself with {@link #paintItem(int, int, int, int, Graphics)},
 * which draws background, border and label and then the content hook
 * {@link #paint(int, int, int, int, Graphics)} (or the view taken from style key 39).
 * The (int, int) pair of every layout call is (first line width, available width).
 */
public abstract class FormItem {
	/** The screen this item is shown on. */
	public BaseCanvas owner;
	/** The container item, or null at the top. */
	public FormItem parent;

	/** Position, relative to the parent's content origin. */
	public int x;
	public int y;
	/** Full size: content plus paddings, border and margins. */
	public int width;
	public int height;
	/** Size written by the content hook. */
	public int contentWidth;
	public int contentHeight;
	/** Content offset inside the item. */
	public int contentX;
	public int contentY;
	/** Rectangle to keep in view (x is -9999 when unset), relative to the item. */
	public int floatTop = -9999;
	public int floatOffset;
	public int floatWidth;
	public int floatHeight;

	/** MIDP layout bits. */
	public int layout;
	public boolean alignCenter;
	public boolean alignRight;
	public boolean expand;
	/** Minimum content size set by setItemSize; -1 is unset. */
	public int preferredWidth = -1;
	public int preferredHeight = -1;
	public int minWidth;
	public int minHeight;
	/** Width and height of the last layout. */
	public int availableWidth;
	public int layoutHeight;
	/** Height of the first line of content. */
	public int rowHeight;

	/** Metrics from the style. */
	public int spacing;
	public int verticalPadding;
	public int horizontalPadding;
	public int marginLeft;
	public int marginRight;
	public int marginTop;
	public int marginBottom;
	public int paddingLeft;
	public int paddingRight;
	public int paddingTop;
	public int paddingBottom;
	public int borderWidth;

	/** True after layout, until invalidated. */
	public boolean laidOut;
	/** True while focused. */
	public boolean active;
	/** True between onShow and onHide. */
	public boolean visible;
	/** True after FIRE was pressed, until commitChange. */
	public boolean changed;
	/** 0 plain (not focusable), 1 link, 2 button, 3 interactive. */
	public int appearanceMode;
	public int[] fadeColors;
	public int fadeAlpha;

	public PropertyTable style;
	/** Key used for the style lookup in Theme. */
	public String styleName;
	public String label;
	public FormItem labelItem;
	/** View from style key 39, or the container's layout view. */
	public ItemBase delegate;
	public Command primaryCommand;
	public CommandHandler commandHandler;
	public ImageBatch commands;
	public Refreshable refreshListener;
	private final int initialLayout;
	private boolean styled;

	public FormItem() {
		this(null, 0, 0, null);
	}

	public FormItem(PropertyTable style) {
		this(null, 0, 0, style);
	}

	public FormItem(String label, int layout, int appearanceMode, PropertyTable style) {
		this.label = label;
		this.initialLayout = layout;
		this.layout = layout;
		this.appearanceMode = appearanceMode;
		// Applied at the first layout, after the subclass has set its fields.
		this.style = style;
	}

	// ------------------------------------------------------------------ layout

	/** Content hook: sets contentWidth and contentHeight. */
	protected void layout(int firstWidth, int availableWidth) {
	}

	/** Horizontal space taken around the content. */
	private int insetWidth() {
		return marginLeft + marginRight + paddingLeft + paddingRight + (borderWidth << 1);
	}

	/** Vertical space taken around the content. */
	private int insetHeight() {
		return marginTop + marginBottom + paddingTop + paddingBottom + (borderWidth << 1);
	}

	/**
	 * Full layout: runs the hook unless laid out at this width, sets width and height and returns
	 * the height.
	 */
	public int measure(int firstWidth, int availableWidth) {
		if (laidOut && availableWidth == this.availableWidth) {
			return height;
		}
		if (!styled) {
			applyStyle(style != null ? style : Theme.getStyle(this));
		}
		int iw = insetWidth();
		int labelHeight = 0;
		int labelWidth = 0;
		if (labelItem != null) {
			labelHeight = labelItem.measure(availableWidth - iw, availableWidth - iw) + spacing;
			labelWidth = labelItem.width;
		}
		if (delegate != null) {
			delegate.owner = this;
			delegate.layout(this, firstWidth - iw, availableWidth - iw);
			contentWidth = delegate.contentWidth;
			contentHeight = delegate.contentHeight;
		} else {
			layout(firstWidth - iw, availableWidth - iw);
		}
		int w = contentWidth;
		if (w < preferredWidth) w = preferredWidth;
		if (w < minWidth) w = minWidth;
		if (w < labelWidth) w = labelWidth;
		if (expand && w < availableWidth - iw) w = availableWidth - iw;
		int h = contentHeight;
		if (h < preferredHeight) h = preferredHeight;
		if (h < minHeight) h = minHeight;
		width = w + iw;
		height = h + labelHeight + insetHeight();
		contentX = marginLeft + borderWidth + paddingLeft;
		contentY = marginTop + borderWidth + paddingTop + labelHeight;
		this.availableWidth = availableWidth;
		this.layoutHeight = height;
		laidOut = true;
		return height;
	}

	/** Full layout, returning the width. */
	public int preferredWidth(int firstWidth, int availableWidth) {
		measure(firstWidth, availableWidth);
		return width;
	}

	/** Drops the layout and asks the parent and the screen to lay out and repaint again. */
	public void invalidate() {
		laidOut = false;
		if (parent != null) {
			parent.invalidate();
		} else if (owner != null) {
			owner.requestRelayout();
			if (owner.isShown()) owner.requestRepaint();
		}
	}

	/** Drops the layout without notifying anyone. */
	public void reset() {
		laidOut = false;
	}

	/** Sets a minimum content size; -1 leaves a side unset. */
	public void setItemSize(int width, int height) {
		preferredWidth = width;
		preferredHeight = height;
		invalidate();
	}

	public void setAlignment(int alignment) {
		layout = (layout & ~3) | (alignment & 3);
		alignCenter = (layout & 3) == 3;
		alignRight = (layout & 3) == 2;
		invalidate();
	}

	// ------------------------------------------------------------------ paint

	/** Content hook, painted at the content origin; left and right bound the line. */
	protected void paint(int x, int y, int left, int right, Graphics g) {
	}

	/** Full paint: background, border, label and content. */
	public void paintItem(int x, int y, int left, int right, Graphics g) {
		if (!laidOut) {
			measure(right - left, right - left);
		}
		if (right - left > width) {
			if (alignRight) {
				x = right - width;
			} else if (alignCenter) {
				x = left + ((right - left - width) >> 1);
			}
		}
		int bx = x + marginLeft;
		int by = y + marginTop;
		int bw = width - marginLeft - marginRight;
		int bh = height - marginTop - marginBottom;
		if (style != null) {
			if (style.background != null) {
				style.background.paint(bx, by, bw, bh, g);
			}
			if (style.border != null) {
				style.border.paint(bx, by, bw, bh, g);
			}
		}
		int cx = bx + borderWidth + paddingLeft;
		int cy = by + borderWidth + paddingTop;
		int cr = x + width - marginRight - borderWidth - paddingRight;
		if (labelItem != null) {
			labelItem.paintItem(cx, cy, cx, cr, g);
		}
		if (delegate != null) {
			delegate.paint(x + contentX, y + contentY + viewportOffset(), cx, cr, g);
		} else {
			paint(x + contentX, y + contentY, cx, cr, g);
		}
	}

	/** Repaints this item's area on its screen. */
	public void repaint() {
		BaseCanvas canvas = getOwner();
		if (canvas != null) {
			canvas.repaintRegion(getX(), getY(), width, height);
		}
	}

	// ------------------------------------------------------------------ keys

	/** Key press; FIRE marks the item changed. */
	protected boolean handleKey(int keyCode, int gameAction) {
		if (gameAction == Canvas.FIRE) {
			changed = true;
		}
		return false;
	}

	protected boolean handleKeyRepeat(int keyCode, int gameAction) {
		return false;
	}

	/** Key release: FIRE, except from the 5 key, fires the primary command. */
	protected boolean handleRelease(int keyCode, int gameAction) {
		if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && primaryCommand != null
				&& commandHandler != null) {
			commandHandler.onCommand(primaryCommand, this);
			return true;
		}
		return false;
	}

	protected boolean handlePointerPressed(int x, int y) {
		return false;
	}

	// ------------------------------------------------------------------ focus

	/** Takes the focus with the given style and publishes the commands; returns the old style. */
	protected PropertyTable enterFocus(PropertyTable focusStyle, int direction) {
		PropertyTable previous = style;
		active = true;
		if (focusStyle != null && focusStyle != style) {
			applyStyle(focusStyle);
		}
		refreshLayoutHook();
		return previous;
	}

	/** Leaves the focus, restores the style and removes the commands. */
	protected void onBlur(PropertyTable restoreStyle) {
		active = false;
		if (restoreStyle != null && restoreStyle != style) {
			applyStyle(restoreStyle);
		}
		BaseCanvas canvas = getOwner();
		if (canvas != null && commands != null) {
			canvas.clearCommands(this);
		}
	}

	// ------------------------------------------------------------------ style

	/** Stores the style. */
	protected void setStyle(PropertyTable style) {
		this.style = style;
	}

	/** Applies the style: margins, paddings, border, layout bits, label (key 3) and view (key 39). */
	public void applyStyle(PropertyTable style) {
		setStyle(style);
		styled = true;
		marginLeft = style.marginLeft;
		marginRight = style.marginRight;
		marginTop = style.marginTop;
		marginBottom = style.marginBottom;
		paddingLeft = style.paddingLeft;
		paddingRight = style.paddingRight;
		paddingTop = style.paddingTop;
		paddingBottom = style.paddingBottom;
		spacing = style.padY;
		verticalPadding = style.padY;
		horizontalPadding = style.spacing;
		borderWidth = style.border == null ? 0 : style.border.strokeWidth;
		layout = initialLayout | style.layout;
		alignCenter = (layout & 3) == 3;
		alignRight = (layout & 3) == 2;
		expand = (layout & 0x800) != 0;
		if (label != null) {
			PropertyTable labelStyle = (PropertyTable) style.getValue(3);
			if (labelItem == null) {
				labelItem = new TextLabel(null, label, 0, labelStyle != null ? labelStyle : style);
				labelItem.parent = this;
				labelItem.owner = owner;
			} else if (labelStyle != null) {
				labelItem.applyStyle(labelStyle);
			}
		}
		Object view = style.getValue(39);
		if (view instanceof ItemBase) {
			delegate = (ItemBase) view;
			delegate.owner = this;
			delegate.loadStyle(style);
		}
		invalidate();
	}

	/** Applies the style; with reset the item also drops its layout. */
	public void applyStyle(PropertyTable style, boolean reset) {
		applyStyle(style);
		if (reset) {
			reset();
		}
	}

	public PropertyTable getStyle() {
		return style;
	}

	/** Type name used by the style lookup. */
	protected String getTypeName() {
		return "item";
	}

	// ------------------------------------------------------------------ commands

	public void addCommand(Command command) {
		if (commands == null) {
			commands = new ImageBatch();
		}
		if (!commands.contains(command)) {
			commands.add(command);
		}
		refreshLayout();
	}

	public void removeCommand(Command command) {
		if (commands != null) {
			commands.remove(command);
		}
		if (primaryCommand == command) {
			primaryCommand = null;
		}
		refreshLayout();
	}

	/** Sets the default (FIRE) command and adds it. */
	public void setSelectCommand(Command command) {
		primaryCommand = command;
		addCommand(command);
	}

	public void setListener(CommandHandler handler) {
		commandHandler = handler;
	}

	/** Passes one of this item's commands to its handler. */
	protected boolean handleCommand(Command command) {
		if (commandHandler != null && commands != null && commands.contains(command)) {
			commandHandler.onCommand(command, this);
			return true;
		}
		return false;
	}

	/** Publishes the commands again while focused. */
	protected final void refreshLayout() {
		BaseCanvas canvas = getOwner();
		if (active && canvas != null) {
			canvas.clearCommands(this);
			canvas.setCommands(commands, this);
		}
	}

	/** Brings the commands up to date and publishes them; subclasses add their own. */
	protected void refreshLayoutHook() {
		refreshLayout();
	}

	public void setRefreshListener(Refreshable listener) {
		refreshListener = listener;
	}

	public void notifyChanged() {
		if (refreshListener != null) {
			refreshListener.refresh();
		}
	}

	public void commitChange() {
		changed = false;
		repaint();
	}

	// ------------------------------------------------------------------ queries

	public BaseCanvas getOwner() {
		if (owner == null && parent != null) {
			owner = parent.getOwner();
		}
		return owner;
	}

	/** Absolute x on the screen. */
	public int getX() {
		return parent == null ? x : parent.getX() + parent.contentX + x;
	}

	/** Absolute y on the screen. */
	public int getY() {
		return parent == null ? y : parent.getY() + parent.contentY + parent.viewportOffset() + y;
	}

	/** Vertical scroll of the children; 0 for a plain item. */
	int viewportOffset() {
		return 0;
	}

	/** Sets or clears the label. */
	public void setCaption(String caption) {
		label = caption;
		if (caption == null) {
			labelItem = null;
		} else if (labelItem instanceof TextLabel) {
			((TextLabel) labelItem).setText(caption);
		} else if (style != null) {
			applyStyle(style);
		}
		invalidate();
	}

	// ------------------------------------------------------------------ lifecycle

	protected void onShow() {
		visible = true;
		if (delegate != null) {
			delegate.onShow();
		}
	}

	protected void onHide() {
		visible = false;
	}

	/** One animation step; true asks for a repaint. */
	public boolean update() {
		return false;
	}

	/** Runs one animation step and adds the area to repaint to the box. */
	public void animate(long now, BoundingBox box) {
		if (update()) {
			box.include(getX(), getY(), width, height);
		}
		if (delegate != null) {
			delegate.onEvent(now, box);
		}
	}
}

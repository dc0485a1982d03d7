import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * Container item. Its children are laid out, painted and walked by focus through an
 * {@link ItemGroup} view; the container scrolls them vertically by viewport (0 or less) when they
 * are taller than the visible height set by setHeight.
 */
public class ControlBase extends FormItem {
	/** The children. */
	public ImageBatch items = new ImageBatch();
	public int focusIndex = -1;
	public FormItem focusedItem;
	/** Arrow moves wrap from the last child to the first and back. */
	public boolean wrapAround = true;
	/** Scroll offset of the children, 0 or less. */
	public int viewport;
	/** Visible height. */
	public int visibleHeight = Integer.MAX_VALUE;
	public boolean cyclic;
	public int startIndex;
	/** Focus to apply at the next layout. */
	public boolean pendingSelect;
	public int pendingIndex;
	/** Focus the first focusable child as soon as there is one. */
	protected boolean focusFirst;
	private final ItemGroup view = new ItemGroup();
	/** Style the focused child had before it took the focus. */
	private PropertyTable blurStyle;

	public ControlBase(boolean focusFirst) {
		this(null, focusFirst, null, -1);
	}

	public ControlBase(boolean focusFirst, PropertyTable style) {
		this(null, focusFirst, style, -1);
	}

	public ControlBase(String label, boolean focusFirst, PropertyTable style, int focusIndex) {
		super(label, 0, 0, style);
		this.focusFirst = focusFirst;
		this.delegate = view;
		view.owner = this;
		if (focusIndex >= 0) {
			pendingSelect = true;
			pendingIndex = focusIndex;
		}
	}

	// ------------------------------------------------------------------ children

	public void add(FormItem item) {
		items.add(item);
		item.parent = this;
		item.owner = owner;
		if (item.appearanceMode != 0) {
			appearanceMode = 3;
			if (focusFirst && focusedItem == null) {
				setItem(items.count - 1, item, 0);
			}
		}
		invalidate();
	}

	public int size() {
		return items.count;
	}

	public void clear() {
		setItem(-1, null, 0);
		for (int i = 0; i < items.count; i++) {
			((FormItem) items.get(i)).parent = null;
		}
		items.clear();
		viewport = 0;
		appearanceMode = 0;
		invalidate();
	}

	public void removeItem(FormItem item) {
		int index = items.indexOf(item);
		if (index == -1) {
			return;
		}
		if (item == focusedItem) {
			setItem(-1, null, 0);
		}
		items.removeAt(index);
		item.parent = null;
		if (focusIndex > index) {
			focusIndex--;
		}
		invalidate();
	}

	public FormItem getItem(int index) {
		return (FormItem) items.get(index);
	}

	public FormItem[] getChildren() {
		return (FormItem[]) items.toArray(new FormItem[items.count]);
	}

	public int indexOf(FormItem item) {
		return items.indexOf(item);
	}

	/** The focused child. */
	public FormItem getSelectedItem() {
		return focusedItem;
	}

	/** Drops every child and the focus. */
	public void release() {
		clear();
	}

	/** Drops the children and the focus and leaves the screen. */
	public void detach() {
		clear();
		owner = null;
	}

	// ------------------------------------------------------------------ focus

	/**
	 * Moves the focus to item at index (-1 clears it): the old child leaves the focus, the new one
	 * takes it with its focused style (key 1) and is scrolled into view.
	 */
	public void setItem(int index, FormItem item, int direction) {
		FormItem old = focusedItem;
		if (old != null && old != item) {
			old.onBlur(blurStyle);
		}
		if (index < 0 || item == null) {
			focusIndex = -1;
			focusedItem = null;
			view.focusIndex = -1;
			view.focusedChild = null;
			invalidate();
			return;
		}
		if (old == item) {
			return;
		}
		item.owner = getOwner();
		PropertyTable base = item.style != null ? item.style : Theme.getStyle(item);
		PropertyTable focused = (PropertyTable) base.getValue(1);
		if (focused == null) {
			focused = base;
		}
		focusIndex = index;
		focusedItem = item;
		blurStyle = view.focusChild(index, item, direction, focused);
		if (blurStyle == null) {
			blurStyle = base;
		}
		invalidate();
		lockHost(direction, item);
	}

	/** The scroll offset. */
	public int getScrollOffset() {
		return viewport;
	}

	/** Sets the scroll offset. */
	public void setScrollOffset(int offset, boolean smooth) {
		viewport = offset > 0 ? -offset : offset;
		repaint();
	}

	/** Sets the visible height. */
	public void setHeight(int height) {
		visibleHeight = height;
	}

	/** Scrolls so that the item (or its rectangle to keep in view) is visible. */
	public void lockHost(int direction, FormItem item) {
		if (visibleHeight == Integer.MAX_VALUE) {
			if (parent instanceof ControlBase) {
				((ControlBase) parent).lockHost(direction, item);
			}
			return;
		}
		int top = item.getY() - (getY() + contentY + viewport);
		int itemHeight = item.height;
		if (item.floatTop != -9999) {
			top += item.floatOffset;
			itemHeight = item.floatHeight;
		}
		if (top + viewport < 0) {
			viewport = -top;
		} else if (top + itemHeight + viewport > visibleHeight) {
			viewport = visibleHeight - (top + itemHeight);
			if (itemHeight > visibleHeight) {
				viewport = -top;
			}
		}
		if (viewport > 0) {
			viewport = 0;
		}
	}

	int viewportOffset() {
		return viewport;
	}

	// ------------------------------------------------------------------ layout

	public int measure(int firstWidth, int availableWidth) {
		if (pendingSelect && pendingIndex >= 0 && pendingIndex < items.count) {
			pendingSelect = false;
			setItem(pendingIndex, getItem(pendingIndex), 0);
		}
		int h = super.measure(firstWidth, availableWidth);
		appearanceMode = view.appearanceMode;
		int visible = visibleHeight == Integer.MAX_VALUE ? contentHeight : visibleHeight;
		if (viewport < visible - contentHeight) {
			viewport = Math.min(0, visible - contentHeight);
		}
		return h;
	}

	public void applyStyle(PropertyTable style) {
		super.applyStyle(style);
		delegate = view;
		if (active) {
			view.readAttributesFocused(style);
		} else {
			view.readAttributesPlain(style);
		}
	}

	// ------------------------------------------------------------------ keys

	protected boolean handleKey(int keyCode, int gameAction) {
		if (focusedItem != null && focusedItem.handleKey(keyCode, gameAction)) {
			return true;
		}
		if (view.handleKeyEvent(keyCode, gameAction)) {
			return true;
		}
		return scroll(gameAction);
	}

	protected boolean handleKeyRepeat(int keyCode, int gameAction) {
		if (focusedItem != null && focusedItem.handleKeyRepeat(keyCode, gameAction)) {
			return true;
		}
		if (view.handleKeyEvent(keyCode, gameAction)) {
			return true;
		}
		return scroll(gameAction);
	}

	protected boolean handleRelease(int keyCode, int gameAction) {
		if (focusedItem != null && focusedItem.handleRelease(keyCode, gameAction)) {
			return true;
		}
		return super.handleRelease(keyCode, gameAction);
	}

	/** UP and DOWN scroll content taller than the visible height by a quarter of it. */
	private boolean scroll(int gameAction) {
		if (visibleHeight == Integer.MAX_VALUE || contentHeight <= visibleHeight) {
			return false;
		}
		int old = viewport;
		if (gameAction == Canvas.UP) {
			viewport = Math.min(0, viewport + (visibleHeight >> 2));
		} else if (gameAction == Canvas.DOWN) {
			viewport = Math.max(visibleHeight - contentHeight, viewport - (visibleHeight >> 2));
		}
		return old != viewport;
	}

	protected boolean handleCommand(Command command) {
		if (focusedItem != null && focusedItem.handleCommand(command)) {
			return true;
		}
		return super.handleCommand(command);
	}

	// ------------------------------------------------------------------ lifecycle

	protected void onShow() {
		super.onShow();
		for (int i = 0; i < items.count; i++) {
			FormItem item = (FormItem) items.get(i);
			item.owner = getOwner();
			item.onShow();
		}
	}

	protected void onHide() {
		super.onHide();
		for (int i = 0; i < items.count; i++) {
			((FormItem) items.get(i)).onHide();
		}
	}

	public void animate(long now, BoundingBox box) {
		super.animate(now, box);
		for (int i = 0; i < items.count; i++) {
			((FormItem) items.get(i)).animate(now, box);
		}
	}
}

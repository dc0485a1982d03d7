import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * kind 1 is a radio box and 2 a check box; only these draw an indicator image. 3 is a list item;
 * any other value is a popup.
 */
public final class SelectableItem extends IconItem {
	private final int kind;
	private final boolean hasIndicator;
	private final boolean isCheckbox;
	public boolean selected;
	private Image currentImage;
	private Image onImage;
	private boolean onImageNone;
	private Image offImage;
	private boolean offImageNone;
	private int offsetY;
	private int alignOffsetY;

	private int indicatorWidth;
	private static Image dotCircleImage;
	private static Image crossedBoxImage;
	private static Image circleImage;
	private static Image boxImage;

	protected final String getTypeName() {
		if(this.kind == 1){
			return "radiobox";
		}else if(this.kind == 2){
			return "checkbox";
		}else if(this.kind == 3){
			return "listitem";
		}else {
			return "popup";
		}
	}

	public SelectableItem(String label, Image icon, int kind, PropertyTable style) {
		super(label, icon, style);
		this.kind = kind;
		// kind 1 is a radio box, kind 2 a check box
		this.hasIndicator = kind == 1 || kind == 2;
		this.isCheckbox = kind == 2;

		this.appearanceMode = 3;
	}

	/**
	 * The indicator column is the wider of the on/off images plus spacing. With a 12 px box and
	 * spacing 2, indicatorWidth is 14 and labels shift right by 14.
	 */
	protected final void layout(int firstWidth, int availableWidth) {
		if (!this.hasIndicator) {
			//Layout like normal IconItem
			super.layout(firstWidth, availableWidth);
			return;
		} else {
			int iconWidth, iconHeight;
			if(onImage == null && !onImageNone){
				onImage = this.isCheckbox ? getCrossedBox() : getDotCircle();
			}
			if(offImage == null && !offImageNone){
				offImage = this.isCheckbox ? getBox() : getCircle();
			}
			iconWidth = onImage == null ? 0 : onImage.getWidth();
			// offImage is non-null here whenever offImageNone is false, because it was defaulted
			// just above.
			if(!offImageNone && offImage.getWidth() > iconWidth){
				iconWidth = offImage.getWidth();
			}
			iconWidth += this.spacing;
			this.indicatorWidth = iconWidth;
			iconHeight = onImage == null ? 0 : onImage.getHeight();
			if(!offImageNone && offImage.getHeight() > iconHeight){
				iconHeight = offImage.getHeight();
			}
			super.layout(firstWidth - iconWidth, availableWidth - iconWidth);
			// offset all the labels to fit indicator...
			this.contentX += iconWidth;
			// A row of 8 with a 12 px icon grows to 12, and offsetY 4 pushes the labels down.
			// Otherwise the icon is aligned by the layout bits: centred in a 20 px row, an 11 px icon gets
			// alignOffsetY 4.
			if (this.rowHeight < iconHeight) {
				//Increase row height to accomodate indicator image
				this.offsetY = iconHeight - this.rowHeight;
				this.rowHeight = iconHeight;
				this.alignOffsetY = 0;
			} else {
				//Size of row >= Size of indicator
				//Vertically align indicator image within the row
				if((this.layout & Graphics.TOP) == Graphics.TOP){
					this.alignOffsetY = 0;
				}else if((this.layout & Graphics.BOTTOM) == Graphics.BOTTOM){
					this.alignOffsetY = rowHeight - iconHeight;
				} else {
					//Center within the row
					this.alignOffsetY = (rowHeight - iconHeight) / 2;
				}
				this.offsetY = 0;
			}

			if (this.selected) {
				this.currentImage = onImage;
			} else {
				this.currentImage = offImage;
			}
		}
	}

	/**
	 * Draws the indicator at x, then shifts the label right by indicatorWidth and down by offsetY.
	 */
	public final void paint(int x, int y, int left, int right, Graphics g) {
		if(this.hasIndicator){
			//Draw the indicator image
			if(currentImage != null){
				g.drawImage(currentImage, x, y + alignOffsetY, Graphics.LEFT | Graphics.TOP);
			}
			// move the offsets across to accomodate for the image...
			x += this.indicatorWidth;
			left += this.indicatorWidth;
			y += this.offsetY;
		}
		super.paint(x, y, left, right, g);
	}

	/**
	 * Default images are created once and shared by all items. This one is an 11x11 black square
	 * with a white disc of diameter 9 and a black centre of 5.
	 */
	private static Image getDotCircle() {
		if(SelectableItem.dotCircleImage == null){
			SelectableItem.dotCircleImage = Image.createImage(11, 11);
			Graphics g = SelectableItem.dotCircleImage.getGraphics();
			g.setColor(0x000000);
			g.fillRect(0, 0, 12, 12);
			int r = 255;
			int col = r << 16 | // red
					  r << 8 | // green
					  r;   // blue
			g.setColor(col);
			g.fillArc(1, 1, 9, 9, 0, 360);
			g.setColor(0x000000);
			g.fillArc(3, 3, 5, 5, 0, 360);
		}
		return SelectableItem.dotCircleImage;
	}

	/**
	 * 12x12 double black outline crossed by both diagonals.
	 */
	private static Image getCrossedBox() {
		if(SelectableItem.crossedBoxImage == null){
			SelectableItem.crossedBoxImage = Image.createImage(12, 12);
			Graphics g = SelectableItem.crossedBoxImage.getGraphics();
			g.setColor(0x000000);
			g.drawRect(0, 0, 11, 11);
			g.drawRect(1, 1, 9, 9);
			g.drawLine(0, 0, 11, 11);
			g.drawLine(11, 0, 0, 11);
		}
		return SelectableItem.crossedBoxImage;
	}

	private static Image getCircle() {
		if(SelectableItem.circleImage == null){
			SelectableItem.circleImage = Image.createImage(11, 11);
			Graphics g = SelectableItem.circleImage.getGraphics();
			g.setColor(0x000000);
			g.fillRect(0, 0, 12, 12);
			int r = 255;
			int col = r << 16 | // red
					  r << 8 | // green
					  r;   // blue
			g.setColor(col);
			g.fillArc(1, 1, 9, 9, 0, 360);
		}
		return SelectableItem.circleImage;
	}

	private static Image getBox() {
		if(SelectableItem.boxImage == null){
			SelectableItem.boxImage = Image.createImage(12, 12);
			Graphics g = SelectableItem.boxImage.getGraphics();
			g.setColor(0x000000);
			g.drawRect(0, 0, 11, 11);
			g.drawRect(1, 1, 9, 9);
		}
		return SelectableItem.boxImage;
	}

	/**
	 * Property 11 is the on-image path and 12 the off-image path. The item's own table wins over
	 * the parent's style, and "none" suppresses that image.
	 */
	public final void applyStyle(PropertyTable inl) {
		super.applyStyle(inl);
		if (hasIndicator) {
			PropertyTable css = this.parent != null ? this.parent.style : null;
			if(this.kind == 1 || this.kind == 2){
				String imgPath = inl.getString(11);
				if (imgPath == null) {
					if (css != null) {
						imgPath = css.getString(11);
					}
				}
				if ("none".equals(imgPath)) {
					this.onImageNone = true;
				} else {
					this.loadImage(imgPath, false);
				}
			}
			if(this.kind == 1 || this.kind == 2){
				String imgPath = inl.getString(12);
				if (imgPath == null) {
					if (css != null) {
						imgPath = css.getString(12);
					}
				}
				if ("none".equals(imgPath)) {
					this.offImageNone = true;
				} else {
					this.loadImage(imgPath, true);
				}
			}
		}
	}

	/**
	 * A null path or failed load leaves the image unset, so layout() substitutes the drawn
	 * default.
	 */
	private void loadImage(String path, boolean off) {
		if(path == null){
			return;
		}
		try {
			if (off) {
				this.offImage = Theme.getImage(path, true);
			} else {
				this.onImage = Theme.getImage(path, true);
			}
		} catch (IOException ioe) {
		}
	}

	/**
	 * No re-layout needed: layout() sized the row for the larger of both images.
	 */
	public final void setSelected(boolean sel) {
		this.selected = sel;
		if (this.selected) {
			this.currentImage = onImage;
		} else {
			this.currentImage = offImage;
		}
	}
}

/*
 * Text label that also draws an icon image, placed beside the text (alignment 4 on the left, 8 on
 * the right) or stacked with it. layout computes the icon position and the combined content size,
 * and hands text layout to TextLabel with the width left after the icon. paint draws the icon at
 * that position and shifts or narrows the text area to match. setIcon invalidates the item so the
 * next layout measures the new image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IconItem extends TextLabel {
    private int alignment;
    private int iconX;
    private int iconY;
    private int iconWidth;
    private int iconHeight;
    private boolean textVisible;
    private Image iconImage;
    /**
     * How far the text moves down in side-by-side layouts when the icon is taller than the text.
     */
    private int iconOffsetY;  

    public IconItem(String text, Image icon, PropertyTable theme) {
        this(null, text, icon, theme);
    }

    public IconItem(String tag, String text, Image icon, PropertyTable theme) {
        super(null, text, 1, theme);
        this.alignment = 4;
        this.textVisible = true;
        if (icon != null) {
            this.setIcon(icon);
        }
    }

    protected String getTypeName() {
        return "icon";
    }

    protected void layout(int firstWidth, int availableWidth) {
        int itemY;
    	if (this.iconImage == null) {
            super.layout(firstWidth, availableWidth);
        } else {
            this.iconWidth = this.iconImage.getWidth();
            this.iconHeight = this.iconImage.getHeight();
            itemY = 0;

            // Stacked layout: the height adds the icon, with verticalPadding, to the text height,
            // and the width is the wider of the two.
            if (this.alignment != 4 && this.alignment != 8) {
                this.iconHeight = this.iconHeight + this.verticalPadding;
                if (this.textVisible) {
                    super.layout(firstWidth, availableWidth);
                } else {
                    this.contentWidth = this.contentHeight = 0;
                }

                this.contentHeight += this.iconHeight;
                if (this.iconWidth > this.contentWidth) {
                    this.contentWidth = this.iconWidth;
                }
            } else {

            	// Example: an available width of 120 and an icon 16 wide with horizontalPadding 4
            	// leave 100 for the text. A 24-high icon beside 14-high centred text gives
            	// iconOffsetY 5 and contentHeight 24.
            	this.iconWidth = this.iconWidth + this.horizontalPadding;
                firstWidth -= this.iconWidth;
                int textWidth = availableWidth - this.iconWidth;

                if (this.textVisible) {
                    super.layout(firstWidth, textWidth);
                } else {
                    this.contentWidth = 0;
                    this.contentHeight = this.iconHeight;
                }
               
                
                if (this.iconHeight > this.contentHeight) {
                	// Vertical alignment bits: 48 or 0 centre, 32 aligns to the bottom, anything
                	// else to the top. They place the text when the icon is taller and the icon
                	// when the text is taller.
                	int vAlign = layout & 0x30;
                    if (vAlign == 48 || vAlign == 0) {
                        this.iconOffsetY = (this.iconHeight - this.contentHeight) / 2;
                    } else if (vAlign == 32) {
                        this.iconOffsetY = this.iconHeight - this.contentHeight;
                    } else {
                        this.iconOffsetY = 0;
                    }
                    this.contentHeight = this.iconHeight;
                } else if (this.contentHeight > this.iconHeight) {
                	this.iconOffsetY = 0;
                    int vAlign = layout & 0x30;
                    if (vAlign == 48 || vAlign == 0) {
                        itemY = (this.contentHeight - this.iconHeight) / 2;
                    } else if (vAlign == 32) {
                        itemY = this.contentHeight - this.iconHeight;
                    }
                }else{
                	this.iconOffsetY = 0;
                }

                // With expand and right alignment, the text area fills the item's width before the
                // icon width is added.
                if (this.expand && this.alignment == 8) {
                	this.contentWidth = width;
                }
                this.contentWidth = this.contentWidth + this.iconWidth;
            }

            int itemX;
            if (this.alignment == 4) {
                itemX = 0;
            } else if (this.alignment == 8) {
                itemX = width;
            } else {
            	// Stacked layouts centre the icon horizontally, so contentWidth 60 and an icon 20
            	// wide give x 20; alignment 32 then moves the icon to the bottom of the content.
            	if(this.expand)
                    itemX = (width - this.iconWidth) >> 1;
            	else
            		itemX = (this.contentWidth - this.iconWidth) >> 1;  
                if (this.alignment == 32) {
                    itemY += this.contentHeight - this.iconHeight;
                }
            }

            this.iconX = itemX;
            this.iconY = itemY;
        }
    }

    public void paint(int x, int y, int left, int right, Graphics g) {
        int textX = x;  
        int textLeft = left;  
        int textY = y;
        if (this.iconImage != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(this.iconImage, x + this.iconX, y + this.iconY, 20);
            if (this.alignment == 4) {
                textX = x + this.iconWidth;
                textLeft = left + this.iconWidth;
                textY+=iconOffsetY;
            } else if (this.alignment == 8) {
                right -= this.iconWidth;
                textY+=iconOffsetY;
            } else if (this.alignment == 16) {
                // Alignment 16 draws the text under the icon; iconHeight already includes
                // verticalPadding.
                textY += this.iconHeight;
            }
        }

        if (this.textVisible) {
            super.paint(textX, textY, textLeft, right, g);
        }
    }

    public void applyStyle(PropertyTable theme) {
        super.applyStyle(theme);
    }

    public final void setIcon(Image icon) {
        this.iconImage = icon;
        this.invalidate();
    }

    /**
     * Restores left alignment and clears laidOut so the item is laid out again.
     */
    public final void reset(int currentTotal) {
        this.alignment = 4;
        this.laidOut = false;
    }
}

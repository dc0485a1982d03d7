/*
 * Paints one tab cell as an image or, when there is no image, as a text string in the font and
 * colour taken from its style. layout sizes the cell to the image or the text; an image wider than
 * the available width is clipped to that width. handleKey then scrolls the clipped image sideways
 * in 10-pixel steps through offsetX, which paint applies.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabItem extends FormItem
{

    private Image image;
    private String text;
    private int textColor;
    private Font font;
    /**
     * When not -1, layout uses this value as the content height.
     */
    private int fixedHeight;
    /**
     * Horizontal shift of the image, kept between -overflow and 0.
     */
    private int offsetX;
    /**
     * Pixels of image width beyond the space given at layout; 0 means the image fits and no
     * scrolling or clipping is done.
     */
    private int overflow;

    /**
     * The string given as text is the one painted. The label argument is ignored and justify is
     * forced to 0.
     */
    public TabItem(String label, Image image, int justify, String text, PropertyTable p)
    {
        this(null, image, 0, text, 0, p);
    }

    private TabItem(String label, Image image, int justify,
                    String text, int id, PropertyTable p)
    {
        super(label, justify, 0, p);
        fixedHeight = -1;
        this.image = image;
        this.text = text;
    }

    public final void paint(int x, int y, int left, int right, Graphics g)
    {
        if(image != null){
            int clipX = 0;
            int clipY = 0;
            int clipWidth = 0;
            int clipHeight = 0;
            // The clip is saved and narrowed to this cell's width only when the image overflows,
            // so the shifted image stays inside the cell; it is restored after drawing.
            if(overflow != 0)
            {
                clipX = g.getClipX();
                clipY = g.getClipY();
                clipWidth = g.getClipWidth();
                clipHeight = g.getClipHeight();
                g.clipRect(x, clipY, width, clipHeight);
            }
            int imageY = y;
            int imageX = x + offsetX;
            if(expand)
            {
                if(alignCenter)
                {
                    int centerX = imageX + (right - imageX) / 2;
                    // Anchor 17 is Graphics.HCENTER | Graphics.TOP, 24 is RIGHT | TOP and 20 is
                    // LEFT | TOP.
                    g.drawImage(image, centerX, imageY, 17);
                } else if(alignRight)
                {
                    g.drawImage(image, right, imageY, 24);
                } else
                {
                    g.drawImage(image, imageX, imageY, 20);
                }
            } else
            {
                g.drawImage(image, imageX, imageY, 20);
            }
            if(overflow != 0)
                g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else
        if(text != null)
        {
            g.setColor(textColor);
            g.setFont(font);
            g.drawString(text, x, y, 20);
        }
    }

    protected final void layout(int firstWidth, int maxWidth)
    {
        overflow = 0;
        if(image != null)
        {
            contentHeight = image.getHeight();
            int imageWidth = image.getWidth();
            contentWidth = imageWidth;
            // Example: a 120-pixel image with maxWidth 100 gives overflow 20 and contentWidth 100.
            if(imageWidth > maxWidth)
            {
                // image wider than the available space: clip it and allow scrolling
                overflow = contentWidth - maxWidth;
                contentWidth = maxWidth;
                appearanceMode = 3;
            }
        } else
        if(text != null)
        {
            // A style without a font leaves font null, so the default font is used for measuring.
            if(font == null)
                font = Font.getDefaultFont();
            contentHeight = font.getHeight();
            contentWidth = font.stringWidth(text);
        } else
        {
            contentWidth = 0;
            contentHeight = 0;
        }
        if(fixedHeight != -1)
            contentHeight = fixedHeight;
    }

    protected final String getTypeName()
    {
        return "img";
    }

    public final void applyStyle(PropertyTable p)
    {
        super.applyStyle(p);
        // The value from getColor is used as the text colour.
        textColor = p.getColor();
        // The same font is used for painting; it may be null until layout fills it in.
        font = p.font;
    }

    protected final boolean handleKey(int keyCode, int keyAction)
    {
        if(overflow != 0)
        {
            // Key codes 54 and 52 are excluded and go to super.handleKey. Example: overflow 25 and
            // offsetX -20 give newOffset -30, which is clamped to -25.
            if(keyAction == 5 && keyCode != 54 && offsetX + overflow > 0)
            {
                int newOffset = offsetX - 10;
                if(newOffset + overflow < 0)
                    newOffset = -overflow;
                offsetX = newOffset;
                return true;
            }
            if(keyAction == 2 && keyCode != 52 && offsetX < 0)
            {
                // Scrolling back stops at 0, the unshifted position.
                int newOffset = offsetX + 10;
                if(newOffset > 0)
                    newOffset = 0;
                offsetX = newOffset;
                return true;
            }
        }
        return super.handleKey(keyCode, keyAction);
    }

}

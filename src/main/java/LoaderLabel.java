/*
 * Shows a one-line title item: a static icon, then the title cut to the remaining width with an
 * ellipsis. While shouldShowMemory allows it, the item also shows a rounded badge at the right
 * with memoryUsage in kB beside an animated frame taken from a strip image. The icon and the strip
 * are loaded once into static fields shared by every label, and load failures are swallowed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoaderLabel extends SizedCustomItem
{
    private String text;

    /**
     * Advanced on every badge paint to pick the next of the 8 frames.
     */
    private static volatile int frameCounter;
    /**
     * Counts shouldShowMemory calls made since the request was last terminal.
     */
    private static volatile int idleCounter;

    public static volatile int memoryUsage;
    public static volatile byte cacheLevel;

    private static Image icon;

    private static Image loaderImage;

    public static LoaderLabel create(String title)
    {
        try
        {
            if (loaderImage == null) loaderImage = Image.createImage("/loader_20x20.png");
        }
        catch (Exception e)
        {
        }

        return new LoaderLabel(title, Theme.titleStyle);
    }

    private LoaderLabel(String title, PropertyTable aStyle)
    {
        super(aStyle);

        if (icon == null)
        {
            try
            {
                icon = Image.createImage("/zyb.png");
            }
            catch (Exception e)
            {
            }
        }

        setCaption(null);

        int availableWidth = maxWidth;

        // Text width is what remains after the left inset (style.paddingLeft), the icon and a 10 px gap.
        // This matches the x offset used in paintContent.
        availableWidth = availableWidth - icon.getWidth() - style.paddingLeft - 10;

        // Only the first wrapped line is kept, so the title stays on one row.
        this.text = TimeFormat.wrapLinesWithEllipsis(title, availableWidth, availableWidth, aStyle.font, true)[0];
        // With a 20 px icon and a 16 px font this is the larger of 20 and 18, so 20.
        itemHeight = icon.getHeight() > style.font.getHeight() + 2 ? icon.getHeight() : style.font.getHeight() + 2;
        this.y = 0;
    }

    protected final void paintContent(Graphics g, int w, int h)
    {
        try
        {
            int x = style.paddingLeft;

            g.drawImage(icon, x, h / 2, Graphics.LEFT | Graphics.VCENTER);

            x = x + icon.getWidth() + 10;

            g.setFont(this.style.font);
            g.setColor(style.getColor());
            g.drawString(this.text, x, style.paddingTop, Graphics.LEFT | Graphics.TOP);

            if (shouldShowMemory())
            {
                g.setFont(style.font);

                // Integer division, so a memoryUsage of 153600 shows as "150 kB".
                String strMemory = "" + (memoryUsage / 1024) + " kB";
                int memWidth = style.font.charsWidth(strMemory.toCharArray(), 0, strMemory.length()) + loaderImage.getWidth() + 2;

                g.setColor(0x00000000);
                // A black rounded rectangle under a white one inset by 1 pixel draws a bordered
                // badge set 0x20 pixels in from the right edge.
                g.fillRoundRect(w - memWidth - 0x20, 0, memWidth + 2, style.font.getHeight() + 2 + 2, 3, 3);
                g.setColor(0x00ffffff);
                g.fillRoundRect(w - memWidth - 0x1f, 1, memWidth, style.font.getHeight() + 2, 3, 3);
                g.setColor(0);
                g.drawString(strMemory, w - memWidth - 0x1f + loaderImage.getWidth(), 1, Graphics.TOP | Graphics.LEFT);

                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();

                // The loader image is a vertical strip of 8 frames; clipping to one frame's height
                // and shifting the image up by frame index times that height shows a single frame.
                // With a 160 px strip, frame 3 is drawn at y = 1 - 60 = -59.
                g.setClip(w - memWidth - 0x1f, 1, loaderImage.getWidth(), loaderImage.getHeight() / 8);
                g.drawImage(loaderImage, w - memWidth - 0x1f, 1 - loaderImage.getHeight() / 8 * ((frameCounter++) % 8), Graphics.TOP | Graphics.LEFT);

                // Restoring the saved clip stops the badge clip from limiting later painting.
                g.setClip(cx, cy, cw, ch);
            }
        }
        catch (Exception e)
        {
        }
    }

    public final void setText(String aText)
    {
        text = aText;
    }

    // true while the request is terminal; otherwise only for the first 20 calls
    public static boolean shouldShowMemory()
    {
        boolean rc = RequestController.isTerminal(cacheLevel);

        if (!rc)
        {
            if (idleCounter < 20)
            {
                idleCounter++;
                return true;
            }
        }

        if (rc)
        {
            idleCounter = 0;
        }
        return rc;
    }
}

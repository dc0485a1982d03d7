/*
 * Fills its bounds with one ARGB color through DirectGraphics.fillPolygon, and serializes that
 * color after the base class's fields.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ColoredRect extends Drawable
{
    /**
     * This is an ARGB value, so the alpha byte matters; the no-argument constructor leaves it at
     * 0, which is fully transparent until read sets it.
     */
    private int color;
    private transient int[] xPoints;
    private transient int[] yPoints;

    public ColoredRect(int aColor)
    {
        super();
        color = aColor;
    }

    public final void paint(int x, int y, int width, int height, Graphics graphics)
    {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

        // the rectangle is filled as a four-point polygon; the corner
        // arrays are only recomputed when the position or size changes
        if (xPoints == null || yPoints == null)
        {
            xPoints = new int[4];
            // Integer.MIN_VALUE differs from any real coordinate, which forces both corner arrays
            // to be filled on the first paint.
            xPoints[0] = Integer.MIN_VALUE;
            yPoints = new int[4];
            yPoints[0] = Integer.MIN_VALUE;
        }
        if (xPoints[0] != x || xPoints[1] != x + width)
        {
            // Corners run clockwise from the top-left; for x = 10 and width = 20 this gives {10,
            // 30, 30, 10}.
            xPoints[0] = x;
            xPoints[1] = x + width;
            xPoints[2] = x + width;
            xPoints[3] = x;
        }
        if (yPoints[0] != y || yPoints[2] != y + height)
        {
            yPoints[0] = y;
            yPoints[1] = y;
            yPoints[2] = y + height;
            yPoints[3] = y + height;
        }

        directGraphics.fillPolygon(xPoints, 0, yPoints, 0, xPoints.length, color);
    }

    public final void update()
    {
    }

    public ColoredRect()
    {
        super();
    }

    /**
     * Must mirror write: base fields first, then the color int.
     */
    public final void read(DataInputStream in) throws IOException
    {
        super.read(in);
        color = in.readInt();
    }

    public final void write(DataOutputStream out) throws IOException
    {
        super.write(out);
        out.writeInt(color);
    }
}

/*
 * Paints a vertical band one horizontal line per pixel row. Rows inside an optional range take a
 * gradient from color to endColor, and rows before the range take the solid color. The range is
 * given in pixels, or in percent of the height when percentMode is set; when start equals end, the
 * gradient covers every row. The computed colors and draw range are cached until the height
 * changes. read and write serialize all fields, the cache included, in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GradientBar
  extends Drawable
{
  private int color;
  private int endColor;
  private int strokeStyle;
  private int rangeStart;
  private int rangeEnd;
  private boolean percentMode;
  private int[] gradientColors;
  /**
   * The height the cached gradient was built for; painting at any other height rebuilds the cache.
   */
  private int cachedSize;
  private int drawStart;
  private int drawEnd;
  
  public GradientBar(int color, int endColor, int strokeStyle, int rangeStart, int rangeEnd, boolean percentMode)
  {
    this.color = color;
    this.endColor = endColor;
    this.strokeStyle = strokeStyle;
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
    this.percentMode = percentMode;
  }
  
  public final void paint(int x, int y, int width, int height, Graphics g)
  {
    // Shrinks the width by one, so a line from x to x + width covers exactly width pixels.
    width--;
    g.setStrokeStyle(this.strokeStyle);
    
    // These hold the previously computed range and are overwritten below whenever the cache is
    // rebuilt.
    int startRange = this.drawStart;
    int endRange = this.drawEnd;
    // Gradient colors are recomputed only when missing or when the height changes
    if ((null == this.gradientColors) || (this.cachedSize != height))
    {
      int size = height;
      if (this.rangeStart != this.rangeEnd)
      {
        size = this.rangeEnd - this.rangeStart;
        if (this.percentMode)
        {
          // Example: rangeStart 20, rangeEnd 60 and height 50 give drawStart 10 and drawEnd 30, so
          // 20 gradient colors.
          this.drawStart = (this.rangeStart * height / 100);
          this.drawEnd = (this.rangeEnd * height / 100);
          size = this.drawEnd - this.drawStart;
        }
        else
        {
          this.drawStart = this.rangeStart;
          this.drawEnd = this.rangeEnd;
        }
        startRange = this.drawStart;
        endRange = this.drawEnd;
      }
      else
      {
        // drawStart is left unchanged here, so for a new bar it stays 0 and the gradient spans all
        // height rows.
        this.drawEnd = height;
        endRange = height;
      }
      this.gradientColors = ColorUtils.gradientColors(this.color, this.endColor, size);
      this.cachedSize = height;
    }
    // Rows before startRange use this color; rows from endRange on keep the last gradient color,
    // because setColor is not called again.
    g.setColor(this.color);
    int pos = 0;
    while (pos < height)
    {
      if ((pos >= startRange) && (pos < endRange)) {
        // The index runs from 0 to size - 1, because in each branch size equals endRange minus
        // startRange.
        g.setColor(this.gradientColors[(pos - startRange)]);
      }
      g.drawLine(x, y, x + width, y);
      y++;pos++;
    }
    // Restores solid stroke so that later drawing is not dotted.
    g.setStrokeStyle(0);
  }
  
  public GradientBar() {}
  
  /**
   * Must read fields in exactly the order write emits them; a boolean flag tells whether a
   * length-prefixed color array follows.
   */
  public final void read(DataInputStream in)
    throws IOException
  {
    super.read(in);
    this.endColor = in.readInt();
    this.rangeEnd = in.readInt();
    this.drawEnd = in.readInt();
    if (in.readBoolean())
    {
      int nGradColors = in.readInt();
      this.gradientColors = new int[nGradColors];
      for (int i = 0; i < nGradColors; i++) {
        this.gradientColors[i] = in.readInt();
      }
    }
    this.percentMode = in.readBoolean();
    this.cachedSize = in.readInt();
    this.rangeStart = in.readInt();
    this.drawStart = in.readInt();
    this.strokeStyle = in.readInt();
    this.color = in.readInt();
  }
  
  public final void write(DataOutputStream out)
    throws IOException
  {
    super.write(out);
    out.writeInt(this.endColor);
    out.writeInt(this.rangeEnd);
    out.writeInt(this.drawEnd);
    // Writing the cache lets a restored bar paint at the same height without recomputing its
    // colors.
    if (this.gradientColors != null)
    {
      out.writeBoolean(true);
      int nGradColors = this.gradientColors.length;
      out.writeInt(nGradColors);
      for (int i = 0; i < nGradColors; i++) {
        out.writeInt(this.gradientColors[i]);
      }
    }
    else
    {
      out.writeBoolean(false);
    }
    out.writeBoolean(this.percentMode);
    out.writeInt(this.cachedSize);
    out.writeInt(this.rangeStart);
    out.writeInt(this.drawStart);
    out.writeInt(this.strokeStyle);
    out.writeInt(this.color);
  }
}

/*
 * Horizontal line primitive: it paints a line along the bottom edge y+height, from x to x+width,
 * made thicker upward by strokeWidth, and it stores its color after the base stroke width.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Line extends Primitive {
	private int color;

	public Line(int color, int style) {
		this.color = color;
		this.strokeWidth = 1;
	}

	public final void paint(int x, int y, int width, int height, Graphics g) {
		g.setColor(color);
		y += height;
		x += width;
		// With strokeWidth 3 the lines land at y+height, then y+height-2, then y+height-1.
		g.drawLine(x - width, y, x, y);
		if (strokeWidth > 1) {
			for (int i = strokeWidth - 1; i > 0; i--) {
				g.drawLine(x - width, y - i, x, y - i);
			}
		}
	}

	/**
	 * Leaves color at 0 until read fills it in.
	 */
	public Line() {
		super();
	}

	public final void read(DataInputStream dis) throws IOException {
		super.read(dis);
		color = dis.readInt();
	}

	public final void write(DataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeInt(color);
	}
}

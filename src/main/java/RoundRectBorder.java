/*
 * Outlines a rounded rectangle in one colour, drawing strokeWidth nested outlines, each a pixel
 * further in, to thicken the border. read and write stream the superclass data and then arcHeight,
 * arcWidth and color in matching order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RoundRectBorder extends Primitive {
	private int color;
	private int arcWidth;
	private int arcHeight;

	public RoundRectBorder(int color, int strokeWidth, int arcWidth, int arcHeight) {
		this.color = color;
		this.strokeWidth = strokeWidth;
		this.arcWidth = 10;
		this.arcHeight = 10;
	}

	public final void paint(int x, int y, int width, int height, Graphics graphics) {
		graphics.setColor(this.color);
		// drawRoundRect covers width + 1 by height + 1 pixels, so shrinking each by one keeps the
		// outline inside the given bounds.
		--width;
		--height;
		graphics.drawRoundRect(x, y, width, height, this.arcWidth, this.arcHeight);
		if (this.strokeWidth > 1) {
			// Thicker borders are drawn as nested outlines
			for(int inset = this.strokeWidth - 1; inset > 0; --inset) {
				graphics.drawRoundRect(x + inset, y + inset, width - inset * 2, height - inset * 2, this.arcWidth, this.arcHeight);
			}
		}

	}

	public RoundRectBorder() {
	}

	public final void read(DataInputStream in) throws IOException {
		super.read(in);
		this.arcHeight = in.readInt();
		this.arcWidth = in.readInt();
		this.color = in.readInt();
	}

	public final void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(this.arcHeight);
		out.writeInt(this.arcWidth);
		out.writeInt(this.color);
	}
}

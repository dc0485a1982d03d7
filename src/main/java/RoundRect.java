/*
 * Rounded rectangle primitive: it fills the area, then draws a border whose thickness in pixels is
 * the inherited index, and it stores its arc sizes and colors after the base fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RoundRect extends Drawable {
	private int fillColor, arcWidth, arcHeight, borderColor;

	public RoundRect(int fillColor, int arcWidth, int arcHeight, int borderColor,
	        int index) {
		this.fillColor = fillColor;
		this.arcWidth = arcWidth;
		this.arcHeight = arcHeight;
		this.borderColor = borderColor;
		this.index = index;
	}

	public final void paint(int x, int y, int width, int height, Graphics g) {
		g.setColor(fillColor);

		g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
		// The outline uses one pixel less in each direction, because drawRoundRect covers width+1
		// by height+1 pixels.
		--width;
		--height;
		g.setColor(borderColor);

		g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
		if (index > 1) {
			// Extra rings move inward one pixel per level: with index 3 the rings are inset by 2
			// and then by 1 inside the outer one.
			for (int i = index - 1; i > 0; i--) {
				g.drawRoundRect(x + i, y + i, width - i * 2, height - i * 2,
				        arcWidth, arcHeight);
			}
		}
	}

	public RoundRect() {
		super();
	}

	/**
	 * Reads in the same order write stores: arc height, arc width, border color, fill color.
	 */
	public final void read(DataInputStream dis) throws IOException {
		super.read(dis);
		arcHeight = dis.readInt();
		arcWidth = dis.readInt();
		borderColor = dis.readInt();
		fillColor = dis.readInt();
	}

	public final void write(DataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeInt(arcHeight);
		dos.writeInt(arcWidth);
		dos.writeInt(borderColor);
		dos.writeInt(fillColor);
	}
}

/*
 * Fills the bounds passed to paint with a rounded rectangle in one stored colour and fixed arc
 * sizes. read and write stream the superclass data first, then arcHeight, arcWidth and color as
 * ints, so the two methods must keep that same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class FilledRoundRect extends Drawable {
	private int color;
	private int arcWidth;
	private int arcHeight;

	public FilledRoundRect(int color, int arcWidth, int arcHeight) {
		this.color = color;
		this.arcWidth = arcWidth;
		this.arcHeight = arcHeight;
	}

	public final void paint(int x, int y, int width, int height, Graphics graphics) {
		graphics.setColor(this.color);
		graphics.fillRoundRect(x, y, width, height, this.arcWidth, this.arcHeight);
	}

	/**
	 * Leaves every field at zero until read fills them.
	 */
	public FilledRoundRect() {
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

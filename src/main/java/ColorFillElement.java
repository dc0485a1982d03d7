/*
 * Fills a box with one colour, computed from a ColorSource on the first paint and cached;
 * streaming keeps the colour, the source and the resolved flag.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ColorFillElement extends Drawable {

	private ColorSource colorSource;
	private boolean resolved;
	private int color;

	public ColorFillElement(ColorSource colorSource) {
		this.colorSource = colorSource;
		this.resolved = false;
	}

	public ColorFillElement(){}

	public final void paint(int x, int y, int w, int h, Graphics g) {
		// resolve the color once, then drop the source
		if (!this.resolved) {
			this.color = this.colorSource.compute();
			this.resolved = true;
			this.colorSource = null;
		}
		g.setColor(this.color);
		g.fillRect(x, y, w, h);
	}
	
	/**
	 * Fields are read in exactly the order write() emits them.
	 */
	public final void read(DataInputStream dis) throws IOException {
		super.read(dis);
		this.color = dis.readInt();
		this.colorSource = (ColorSource)Serializer.readObject(dis);
		this.resolved = dis.readBoolean();
	}

	public final void write(DataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeInt(color);
		Serializer.writeObject(this.colorSource, dos);
		dos.writeBoolean(this.resolved);
	}
}

/*
 * Draws a coloured rectangular outline within a box, thickened by inset rectangles, and streams
 * the colour after the inherited fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BorderElement extends Primitive {
	private int color;
	
	public BorderElement(int x, int y) {
		this.color = 0x00000000;
		this.strokeWidth = 1;
	}
	
	public final void paint(int x, int y, int w, int h, Graphics g) {
		// drawRect covers w+1 by h+1 pixels, so the decrement keeps the outline inside the box.
		w -= 1;
		h -= 1;
		g.setColor(this.color);
		g.drawRect(x, y, w, h);
		// draw nested rectangles for thicker strokes
		if(this.strokeWidth > 1){
			int thickness = this.strokeWidth - 1;
			while(thickness > 0){
				// Example: w 10 becomes 9, and strokeWidth 3 adds widths 5 then 7, inset by 2 then
				// 1.
				g.drawRect(x + thickness, y + thickness, w - (thickness << 1), h - (thickness << 1));
				thickness--;
			}
		}
	}

	public BorderElement() {}
	
	public final void read(DataInputStream dis) throws IOException {
		super.read(dis);
		this.color = dis.readInt();
	}

	public final void write(DataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeInt(this.color);
	}
}

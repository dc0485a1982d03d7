/*
 * Base for shapes painted into a rectangle; it stores strokeWidth as one int, which subclasses
 * write before their own fields and read back in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Primitive implements Persistable {
	public int strokeWidth = 1;

	public abstract void paint(int x, int y, int width, int height,
	        Graphics graphics);

	public void read(DataInputStream dis) throws IOException {
		strokeWidth = dis.readInt();
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeInt(strokeWidth);
	}
}

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base type for persistable items that paint into a region.
 */
public abstract class Drawable implements Persistable {
    /**
     * Persisted as a 4-byte int. Subclasses that override read or write must keep it in the same
     * place on both sides.
     */
    public int index = 0;

    public abstract void paint(int left, int top, int width, int height, Graphics g);

    /** Default is no action. */
    public void update() {

    }

    public void read(final DataInputStream in) throws IOException {
        index = in.readInt();
    }

    public void write(final DataOutputStream out) throws IOException {
        out.writeInt(index);
    }
}

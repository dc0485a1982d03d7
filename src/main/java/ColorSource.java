import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A persistable colour value used by styles. PropertyTable.getInteger caches the computed value
 * in cachedValue.
 */
public final class ColorSource implements Persistable {
	public Integer cachedValue;
	private int rgb;
	private boolean alpha;

	public ColorSource() {
	}

	/**
	 * @param rgb the colour
	 * @param alpha whether the top byte of rgb is kept as alpha
	 */
	public ColorSource(int rgb, boolean alpha) {
		this.rgb = rgb;
		this.alpha = alpha;
	}

	/** Returns the colour. */
	public int compute() {
		return alpha ? rgb : rgb & 0xFFFFFF;
	}

	public void read(DataInputStream in) throws IOException {
		rgb = in.readInt();
		alpha = in.readBoolean();
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(rgb);
		out.writeBoolean(alpha);
	}
}

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class that encapsulates formatting information for rendering text in an
 * item.
 */
public final class TextFormat implements Persistable {
    /** Formatting style. */
    public int type;

    /** Formatting value. */
    private int value;

    /**
     * Construct a new text format of the specified type with a value of 0.
     * 
     * @param type the formatting type
     */
    public TextFormat(final int type) {
        this(type, 0);
    }

    /**
     * Construct a new text format of the specified type and value.
     * 
     * @param type the formatting type
     * @param foreground the formatting value
     */
    public TextFormat(final int type, final int foreground) {
        this.type = type;
        // The foreground argument is stored as value.
        value = foreground;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public final String toString() {
        return "[TextFormat type=" + type + ",value=" + value + "]";
    }

    /**
     * Leaves both fields at 0 until read fills them.
     */
    public TextFormat() {

    }

    /* (non-Javadoc)
     * @see Persistable#read(java.io.DataInputStream)
     */
    public final void read(final DataInputStream in) throws IOException {
        // Two 4-byte ints, type then value. This order must mirror write.
        type = in.readInt();
        value = in.readInt();
    }

    /* (non-Javadoc)
     * @see Persistable#write(java.io.DataOutputStream)
     */
    public final void write(final DataOutputStream out) throws IOException {
        out.writeInt(type);
        out.writeInt(value);
    }
}

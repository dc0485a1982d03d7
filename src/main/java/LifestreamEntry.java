import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A Lifestream entry consists of a lead-in image and text describing
 * the data this item represents.
 */
public final class LifestreamEntry implements Persistable {
    /** The record ID for this entry. */
    public String entryId;

    /** The date/time for this lifestream entry. */
    public long datetime;

    /** (Optional) Features, text and images that may be interpreted to mark-up this lifestream.entry. */
    public Object[] markup;

    /** Image icon. */
    public Icon icon;

    /**
     * Construct a lifestream log entry.
     * @param id The record identifier
     * @param datetime The lifestream entry's associated date and time
     * @param icon (Optional) An Icon to show with this mark-up.
     * @param markup (Optional) The features, text and images that should be displayed with this icon
     */
	public LifestreamEntry(final String id, final long datetime, final Icon icon, final Object[] markup) {
		// Cache the incoming guid as our identifier
		entryId = id;

		this.datetime = datetime;

		// The array is kept as passed, so later changes to it show in this entry.
		this.markup = markup;

		this.icon = icon;
	}

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public final String toString() {
        // Prints one line per markup element. Strings are quoted, and other objects use their own
        // toString. Without markup the braces stay empty.
        StringBuffer out = new StringBuffer("Lifestream[ID=").append(entryId).append(", datetime=").append(datetime).append(", markup={\n");

        int i = 0;
        while (markup != null && i < markup.length) {
            // Print an object
            if (markup[i] instanceof String) {
                out.append("    \"").append(markup[i]).append('"').append('\n');
            }
            else {
                out.append("    ").append(markup[i]).append('\n');
            }
            i++;
        }

        return out.append("}, icon=").append(icon).append("]\n").toString();
    }

    /**
     * Default constructor.
     */
    public LifestreamEntry() {

    }

    /* (non-Javadoc)
     * @see Persistable#read(java.io.DataInputStream)
     */
    public final void read(final DataInputStream in) throws IOException {
        // Order must mirror write: the 8-byte datetime, then icon, entryId and markup through
        // Serializer.
        datetime = in.readLong();
        icon = (Icon) Serializer.readObject(in);
        entryId = (String) Serializer.readObject(in);
        markup = (Object[]) Serializer.readObject(in);
    }

    /* (non-Javadoc)
     * @see Persistable#write(java.io.DataOutputStream)
     */
    public final void write(final DataOutputStream out) throws IOException {
        out.writeLong(datetime);
        Serializer.writeObject(icon, out);
        Serializer.writeObject(this.entryId, out);
        Serializer.writeObject(markup, out);
    }
}

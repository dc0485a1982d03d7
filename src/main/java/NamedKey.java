/*
 * Stores a key of a long id plus two optional strings, with value equality over all three and a
 * stream form for persistence. equals and hashCode use the same fields and treat null strings
 * alike, so equal keys hash equally.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A key made of an id, a name and a label.
 */
public final class NamedKey implements Persistable {
    public long id;

    public String name;

    public String label;

    public final int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves, e.g. id 4294967297
        // (high 1, low 1) gives 0.
        final int code = (int) (id ^ (id >>> 32));
        return ((31 + code) * 31 + (name == null ? 0 : name.hashCode())) * 31 + (label == null ? 0 : label.hashCode());
    }

    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NamedKey)) {
            return false;
        }

        // Compare every field from this structure
        final NamedKey key = (NamedKey) o;
        if (key.id != id) {
            return false;
        }
        // Two null names match; a null and a non-null name do not.
        if (name == null ? key.name != null : !name.equals(key.name)) {
            return false;
        }
        if (label == null ? key.label != null : !label.equals(key.label)) {
            return false;
        }
        return true;
    }

    public final void read(final DataInputStream in) throws IOException {
        // The order must mirror write exactly, since the stream carries no field tags.
        id = in.readLong();
        name = (String) Serializer.readObject(in);
        label = (String) Serializer.readObject(in);
    }

    public final void write(final DataOutputStream out) throws IOException {
        out.writeLong(id);
        Serializer.writeObject(name, out);
        Serializer.writeObject(label, out);
    }
}

/*
 * Holds one setting as a flag plus key, extra and value strings. Equality and hashing cover all
 * four fields, and a read/write pair handles storage. write emits key, enabled, value and extra in
 * that order, and read consumes them in the same order, so the two must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persistable data holder for a setting.
 */
public final class SettingEntry implements Persistable {
    public boolean enabled;
    public String key;
    public String extra;
    public String value;

    public SettingEntry(boolean enabled, String key, String extra, String value) {
        this.enabled = enabled;
        this.key = key;
        this.extra = extra;
        this.value = value;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.key == null) ? 0 : key.hashCode());
        // 1231 and 1237 are the constants Boolean.hashCode uses for true and false.
        result = prime * result + (enabled ? 1231 : 1237);
        result = prime * result + ((this.value == null) ? 0 : value.hashCode());
        result = prime * result + ((this.extra == null) ? 0 : extra.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        // Exact class check, so only SettingEntry objects can be equal.
        if (getClass() != obj.getClass())
            return false;

        SettingEntry other = (SettingEntry) obj;
        if (this.key == null) {
            if (other.key != null)
                return false;
        } else if (!key.equals(other.key))
            return false;

        if (this.enabled != other.enabled)
            return false;

        if (this.value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;

        if (this.extra == null) {
            if (other.extra != null)
                return false;
        } else if (!extra.equals(other.extra))
            return false;

        return true;
    }

    /**
     * Empty instance for read to fill; fields start as false or null.
     */
    public SettingEntry() {
    }

    public void read(DataInputStream di) throws IOException {
        key = (String) Serializer.readObject(di);
        // enabled is written as a raw boolean, not through Serializer, so it can't be null and
        // takes one byte in the stream.
        enabled = di.readBoolean();
        value = (String) Serializer.readObject(di);
        extra = (String) Serializer.readObject(di);
    }

    public void write(DataOutputStream out) throws IOException {
        Serializer.writeObject(key, out);
        out.writeBoolean(enabled);
        Serializer.writeObject(value, out);
        Serializer.writeObject(extra, out);
    }
} // SettingEntry

/*
 * Converts a graph of values into a stream of type-tagged bytes and back again. writeObject writes
 * each value's tag, then its payload, and recurses into the elements of containers. readObject
 * reads the tag and takes the same branch, so a stream reads back correctly only when its layout
 * matches exactly what writeObject produced. Both methods depend on the shared tag constants. A
 * reader must consume values in the same order the writer emitted them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes and reads tagged objects: a type byte, then the value. Vector, Object[] and Hashtable
 * nest to any depth. A Persistable is stored as its class name and its own write, and is read back
 * through its public no-argument constructor. Other types are refused with an IOException.
 */
public final class Serializer {
    /**
     * Each value begins with one of these tags, and readObject switches on the same constants. A
     * new type needs an unused tag and a branch in both methods.
     */
    private static final byte NULL = 0;
    private static final byte STRING = 1;
    private static final byte INTEGER = 2;
    private static final byte LONG = 3;
    private static final byte BYTE = 4;
    private static final byte BOOLEAN = 5;
    private static final byte FLOAT = 6;
    private static final byte DATE = 7;
    private static final byte VECTOR = 8;
    private static final byte HASHTABLE = 9;
    private static final byte ARRAY = 10;
    private static final byte PERSISTABLE = 11;

    private Serializer() {
    }

    /**
     * The instanceof checks run in order, and the first branch that matches decides the tag.
     */
    public static void writeObject(Object o, DataOutputStream out) throws IOException {
        if (o == null) {
            out.writeByte(NULL);
        } else if (o instanceof String) {
            out.writeByte(STRING);
            // writeUTF stores a two-byte length followed by modified UTF-8, so a string whose
            // encoding exceeds 65535 bytes throws UTFDataFormatException.
            out.writeUTF((String) o);
        } else if (o instanceof Integer) {
            out.writeByte(INTEGER);
            out.writeInt(((Integer) o).intValue());
        } else if (o instanceof Long) {
            out.writeByte(LONG);
            out.writeLong(((Long) o).longValue());
        } else if (o instanceof Byte) {
            out.writeByte(BYTE);
            out.writeByte(((Byte) o).byteValue());
        } else if (o instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean(((Boolean) o).booleanValue());
        } else if (o instanceof Float) {
            out.writeByte(FLOAT);
            out.writeFloat(((Float) o).floatValue());
        } else if (o instanceof Date) {
            out.writeByte(DATE);
            // A Date is stored as its millisecond time and comes back as new Date(long).
            out.writeLong(((Date) o).getTime());
        } else if (o instanceof Vector) {
            Vector v = (Vector) o;
            out.writeByte(VECTOR);
            // The count comes before the elements so the reader knows how many to read. For
            // example, a Vector holding "a" and null is written as 8, 2, then 1 "a", then 0.
            out.writeInt(v.size());
            for (int i = 0; i < v.size(); i++) {
                writeObject(v.elementAt(i), out);
            }
        } else if (o instanceof Hashtable) {
            Hashtable h = (Hashtable) o;
            out.writeByte(HASHTABLE);
            out.writeInt(h.size());
            // Each key is written immediately before its value; the reader puts the pairs back in
            // that order.
            for (Enumeration e = h.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                writeObject(key, out);
                writeObject(h.get(key), out);
            }
        } else if (o instanceof Object[]) {
            // Any reference array matches this branch, for example a String[], but it is read back
            // as a plain Object[].
            Object[] a = (Object[]) o;
            out.writeByte(ARRAY);
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                writeObject(a[i], out);
            }
        } else if (o instanceof Persistable) {
            out.writeByte(PERSISTABLE);
            // The class name is written first so readObject can create an instance before calling
            // its read. Whatever write produces must be exactly what read consumes.
            out.writeUTF(o.getClass().getName());
            ((Persistable) o).write(out);
        } else {
            throw new IOException("Cannot serialize " + o.getClass().getName());
        }
    }

    public static Object readObject(DataInputStream in) throws IOException {
        // At the end of the stream, readByte throws EOFException.
        byte tag = in.readByte();
        switch (tag) {
            case NULL:
                return null;
            case STRING:
                return in.readUTF();
            case INTEGER:
                return new Integer(in.readInt());
            case LONG:
                return new Long(in.readLong());
            case BYTE:
                return new Byte(in.readByte());
            case BOOLEAN:
                return new Boolean(in.readBoolean());
            case FLOAT:
                return new Float(in.readFloat());
            case DATE:
                return new Date(in.readLong());
            case VECTOR: {
                int n = in.readInt();
                // The count from the stream sets the initial capacity of the new container.
                Vector v = new Vector(n);
                for (int i = 0; i < n; i++) {
                    v.addElement(readObject(in));
                }
                return v;
            }
            case HASHTABLE: {
                int n = in.readInt();
                Hashtable h = new Hashtable(n);
                for (int i = 0; i < n; i++) {
                    Object key = readObject(in);
                    h.put(key, readObject(in));
                }
                return h;
            }
            case ARRAY: {
                Object[] a = new Object[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = readObject(in);
                }
                return a;
            }
            case PERSISTABLE: {
                String name = in.readUTF();
                Persistable p;
                try {
                    // The class must be found by name and must have a public no-argument
                    // constructor. Any failure here, including a failed cast to Persistable, is
                    // rethrown as an IOException that names the class.
                    p = (Persistable) Class.forName(name).newInstance();
                } catch (Exception e) {
                    throw new IOException("Cannot create " + name + ": " + e.toString());
                }
                p.read(in);
                return p;
            }
            default:
                // The tag is unknown, so the stream cannot be read any further.
                throw new IOException("Unknown type tag " + tag);
        }
    }
}

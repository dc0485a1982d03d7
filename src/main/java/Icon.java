import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An Icon is a graphic that's either an image referenced by id or
 * a map tile at a given zoom level.
 */
public final class Icon implements Persistable {
    /** Whether this is a static image or a dynamic map. */
    private byte kind;

    // (MAP) Dynamic maps are constructed from x/y/z tile images
    // ---------------------------------------------------------

    /** Tile x index. */
    int x;

    /** Tile y index. */
    int y;

    /** Map zoom level used to calculate tile x/y values. */
    byte zoom;

    // (IMAGE) Static images contain a unique id
    // -----------------------------------------

    /** Image id. This is 0 if this is a dynamic map. */
    long id;

    // (BOTH) These properties are valid on both images and maps
    // ---------------------------------------------------------

    /** Icon width (px). */
    int width;

    /** Icon height (px). */
    int height;

    /** The type of icon. */
    byte type;

    /**
     * Instantiate as a proxy for an image.
     * @param id THe image's id key
     * @param width The image width in pixels
     * @param height The image height in pixels
     * @param type The type of image
     */
    public Icon(final long id, final int width, final int height, final byte type) {
        // kind 0 marks an image. The map constructor uses 1.
        this.kind = 0;
        this.id = id;
        this.width = width;
        this.height = height;
        this.type = type;
    }

    /**
     * Instantiate as a geo-tile.
     * @param x Tile x index
     * @param y Tile y index
     * @param zoom The ZoomLevel used to calculate the tile indices for the specified x/y
     */
    public Icon(final int x, final int y, final byte zoom) {
        this.kind = 1;
        this.x = x;
        this.y = y;
        this.zoom = zoom;

        // The compact stream form carries no size or type for map tiles, so these fixed values are
        // restored on every construction.
        width = 64;
        height = 64;
        type = 50;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public final String toString() {
        String out = "";
        if (kind == 0) {
            out += "Image, id=" + id + ", type=" + type;
        }
        else {
            out += "Map, x=" + x + ", y=" + y + ", z=" + zoom;
        }
        out += ", width=" + width + ", height=" + height;
        return out;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public final int hashCode() {
        // Hashes a subset of the fields that equals compares, so equal icons always hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + height;
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + width;
        result = prime * result + x;
        result = prime * result + y;
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Icon)) {
            return false;
        }

        // kind is not compared. Icons whose other fields all match are equal whatever their kind.
        final Icon other = (Icon) obj;
        if (height != other.height) {
            return false;
        }
        if (id != other.id) {
            return false;
        }
        if (type != other.type) {
            return false;
        }
        if (width != other.width) {
            return false;
        }
        if (x != other.x) {
            return false;
        }
        if (y != other.y) {
            return false;
        }
        if (zoom != other.zoom) {
            return false;
        }
        return true;
    }

    /**
     * Reads an Icon instance from a data stream.
     * @param dis
     * @throws IOException
     */
    public static Icon fromStream(final DataInputStream dis) throws IOException {
        Icon out;
        // Any non-zero kind byte reads as a map. Java evaluates arguments left to right, so the
        // reads follow stream order: id, width, height, type.
        if (dis.readByte() == 0) {
            out = new Icon(dis.readLong(), dis.readInt(), dis.readInt(), dis.readByte());
        }
        else {
            out = new Icon(dis.readInt(), dis.readInt(), dis.readByte());
        }

        return out;
    }

    /**
     * Writes this icon in the compact form read by {@link #fromStream(DataInputStream)}.
     * Stream failures are rethrown unchecked.
     */
    public final void writeChecked(final DataOutputStream out) {
        // Compact form: an image is 1+8+4+4+1 = 18 bytes and a map is 1+4+4+1 = 10 bytes. This is
        // not the layout used by write, so the two cannot be mixed.
        try {
            out.writeByte(kind);
            if (kind == 0) {
                out.writeLong(id);
                out.writeInt(width);
                out.writeInt(height);
                out.writeByte(type);
            }
            else {
                out.writeInt(x);
                out.writeInt(y);
                out.writeByte(zoom);
            }
        }
        catch (final Throwable ex) {
            // Writing it as a throw lets the compiler see that the method ends here. The original
            // throwable, checked or not, reaches the caller unchanged.
            throw rethrow(ex);
        }
    }

    public Icon() {

    }

    /* (non-Javadoc)
     * @see Persistable#read(java.io.DataInputStream)
     */
    public final void read(final DataInputStream in) throws IOException {
        // Full form of 27 bytes holding every field regardless of kind. The order must mirror
        // write.
        height = in.readInt();
        id = in.readLong();
        kind = in.readByte();
        type = in.readByte();
        width = in.readInt();
        x = in.readInt();
        y = in.readInt();
        zoom = in.readByte();
    }

    /* (non-Javadoc)
     * @see Persistable#write(java.io.DataOutputStream)
     */
    public final void write(final DataOutputStream out) throws IOException {
        out.writeInt(height);
        out.writeLong(id);
        out.writeByte(kind);
        out.writeByte(type);
        out.writeInt(width);
        out.writeInt(x);
        out.writeInt(y);
        out.writeByte(zoom);
    }

    /** Throws the given throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast is unchecked and erased, so nothing is converted at run time and checked
        // exceptions escape without a throws clause.
        throw (T) thrown;
    }
}

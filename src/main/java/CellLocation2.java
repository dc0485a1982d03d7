/*
 * Holds one cell-based location: a description and geographic position, metadata such as
 * timestamp, signal strength and accuracy, several byte-sized settings, and the cell's network
 * identifiers as strings. Every field is a nullable object, so absent values survive copying,
 * comparison and storage as null. The copy constructor, equals, hashCode, read and write each
 * cover the same fourteen fields. read and write must visit those fields in the same order for a
 * written record to load back. Fields are public and mutable, so changing one after using the
 * object as a hash key changes its hash.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * holds cell location information
 */
public final class CellLocation2 implements Persistable {
    //// User Visible Data
    public String description;    // description of the location
    /**
     * Compared with GeoPosition.equals and hashed with its hashCode; the copy constructor gives
     * each copy a new GeoPosition.
     */
    public GeoPosition position;    // geographic position

    //// Metadata
    public Long timestamp;
    /**
     * Boxed so that null can mean the value is absent; a null field compares equal only to null.
     */
    public Float signalStrength;
    public Integer accuracy;

    /**
     * Small settings stored as Byte; this class only copies, compares and serializes them and
     * gives them no meaning.
     */
    public Byte kind;
    public Byte sharing;
    public Byte placeSize;
    public Byte zoom;
    public Byte mapSize;

    /**
     * Network identifiers are kept as strings and compared with String.equals, so "01" and "1"
     * count as different.
     */
    public String cellId;
    public String lac;
    public String mcc, mnc;

    //// Constructors
    public CellLocation2() {
    }

    /**
     * Constructs a copy of the specified location.
     *
     * @param l The location object to copy.
     */
    public CellLocation2(CellLocation2 l) {
        // Requires l to be non-null. Strings and wrapper values are immutable, so sharing them
        // links nothing. Only position gets a new GeoPosition built from l's.
        cellId = l.cellId;
        position = new GeoPosition(l.position);
        description = l.description;
        lac = l.lac;
        mnc = l.mnc;
        mcc = l.mcc;
        signalStrength = l.signalStrength;
        placeSize = l.placeSize;
        mapSize = l.mapSize;
        zoom = l.zoom;
        timestamp = l.timestamp;
        accuracy = l.accuracy;
        sharing = l.sharing;
        kind = l.kind;
    }

    /**
     * Lists every field for debugging; null fields print as "null" through string concatenation.
     */
    public String toString() {
        return "[Location: "
                + " Cell ID: " + cellId + ", Position: " + position
                + ", description: " + description
                + ", lac: " + lac + ", mnc: " + mnc + ", mcc: " + mcc
                + ", signalStrength: " + signalStrength + ", placeSize: " + placeSize + ", mapSize: " + mapSize
                + ", timestamp: " + timestamp + ", zoom: " + zoom + ", accuracy: " + accuracy + ", sharing: " + sharing
                + "]";
    }

    /**
     * Folds each field into a running value with multiplier 31, counting null as 0. It covers the
     * same fields equals compares, so equal objects hash alike. Example: accuracy 5 with the next
     * field null gives 31*1+5 = 36, then 31*36+0 = 1116. Larger values overflow int and wrap,
     * which still yields a usable hash.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((accuracy == null) ? 0 : accuracy.hashCode());
        result = prime * result + ((cellId == null) ? 0 : cellId.hashCode());
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((lac == null) ? 0 : lac.hashCode());
        result = prime * result + ((mapSize == null) ? 0 : mapSize.hashCode());
        result = prime * result + ((mcc == null) ? 0 : mcc.hashCode());
        result = prime * result + ((mnc == null) ? 0 : mnc.hashCode());
        result = prime * result + ((placeSize == null) ? 0 : placeSize.hashCode());
        result = prime * result + ((position == null) ? 0 : position.hashCode());
        result = prime * result + ((sharing == null) ? 0 : sharing.hashCode());
        result = prime * result + ((kind == null) ? 0 : kind.hashCode());
        result = prime * result + ((signalStrength == null) ? 0 : signalStrength.hashCode());
        result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());
        result = prime * result + ((zoom == null) ? 0 : zoom.hashCode());
        return result;
    }

    /**
     * Two locations are equal only when all fourteen fields match pairwise. A field added to the
     * class must also be added here, in hashCode, and in the copy constructor, read and write.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        // Because the class is final, instanceof here accepts exactly CellLocation2 objects.
        if (!(obj instanceof CellLocation2))
            return false;

        CellLocation2 other = (CellLocation2) obj;
        // Each block below runs the same null-safe test: both null passes, one null fails,
        // otherwise the field's own equals decides.
        if (accuracy == null) {
            if (other.accuracy != null)
                return false;
        } else if (!accuracy.equals(other.accuracy))
            return false;

        if (cellId == null) {
            if (other.cellId != null)
                return false;
        } else if (!cellId.equals(other.cellId))
            return false;

        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;

        if (lac == null) {
            if (other.lac != null)
                return false;
        } else if (!lac.equals(other.lac))
            return false;

        if (mapSize == null) {
            if (other.mapSize != null)
                return false;
        } else if (!mapSize.equals(other.mapSize))
            return false;

        if (mcc == null) {
            if (other.mcc != null)
                return false;
        } else if (!mcc.equals(other.mcc))
            return false;

        if (mnc == null) {
            if (other.mnc != null)
                return false;
        } else if (!mnc.equals(other.mnc))
            return false;

        if (placeSize == null) {
            if (other.placeSize != null)
                return false;
        } else if (!placeSize.equals(other.placeSize))
            return false;

        if (position == null) {
            if (other.position != null)
                return false;
        } else if (!position.equals(other.position))
            return false;

        if (sharing == null) {
            if (other.sharing != null)
                return false;
        } else if (!sharing.equals(other.sharing))
            return false;

        if (kind == null) {
            if (other.kind != null)
                return false;
        } else if (!kind.equals(other.kind))
            return false;

        if (signalStrength == null) {
            if (other.signalStrength != null)
                return false;
        } else if (!signalStrength.equals(other.signalStrength))
            return false;

        if (timestamp == null) {
            if (other.timestamp != null)
                return false;
        } else if (!timestamp.equals(other.timestamp))
            return false;

        if (zoom == null) {
            if (other.zoom != null)
                return false;
        } else if (!zoom.equals(other.zoom))
            return false;

        return true;
    }

    /**
     * Reads the fields in the exact order write emits them, alphabetical by name. A stream holding
     * another type at some position fails with ClassCastException at that cast, after the earlier
     * fields have already been overwritten.
     */
    public void read(DataInputStream di) throws IOException {
        accuracy = (Integer) Serializer.readObject(di);
        cellId = (String) Serializer.readObject(di);
        description = (String) Serializer.readObject(di);
        kind = (Byte) Serializer.readObject(di);
        lac = (String) Serializer.readObject(di);
        mapSize = (Byte) Serializer.readObject(di);
        mcc = (String) Serializer.readObject(di);
        mnc = (String) Serializer.readObject(di);
        placeSize = (Byte) Serializer.readObject(di);
        position = (GeoPosition) Serializer.readObject(di);
        sharing = (Byte) Serializer.readObject(di);
        signalStrength = (Float) Serializer.readObject(di);
        timestamp = (Long) Serializer.readObject(di);
        zoom = (Byte) Serializer.readObject(di);
    }

    /**
     * Writes the fields in alphabetical name order through Serializer, nulls included. Changing
     * the order here and in read makes records written earlier load into the wrong fields or fail.
     */
    public void write(DataOutputStream out) throws IOException {
        Serializer.writeObject(accuracy, out);
        Serializer.writeObject(cellId, out);
        Serializer.writeObject(description, out);
        Serializer.writeObject(kind, out);
        Serializer.writeObject(lac, out);
        Serializer.writeObject(mapSize, out);
        Serializer.writeObject(mcc, out);
        Serializer.writeObject(mnc, out);
        Serializer.writeObject(placeSize, out);
        Serializer.writeObject(position, out);
        Serializer.writeObject(sharing, out);
        Serializer.writeObject(signalStrength, out);
        Serializer.writeObject(timestamp, out);
        Serializer.writeObject(zoom, out);
    }
} // CellLocation2

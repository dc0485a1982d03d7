/*
 * Builds one request for several LoadableImages and fills each image from the response. The
 * constructor sorts the images into two maps: images of icon type 50 are keyed by their Icon, and
 * all others by their numeric id. write sends one record per map entry, and read then consumes one
 * response record per entry, hands the data to the matching image and removes that entry. Because
 * read empties the maps, write has to come first. The destroy methods act on whatever is still
 * pending.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * A request that fetches the data of several LoadableImages and passes
 * it to them.
 */
public final class ImageLoader extends Request implements LoadListener {

    /**
     * Requests the given images.
     * 
     * @param images a set of image descriptions that will be requested together
     */
    public ImageLoader(LoadableImage[] images) {
        super();

        pendingById = new ObjectHashMap();
        pendingByKey = new ObjectHashMap();

        for ( int i = images.length - 1; i >= 0; --i ) {
            LoadableImage pi = images[i];
            Icon icon = pi.dataSource;
            // Type 50 icons are keyed by the Icon itself; read looks them up with a new Icon built
            // from x, y and zoom.
            if ( 50 == icon.type ) {
                pendingByKey.put( icon, pi );
            } else {
                // The id is boxed as a Long, matching the new Long(readLong()) lookup in read.
                pendingById.put( new Long( icon.id ), pi );
            }
        }

        // The request reports to itself, and onResult does nothing.
        super.callback = this;
    }

    final ObjectHashMap pendingById; // <long, LoadableImage>
    final ObjectHashMap pendingByKey; // <Icon, LoadableImage>

    /**
     * Being volatile, a change made on another thread is seen by the loop in read, which stops
     * consuming records.
     */
    volatile boolean cancelled = false;

    public final void write(DataOutputStream out) throws IOException {
        // Write images we know the ID of
        ElementIterator it = pendingById.iterator();
        while ( it.hasNext() ) {
            LoadableImage pi = (LoadableImage) pendingById.get( it.next() );
            // An id record is 13 bytes: a type byte, a long id, and short width and height.
            writeType( out, pi );

            Icon icon = pi.dataSource;
            out.writeLong( icon.id );
            out.writeShort( icon.width );
            out.writeShort( icon.height );
        }

        // Write images without ID
        it = pendingByKey.iterator();
        while ( it.hasNext() ) {
            LoadableImage pi = (LoadableImage) pendingByKey.get( it.next() );
            writeType( out, pi );

            Icon icon = pi.dataSource;
            // A key record is 10 bytes: a type byte, int x, int y and a byte zoom.
            out.writeInt( icon.x );
            out.writeInt( icon.y );
            out.writeByte( icon.zoom );
        }
    }

    /**
     * Destroys the cancelled images of this request.
     */
    void destroyCancelled() {
        destroyPending( pendingById );
        destroyPending( pendingByKey );
    }

    /**
     * Destroys all pending images that have been cancelled and removes
     * them from the given map.
     */
    private static void destroyPending(ObjectHashMap pending) {
        // The keys are taken as an array first, so entries can be removed by key during the loop.
        Object[] keys = pending.keys();
        for ( int i = 0; i < keys.length; ++i ) {
            LoadableImage pi = (LoadableImage) pending.get( keys[i] );
            if ( pi.isCancelled() ) {
                // destroy the image - it's no longer listened to
                pi.destroy( (byte) 10,
                        "LoadableImage.destroy() called. Download prevented by RequestImage." );
                pending.remove( keys[i] );
            }
        }
    }

    private static void writeType(DataOutputStream out, LoadableImage pi) throws IOException {
        Icon icon = pi.dataSource;
        // Maps the icon type to the wire type byte. Types 10, 20 and 30 all send 0. Any other type
        // writes no byte.
        switch ( icon.type ) {
            case 10:
                out.writeByte( 0 );
                break;
            case 20:
            case 30:
                out.writeByte( 0 );
                break;
            case 40:
                out.writeByte( 1 );
                break;
            case 50:
                out.writeByte( 2 );
                break;
            case 60:
                out.writeByte( 4 );
                break;
            case 70:
                out.writeByte( 3 );
                break;
            default:
                break;
        }
    }

    /**
     * Fills each pending image with data.
     */
    public final Object read(DataInputStream in) throws FormatException, NonCompliantResponseException, IOException {
        // One response record is expected per pending image. For example, two images by id and one
        // by key make three records.
        int count = pendingById.size + pendingByKey.size;

        while ( count > 0 && !cancelled ) {
            // Types 0, 1, 3 and 4 carry a long id, and type 2 carries x, y and zoom. Any other
            // byte ends reading with NonCompliantResponseException.
            switch ( in.readByte() ) {
                case 0:
                case 1:
                case 3:
                case 4:
                    Long id = new Long( in.readLong() );
                    readImageData( in, (LoadableImage) pendingById.get( id ) );
                    pendingById.remove( id );
                    break;
                case 2:
                    Icon key = new Icon( in.readInt(), in.readInt(), in.readByte() );
                    readImageData( in, (LoadableImage) pendingByKey.get( key ) );
                    pendingByKey.remove( key );
                    break;
                default:
                    throw new NonCompliantResponseException();
            }
            --count;
        }
        // If a cancel stopped the loop while images were still pending, this throws instead of
        // returning null.
        if ( cancelled &&
                (pendingById.size > 0 || pendingByKey.size > 0) ) {
            throw new FormatException();
        }
        return null;
    }

    /**
     * Reads length-prefixed image data and passes it to the image.
     */
    private static void readImageData(DataInputStream in, LoadableImage pi) throws IOException {
        int len = in.readInt();
        // A negative length prefix is rejected before any allocation.
        if ( len < 0 ) {
            throw new IOException( "Problem retrieving image data from server (invalid length)." );
        }

        // the buffer grows with the data actually received
        byte[] chunk = new byte[Math.min( len, 4096 )];
        // The chunk is at most 4096 bytes. For example, len 10000 reads 4096, 4096 and then 1808
        // bytes.
        ByteArrayOutputStream data = new ByteArrayOutputStream( chunk.length );

        int readCount = 0;
        int readTotal = 0;
        // Reading stops at end of stream or at exactly len bytes. The min in the read call keeps
        // it from reading into the next record.
        while ( -1 != readCount && readTotal != len ) {
            readCount = in.read( chunk, 0, Math.min( chunk.length, len - readTotal ) );
            if ( -1 != readCount ) {
                data.write( chunk, 0, readCount );
                readTotal += readCount;
            }
        }
        // A stream that ends early gives fewer than len bytes, and this throws EOFException.
        if ( readTotal != len ) {
            throw new EOFException( "Problem retrieving image data from server (unexpected EOF)." );
        }

        pi.load( data.toByteArray() );
    }

    public final void onResult(Object result) {
    }

    /**
     * Destroys all pending images.
     */
    public final synchronized void destroy(byte errorCode, String errorDesc) {
        // Destroys every image still in either map but removes none of them.
        ElementIterator it = pendingById.iterator();
        while ( it.hasNext() ) {
            LoadableImage pi = (LoadableImage) pendingById.get( it.next() );
            pi.destroy( errorCode, errorDesc );
        }
        it = pendingByKey.iterator();
        while ( it.hasNext() ) {
            LoadableImage pi = (LoadableImage) pendingByKey.get( it.next() );
            pi.destroy( errorCode, errorDesc );
        }
    }

    protected final boolean shouldAbort() {
        return true;
    }

    public final String toString() {
        // The text lists the dataSource of every pending image, id entries first.
        String s = "[RequestImage{";
        Object[] v = pendingById.values();
        for ( int i = 0; i < v.length; i++ ) {
            s += "  " + ((LoadableImage) v[i]).dataSource;
        }
        v = pendingByKey.values();
        for ( int i = 0; i < v.length; i++ ) {
            s += "  " + ((LoadableImage) v[i]).dataSource;
        }
        s += "}]";
        return s;
    }
}

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A Persistable is an object that can save and restore its state
 * to a stream. The order and type of the objects serialized should
 * maintain consistency.
 */
public interface Persistable {
    /**
     * Write this state to the provided output stream.
     * 
     * @param out
     *            Stream to accept written state
     * @exception IOException
     *                if a problem occurs accessing the provided stream
     */
    void write(DataOutputStream out) throws IOException;

    /**
     * Read this state from the provided input stream.
     * 
     * @param in
     *            Stream to read state from
     * @exception IOException
     *                if a problem occurs accessing the provided stream
     */
    void read(DataInputStream in) throws IOException;
}

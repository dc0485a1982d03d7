/*
 * Wraps another InputStream and hands every read and skip to it unchanged. Each positive byte
 * count goes to countBytes, which adds it to a running total and, unless the connection is
 * suspended, reports it to the connection's owner. Marking is not supported.
 */
import java.io.IOException;
import java.io.InputStream;

/**
* Special InputStream that reports the bytes read to a progress bar
*/
public final class ProgressInputStream extends InputStream {
	private final InputStream source;

	private WrappedHttpConnection progress;
	private int bytesRead = 0;
	private final int total;

	public ProgressInputStream(InputStream source, WrappedHttpConnection listener){
		this.source = source;
		this.progress = listener;

		// Read once at construction, so the listener must already be non-null.
		total = (int)progress.getLength();
	}

	// InputStream methods
	public final int read() throws IOException{
		int data = source.read();
		// At end of stream read() returns -1, so only a real byte counts as one.
		if(data >= 0){
			countBytes(1);
		}
		return data;
	}

	public final int read(byte[] buffer) throws IOException{
		int data = source.read(buffer);
		// Neither -1 at end of stream nor 0 for an empty buffer is counted.
		if(data > 0){
			countBytes(data);
		}
		return data;
	}

	public final int read(byte[] buffer, int offset, int length) throws IOException{
		int data = source.read(buffer, offset, length);
		if(data > 0){
			countBytes(data);
		}
		return data;
	}

	public final long skip(long n) throws IOException{
		long data = source.skip(n);
		if(data > 0){
			countBytes((int)data);
		}
		return data;
	}

	public final boolean markSupported(){
		return false;
	}

	// Delegated methods
	public final int available() throws IOException{
		return source.available();
	}

	public final void close() throws IOException{
		source.close();
	}

	// Class methods
	private void countBytes(int b){
		this.bytesRead += b;

		// Checked on every call: bytes read while suspended still raise bytesRead but are never
		// reported.
		if(!progress.suspended){
			progress.owner.reportBytes(b);
		}
	}
}

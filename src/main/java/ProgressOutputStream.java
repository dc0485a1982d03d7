import java.io.IOException;
import java.io.OutputStream;

/**
 * Special OutputStream that reports the bytes written to the connection's owner
 */
public final class ProgressOutputStream extends OutputStream {
	private final OutputStream target;

	private final WrappedHttpConnection progress;

	public ProgressOutputStream(OutputStream target, WrappedHttpConnection listener){
		this.target = target;
		this.progress = listener;
	}

	// OutputStream methods
	public final void write(int data) throws IOException{
		target.write(data);
		countBytes(1);
	}

	public final void write(byte[] buffer, int offset, int length) throws IOException{
		target.write(buffer, offset, length);
		countBytes(length);
	}

	// Delegated methods
	public final void flush() throws IOException{
		target.flush();
	}

	public final void close() throws IOException{
		target.close();
	}

	// Class methods
	private void countBytes(int b){
		// Nothing is reported while the connection is suspended.
		if(!progress.suspended){
			progress.owner.reportBytes(b);
		}
	}
}

/**
 * Signals an id the protocol does not recognize; the message carries that id.
 */
public final class UnknownIdException extends ProtocolException {
	public UnknownIdException(int id) {
		super(new StringBuffer().append("Unknown id ").append(id).toString());
	}
}

import org.xmlpull.v1.XmlPullParserException;

/**
 * Signals a response that does not follow the protocol. It is the pull parser's checked
 * exception, so the parser can throw it from the steps it overrides.
 */
public class ProtocolException extends XmlPullParserException {
    public ProtocolException(String message) {
        super(message);
    }
}

import org.xmlpull.v1.XmlPullParserException;

/**
 * Exception signalling a non-compliant server response encoding.
 */
public final class NonCompliantResponseException extends XmlPullParserException {
    public NonCompliantResponseException() {
        // Always uses the same fixed message; takes no arguments.
        super("NonCompliant server response encoding.");
    }
}

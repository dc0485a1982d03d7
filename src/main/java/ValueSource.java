import java.io.IOException;
import java.io.InputStream;

import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * WBXML pull parser for responses: kXML2's WbxmlParser under the names the requests use. After
 * each step the current event, element name and text can be read from the public fields.
 * Event types: 1 end of document, 2 start tag, 3 end tag, 4 text.
 */
public class ValueSource extends WbxmlParser {

    /** Header every response must start with: WBXML 1.3, unknown public id, UTF-8. */
    private static final byte[] HEADER = { 3, 1, 106 };

    /** Current event type. */
    public int eventType;
    /** Name of the current element, null on text. */
    public String tagName;
    /** Text of the current text event. */
    public String text;

    private InputStream input;

    /** Sets a table of a code page: type 0 tags, 1 attribute starts, 2 attribute values. */
    public final void setNames(int page, int type, String[] table) {
        switch (type) {
            case 0:
                setTagTable(page, table);
                break;
            case 1:
                setAttrStartTable(page, table);
                break;
            default:
                setAttrValueTable(page, table);
                break;
        }
    }

    /** Sets the attribute-start table of a code page. */
    public final void formatValue(int page, String[] table) {
        setAttrStartTable(page, table);
    }

    /** Sets the attribute-value table of a code page. */
    public final void formatPlain(int page, String[] table) {
        setAttrValueTable(page, table);
    }

    /**
     * Checks the document header and reads the string table.
     * @throws NonCompliantDtdException for another WBXML version or public id
     * @throws NonCompliantResponseException for another charset
     */
    public final void readFrom(InputStream in, String encoding) throws XmlPullParserException, IOException {
        input = in;
        int version = readByte();
        int publicId = readByte();
        if (HEADER[0] != version || HEADER[1] != publicId) {
            throw new NonCompliantDtdException((byte) version, publicId);
        }
        if (HEADER[2] != readByte()) {
            throw new NonCompliantResponseException();
        }
        // kXML2 reads the header itself, so it first gets the checked bytes again.
        setInput(new InputStream() {
            private int replayed = 0;

            public int read() throws IOException {
                if (replayed < HEADER.length) {
                    return HEADER[replayed++];
                }
                return input.read();
            }
        }, encoding);
    }

    public int next() throws XmlPullParserException, IOException {
        return update(super.next());
    }

    public int nextToken() throws XmlPullParserException, IOException {
        return update(super.nextToken());
    }

    /** Value of the attribute, "" for a flag attribute, or null if it is absent. */
    public final String getAttribute(String namespace, String name) {
        return getAttributeValue(namespace, name);
    }

    /** Throws unless the current event has the given type, namespace and name. */
    public final void expect(int type, String namespace, String name) throws XmlPullParserException, IOException {
        require(type, namespace, name);
    }

    /** Reads the text of the current element and moves to its end tag. */
    public final String getElementText() throws XmlPullParserException, IOException {
        return nextText();
    }

    /**
     * Reads the data of an extension or opaque token.
     * @throws UnknownIdException if id is not an extension or opaque token
     */
    public Object getProperty(int id) throws UnknownIdException, IOException {
        try {
            return super.parseWapExtension(id);
        } catch (XmlPullParserException e) {
            throw new UnknownIdException(id);
        }
    }

    /** Turns the data of an extension token into the text of an attribute value. */
    protected String formatValue(int id, Object data) {
        return super.resolveWapExtension(id, data);
    }

    /** Next byte of the input; end of input throws. */
    protected final int readByte() throws IOException {
        int b = input.read();
        if (-1 == b) {
            throw new IOException("Unexpected EOF");
        }
        return b;
    }

    public final Object parseWapExtension(int id) throws IOException, XmlPullParserException {
        return getProperty(id);
    }

    protected final String resolveWapExtension(int id, Object data) {
        return formatValue(id, data);
    }

    private int update(int type) {
        eventType = type;
        tagName = getName();
        text = getText();
        return type;
    }
}

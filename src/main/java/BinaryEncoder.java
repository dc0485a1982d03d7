import java.io.IOException;
import java.io.OutputStream;

import org.kxml2.wap.WbxmlSerializer;

/**
 * WBXML writer for request bodies: kXML2's WbxmlSerializer under the names the requests use.
 * Attributes whose value is the empty string are flags: the attribute name carries the value.
 */
public final class BinaryEncoder extends WbxmlSerializer {

    /** Tag table of a code page; token = index + 5. */
    public final void setTags(int page, String[] names) {
        setTagTable(page, names);
    }

    /** Attribute-start table of a code page; token = index + 5. */
    public final void setAttributes(int page, String[] names) {
        setAttrStartTable(page, names);
    }

    /** Attribute-value table of a code page; token = index + 0x85. */
    public final void setEnums(int page, String[] values) {
        setAttrValueTable(page, values);
    }

    public final void writeTo(OutputStream out, String encoding) throws IOException {
        setOutput(out, encoding);
    }

    /** Writes the document header (version, public id, charset). */
    public final void setEncoding(String encoding) throws IOException {
        startDocument(encoding, null);
    }

    public final void startElement(String namespace, String name) throws IOException {
        startTag(namespace, name);
    }

    /**
     * Adds an attribute to the element just started. A null value writes no attribute.
     */
    public final void writeAttribute(String name, String value) throws IOException {
        if (null != value) {
            attribute("", name, value);
        }
    }

    public final void writeText(String text) throws IOException {
        text(text);
    }

    /** Closes the innermost open element. */
    public final void endElement() throws IOException {
        endTag(null, null);
    }

    /** Writes the string table and the buffered body. */
    public final void finish() throws IOException {
        endDocument();
    }
}

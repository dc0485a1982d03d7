import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlSerializer;

/**
 * WBXML writer for request bodies: kXML2's WbxmlSerializer, except that it leaves out an attribute
 * whose value is null. Attributes whose value is the empty string are flags: the attribute name
 * carries the value.
 */
public final class FeedSerializer extends WbxmlSerializer {

    /**
     * Adds an attribute to the element just started. A null value writes no attribute.
     */
    public final XmlSerializer attribute(String namespace, String name, String value) {
        if (null != value) {
            super.attribute(namespace, name, value);
        }
        return this;
    }
}

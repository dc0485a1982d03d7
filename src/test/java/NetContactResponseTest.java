/*
 * Builds response bodies in the client's WBXML wire format with kXML2's WbxmlSerializer and hands
 * the bytes to a ContactRequest to read. setUp opens the document plus the clientfeed and response
 * tags, and each test writes its own children with start and end. clientReads then closes those
 * two outer tags, ends the document and parses the result. A test must therefore balance its own
 * tags, or clientReads closes the wrong ones. Each test checks either the parsed records or the
 * StatusException that reading throws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlPullParserException;

/** Responses in the wire format, written the way a server with kXML2 writes them. */
public class NetContactResponseTest {

    private ByteArrayOutputStream body;
    private WbxmlSerializer server;

    @Before
    public void setUp() throws Exception {
        NetFeedRequestTest.freshSettings();
        body = new ByteArrayOutputStream();
        server = new WbxmlSerializer();
        // Page 0 carries the protocol's tags, attribute starts and value tokens, and page 1 the
        // HTML tags and palette keys; the reader must decode with the same tables for the tokens
        // to match.
        server.setTagTable(0, ProtocolStrings.tagNames);
        server.setAttrStartTable(0, ProtocolStrings.attributeNames);
        server.setAttrValueTable(0, ProtocolStrings.enumNames);
        server.setTagTable(1, ProtocolStrings.htmlTags);
        server.setAttrStartTable(1, ProtocolStrings.paletteKeys);
        server.setOutput(body, "UTF-8");
        server.startDocument("UTF-8", null);
        start("clientfeed");
        start("response", "timestamp", "1700000000");
    }

    /** Starts a tag with attribute name/value pairs. */
    private void start(String name, String... attributes) throws Exception {
        server.startTag("", name);
        // The varargs are name/value pairs, so their count must be even; an odd count reads one
        // past the end of the array.
        for (int i = 0; i < attributes.length; i += 2) {
            server.attribute("", attributes[i], attributes[i + 1]);
        }
    }

    private void end() throws Exception {
        // A WBXML end token carries no tag name, so empty names are enough here.
        server.endTag("", "");
    }

    private Object clientReads() throws Exception {
        return clientReads(new ContactRequest());
    }

    private Object clientReads(ContactRequest request) throws Exception {
        // The first end closes response and the second closes clientfeed, the two tags left open
        // by setUp.
        end();
        end();
        server.endDocument();
        return request.read(
                new DataInputStream(new ByteArrayInputStream(body.toByteArray())));
    }

    @Test
    public void contactsParseIntoRecords() throws Exception {
        // An attribute name such as user_TRUE with an empty value is written as a single
        // attribute-start token from the table; the reader turns it into a flag, as the asserts on
        // user below show.
        start("contact", "uid", "u1", "status_OK", "", "user_TRUE", "", "gmtoffset", "3600");
        start("data", "type", "FN"); server.text("Alice Smith"); end();
        start("image", "id", "1001", "type_PROFILE_PICTURE", ""); end();
        start("presence", "availability_BUSY", "", "timestamp", "1700000001");
        start("location", "lat", "51.5", "long", "-0.12"); server.text("London"); end();
        start("message", "iconid", "7"); server.text("At work"); end();
        end();
        end();
        // This contact's error status leaves it out of the batch, so the count below is 1.
        start("contact", "uid", "u2", "status_ERROR", ""); end();

        ImageBatch contacts = (ImageBatch) clientReads();

        assertEquals(1, contacts.count);
        ContactInfo alice = (ContactInfo) contacts.get(0);
        assertEquals("u1", alice.uid);
        assertEquals(Boolean.TRUE, alice.user);
        // Seconds on the wire become milliseconds: a gmtoffset of 3600 reads as 3600000, and a
        // timestamp of 1700000001 reads as 1700000001000.
        assertEquals(new Long(3600000L), alice.gmtOffset);
        String[] fullName = (String[]) alice.extras.get(0);
        assertEquals("FN", fullName[0]);
        assertEquals("Alice Smith", fullName[1]);
        assertEquals(new Icon(1001L, 0, 0, (byte) 10), alice.images.keys()[0]);
        assertEquals(new Byte((byte) 2), alice.availability);
        assertEquals(new Long(1700000001000L), alice.timestamp);
        assertEquals("London", alice.presenceLocation.description);
        assertEquals(51.5f, alice.presenceLocation.position.latitude, 0f);
        assertEquals("At work", alice.presenceMessage);
        assertEquals(new Long(7L), alice.presenceMessageIconId);
    }

    @Test
    public void errorInResponseBecomesStatusException() throws Exception {
        start("error", "id", "410");
        server.text("Account closed");
        end();
        try {
            clientReads();
            // This is reached only if read returns instead of throwing.
            fail();
        } catch (StatusException e) {
            assertEquals(new Integer(410), e.code);
            assertEquals("Account closed", e.message);
        }
    }

    /** A status message without text: the contact's other parts and the next contact still arrive. */
    @Test(timeout = 10000)
    public void emptyPresenceMessageKeepsTheRestOfTheResponse() throws Exception {
        start("contact", "uid", "u1", "status_OK", "");
        start("presence", "availability_BUSY", "");
        // The message gets an icon id but no text node before its end tag.
        start("message", "iconid", "7"); end();
        end();
        start("data", "type", "FN"); server.text("Alice Smith"); end();
        end();
        start("contact", "uid", "u2", "status_OK", ""); end();

        ImageBatch contacts = (ImageBatch) clientReads();

        assertEquals(2, contacts.count);
        ContactInfo alice = (ContactInfo) contacts.get(0);
        assertEquals(new Long(7L), alice.presenceMessageIconId);
        assertEquals("Alice Smith", ((String[]) alice.extras.get(0))[1]);
    }

    /** An address that is neither home nor work is read up to its closing tag. */
    @Test
    public void addressOfAnotherTypeIsReadToItsEnd() throws Exception {
        start("address");
        start("location", "lat", "1.5", "long", "2.5"); server.text("Cottage"); end();
        end();
        // The override skips the normal response parsing: it steps one event into the body and
        // calls parseAddress directly, so the parser's position afterwards can be checked.
        ContactRequest request = new ContactRequest() {
            protected Object parseResponse() throws StatusException, XmlPullParserException, IOException {
                xmlParser.next();
                parseAddress(new ContactInfo((String) null));
                // Event type 3 is XmlPullParser.END_TAG, so "3 address" means parseAddress stopped
                // on the address's own closing tag.
                return xmlParser.getEventType() + " " + xmlParser.getName();
            }
        };
        assertEquals("3 address", clientReads(request));
    }
}

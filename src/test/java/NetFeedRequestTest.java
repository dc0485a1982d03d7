/*
 * Writes feed requests to a byte array and reads them back through FeedParser into a flat text
 * form, so tests can match tags, attributes and text as plain strings. freshSettings must run
 * before anything touches Settings: it installs an emulator whose only working part is an
 * in-memory record store, then clears the Settings singleton so the next getInstance starts from
 * empty storage; NetDigestAuthTest calls it too. One test checks a contact request carrying a
 * presence push, one the responsesize attribute, and one that a failed presence send leaves the
 * enabled setting as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/** A request body written by FeedRequest, read back with the parser set up as FeedRequest.read does. */
public class NetFeedRequestTest {

    /** Settings lives in RMS: give it an empty in-memory store. */
    static void freshSettings() throws Exception {
        // A new store on each call, so records written by an earlier test do not carry over.
        final RecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            // In MIDP, 1 means the permission is allowed, so every permission check passes.
            public int checkPermission(String p) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
        // Clearing the private static instance has to come after the emulator swap, so that the
        // next getInstance reads from the new store.
        Field f = Settings.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        freshSettings();
    }

    /** The whole document as text: tags with their attributes in order, and text. */
    private static String parseBack(byte[] body) throws Exception {
        FeedParser p = new FeedParser();
        // Page 0 takes the protocol tables and page 1 the HTML tags and palette keys; these must
        // mirror the tables the request was written with, or tokens decode to other names.
        p.setTagTable(0, ProtocolStrings.tagNames);
        p.setAttrStartTable(0, ProtocolStrings.attributeNames);
        p.setAttrValueTable(0, ProtocolStrings.enumNames);
        p.setTagTable(1, ProtocolStrings.htmlTags);
        p.setAttrStartTable(1, ProtocolStrings.paletteKeys);
        p.setAttrValueTable(1, ProtocolStrings.noStrings);
        p.readFrom(new ByteArrayInputStream(body), "utf-8");
        StringBuffer doc = new StringBuffer();
        // Event codes follow XmlPullParser: 1 is END_DOCUMENT, 2 START_TAG and 3 END_TAG; every
        // other event is appended as its text.
        for (int event = p.next(); 1 != event; event = p.next()) {
            if (2 == event) {
                doc.append('<').append(p.getName());
                for (int i = 0; i < p.getAttributeCount(); i++) {
                    // Values are written unquoted, so an empty value shows as a bare "name=", as
                    // in mapping_INT= below.
                    doc.append(' ').append(p.getAttributeName(i)).append('=').append(p.getAttributeValue(i));
                }
                doc.append('>');
            } else if (3 == event) {
                doc.append("</").append(p.getName()).append('>');
            } else {
                doc.append(p.getText());
            }
        }
        return doc.toString();
    }

    @Test
    public void contactRequestWithPresencePushParsesBack() throws Exception {
        ContactRequest request = new ContactRequest();
        request.ids = new String[] { "7", "42" };
        // The cast picks the constructor that takes a String, passing null.
        ContactInfo me = new ContactInfo((String) null);
        // The byte 2 is expected to come out below as the availability_BUSY attribute.
        me.availability = new Byte((byte) 2);
        me.presenceLocation = new CellLocation2();
        me.presenceLocation.cellId = "6699";
        // 90000 ms is expected to come out as timestamp=90.
        me.presenceLocation.timestamp = new Long(90000L);
        me.presenceLocation.description = "Home";
        request.addSubRequest(new PresenceXmlWriter(me));

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        request.write(new DataOutputStream(body));
        String doc = parseBack(body.toByteArray());

        // The client element comes first and opens with its clientid attribute.
        assertTrue(doc, doc.startsWith("<clientfeed><client clientid="));
        // The spaces on both sides place clientver between other attributes of the same tag.
        assertTrue(doc, doc.contains(" clientver=" + Settings.VERSION + " "));
        assertTrue(doc, doc.contains(" mapping_INT=></client>"));
        // the push rides along before the request; its location timestamp is in seconds
        assertTrue(doc, doc.contains("</client><presence availability_BUSY=>"
                + "<location cellid=6699 timestamp=90>Home</location></presence>"));
        // The ids go in as 7 then 42, but the params are expected in reverse order, 42 first.
        assertTrue(doc, doc.endsWith("</presence><request action=CONTACT>"
                + "<param name=id>42</param><param name=id>7</param></request></clientfeed>"));
    }

    @Test
    public void requestAsksForTheGivenResponseSize() throws Exception {
        PresenceRequest request = PresenceRequest.presence();
        // 25 is expected verbatim as the responsesize attribute of the request tag.
        request.setResponseSize(25);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        request.write(new DataOutputStream(body));
        String doc = parseBack(body.toByteArray());
        assertTrue(doc, doc.contains("<request action=PRESENCE responsesize=25>"));
    }

    /** A presence request that fails to send leaves the setting as it was before the request. */
    @Test
    public void abortedPresenceRequestRestoresTheSetting() throws Exception {
        Settings settings = Settings.getInstance();
        settings.setEnabled(true);
        // The result of shouldRetry is ignored; only its effect on the setting is checked, once
        // from true and once from false, so restoring a fixed value would fail one of the two.
        PresenceRequest.presence().shouldRetry(new IOException("lost"));
        assertTrue(settings.isEnabled());
        settings.setEnabled(false);
        PresenceRequest.presence().shouldRetry(new IOException("lost"));
        assertFalse(settings.isEnabled());
    }
}

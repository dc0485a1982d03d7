/*
 * Runs the stub web service on a loopback port chosen by the system and drives it with plain
 * HttpURLConnection POSTs of a WBXML PROFILE request. The first, unsigned post is expected to get
 * 401 with a challenge, and that challenge then signs the same body twice: once with the seeded
 * user's password and once with a wrong one. The Digest header and the WBXML body are built here
 * without the client's code, so the test checks the server against RFC 2617 and the shared
 * protocol tables. A new server is started before each test and stopped after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlPullParser;

import stubserver.StubServer;

/**
 * The web-service stand-in (stubs/stubserver) on a free loopback port: a Digest-signed PROFILE
 * request of a seeded user is answered with that user's contact, a wrong password gets 401.
 */
public class ServerStubTest {

	/**
	 * Set in start for each test and stopped in stop.
	 */
	private StubServer server;
	private String url;

	@Before
	public void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		// Port 0 lets the system pick a free port; port() reports the one actually bound, and that
		// goes into the URL.
		server = StubServer.start("127.0.0.1", 0, new File("stubs/stubserver/seed.txt"));
		server.setQuiet(true);
		url = "http://127.0.0.1:" + server.port() + "/asynchandler.ashx";
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void signedRequestIsAnsweredAndWrongPasswordRefused() throws Exception {
		byte[] body = profileRequest();
		// post only buffers the body; getResponseCode sends the request and reads the status.
		HttpURLConnection c = post(body, null);
		assertEquals(401, c.getResponseCode());
		String challenge = c.getHeaderField("WWW-Authenticate");

		// The same body and challenge are reused, so only the Authorization header differs between
		// the two signed posts.
		c = post(body, authorization(challenge, "anna", "anna"));
		assertEquals(200, c.getResponseCode());
		assertEquals("Anna Baker", fullName(c.getInputStream()));

		c = post(body, authorization(challenge, "anna", "wrong"));
		assertEquals(401, c.getResponseCode());
		// A refused signed request is expected to carry a challenge as well.
		assertNotNull(c.getHeaderField("WWW-Authenticate"));
	}

	private HttpURLConnection post(byte[] body, String auth) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		// Output must be enabled before getOutputStream, which otherwise throws ProtocolException.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/vnd.syncml+wbxml");
		if (auth != null) c.setRequestProperty("Authorization", auth);
		c.getOutputStream().write(body);
		return c;
	}

	/** RFC 2617 Digest (MD5, qop=auth) as the client builds it, values read from the challenge. */
	private static String authorization(String challenge, String user, String password) throws Exception {
		// Only quoted parameters are read, so realm, nonce and opaque must be quoted in the
		// challenge.
		String realm = value(challenge, "realm"), nonce = value(challenge, "nonce"), opaque = value(challenge, "opaque");
		// nc and cnonce are fixed values, and uri repeats the path of url.
		String nc = "00000001", cnonce = "0a1b2c3d4e5f60718293a4b5c6d7e8f9", uri = "/asynchandler.ashx";
		// response = md5(HA1:nonce:nc:cnonce:auth:HA2), with HA1 = md5(user:realm:password) and
		// HA2 = md5(POST:uri).
		String response = md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:"
				+ md5("POST:" + uri));
		return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", cnonce=\"" + cnonce
				+ "\", uri=\"" + uri + "\", qop=auth, nc=" + nc + ", response=\"" + response + "\", opaque=\"" + opaque + "\"";
	}

	private static String value(String header, String name) {
		// Finds the first name=" and skips its two extra characters: realm="x" gives x. The name
		// must be present and its value quoted.
		int i = header.indexOf(name + "=\"") + name.length() + 2;
		return header.substring(i, header.indexOf('"', i));
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		// The text is taken as UTF-8 bytes, and each byte is printed as two lowercase hex digits,
		// so 0x0a becomes 0a.
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private static byte[] profileRequest() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WbxmlSerializer s = new WbxmlSerializer();
		// Only code page 0 is set up, since the request uses no HTML tags or palette keys.
		s.setTagTable(0, ProtocolStrings.tagNames);
		s.setAttrStartTable(0, ProtocolStrings.attributeNames);
		s.setAttrValueTable(0, ProtocolStrings.enumNames);
		s.setOutput(out, "utf-8");
		s.startDocument("utf-8", null);
		s.startTag("", "clientfeed");
		s.startTag("", "client");
		s.attribute("", "clientver", "0.0.155");
		s.endTag("", "client");
		s.startTag("", "request");
		s.attribute("", "action", "PROFILE");
		s.endTag("", "request");
		s.endTag("", "clientfeed");
		s.endDocument();
		return out.toByteArray();
	}

	/** The FN data field of the answer's contact. */
	private static String fullName(InputStream in) throws Exception {
		WbxmlParser p = new WbxmlParser();
		p.setTagTable(0, ProtocolStrings.tagNames);
		p.setAttrStartTable(0, ProtocolStrings.attributeNames);
		p.setAttrValueTable(0, ProtocolStrings.enumNames);
		// Page 1 is set up as well, so tokens from that page in the answer also decode.
		p.setTagTable(1, ProtocolStrings.htmlTags);
		p.setAttrStartTable(1, ProtocolStrings.paletteKeys);
		p.setInput(in, null);
		boolean inContact = false;
		for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
			if (ev != XmlPullParser.START_TAG) continue;
			// inContact stays true once any contact tag has been seen, so the first FN data after
			// it is taken.
			if ("contact".equals(p.getName())) inContact = true;
			if (inContact && "data".equals(p.getName()) && "FN".equals(p.getAttributeValue("", "type"))) return p.nextText();
		}
		// Reached only when the document ends with no FN data after a contact tag; the return
		// after fail never runs.
		fail("no contact with FN in the answer");
		return null;
	}
}

/*
 * Checks that DigestAuth answers a Digest challenge with an RFC 2617 qop=auth header, using the
 * RFC's own example challenge. A dynamic proxy stands in for HttpConnection: it reports a fixed
 * status and challenge, and records each request property in a table shared across calls. The
 * order of calls matters: configure on a 200 connection first sends no Authorization,
 * checkResponse on a 401 takes in the challenge, and only the configure calls after it sign. The
 * test recomputes the expected response with its own MD5 from the cnonce the client chose, then
 * signs once more to see the nonce count advance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

import org.junit.Test;

/** Digest authentication against the challenge of RFC 2617's example (the method is always POST). */
public class NetDigestAuthTest {

    /** A connection that answers with a status and headers and records the request headers. */
    private static HttpConnection connection(final int status, final String authenticate,
            final Hashtable sent) {
        // Every HttpConnection call lands in invoke, and methods not named there answer null; the
        // proxy turns that null into a NullPointerException for any other method with a primitive
        // result.
        return (HttpConnection) Proxy.newProxyInstance(HttpConnection.class.getClassLoader(),
                new Class[] { HttpConnection.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        String name = m.getName();
                        if (name.equals("getResponseCode")) return new Integer(status);
                        // The challenge is returned whatever header is asked for; on the 200
                        // connections it is null.
                        if (name.equals("getHeaderField")) return authenticate;
                        if (name.equals("getFile")) return "/dir/index.html";
                        // A later put under the same name replaces the earlier one, so sent holds
                        // the most recent Authorization.
                        if (name.equals("setRequestProperty")) sent.put(args[0], args[1]);
                        return null;
                    }
                });
    }

    private static String md5(String s) throws Exception {
        StringBuffer hex = new StringBuffer();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) {
            // OR-ing in 0x100 forces three hex digits, so substring(1) keeps two with a leading
            // zero: byte 0x0a gives 0x10a, then "10a", then "0a".
            hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
        }
        return hex.toString();
    }

    /** Value of name="value" or name=value in an Authorization header. */
    private static String field(String header, String name) {
        // The name must occur in the header, and the first match wins, so a name that ends another
        // one (nonce inside cnonce) depends on which of the two comes first.
        int start = header.indexOf(name + "=") + name.length() + 1;
        if ('"' == header.charAt(start)) {
            return header.substring(start + 1, header.indexOf('"', start + 1));
        }
        // An unquoted value runs to the next comma or to the end: "nc=00000001, cnonce" gives
        // "00000001".
        int end = header.indexOf(',', start);
        return header.substring(start, end < 0 ? header.length() : end);
    }

    @Test
    public void answersChallengeWithRfc2617Response() throws Exception {
        // Credentials are kept in Settings, so the store is emptied first and earlier tests'
        // values stay out.
        NetFeedRequestTest.freshSettings();
        Settings.getInstance().setCredentials("Mufasa", "Circle Of Life");
        DigestAuth auth = new DigestAuth(new HttpSyncWorker(new RequestQueue(), null));
        Hashtable sent = new Hashtable();

        auth.configure(connection(200, null, sent));
        assertNull(sent.get("Authorization"));

        // The 401 carries RFC 2617's example challenge, and checkResponse is expected to accept it
        // by returning true.
        assertTrue(auth.checkResponse(connection(401, "Digest realm=\"testrealm@host.com\", qop=\"auth\", "
                + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"",
                sent)));
        auth.configure(connection(200, null, sent));
        String header = (String) sent.get("Authorization");

        assertTrue(header, header.startsWith("Digest username=\"Mufasa\", realm=\"testrealm@host.com\", "
                + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\""));
        assertEquals("5ccc069c403ebaf9f0171e9517f40e41", field(header, "opaque"));
        assertEquals("00000001", field(header, "nc"));
        String cnonce = field(header, "cnonce");
        // HA1 = md5(user:realm:password), HA2 = md5(POST:path) with the path the proxy's getFile
        // gives, and response = md5(HA1:nonce:nc:cnonce:auth:HA2); cnonce is read back from the
        // header because the client chooses it.
        String expected = md5(md5("Mufasa:testrealm@host.com:Circle Of Life")
                + ":dcd98b7102dd2f0e8b11d0f600bfb0c093:00000001:" + cnonce + ":auth:"
                + md5("POST:/dir/index.html"));
        assertEquals(expected, field(header, "response"));

        // the next request under the same nonce counts on
        auth.configure(connection(200, null, sent));
        // nc is eight hex digits, so the second use of the same nonce reads 00000002.
        assertEquals("00000002", field((String) sent.get("Authorization"), "nc"));
    }
}

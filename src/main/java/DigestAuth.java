/*
 * Signs requests with HTTP digest authentication, learning the realm, nonce and opaque values from
 * 401 responses. checkResponse parses the WWW-Authenticate header and drives the worker's state
 * field to decide whether a request is sent again. configure uses the stored values to build the
 * Authorization header, and it adds nothing until a nonce has been seen, so requests go out
 * unsigned until a 401 has supplied one.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.HttpConnection;

/**
 * HTTP digest authentication handler
 */
public final class DigestAuth implements HttpHandler
{
    private final HttpSyncWorker worker;

    private Random random = new Random();

    private String nonce = null;
    /**
     * Counts the requests signed with the current nonce; it resets to 1 when a new nonce arrives
     * and goes up after each signing.
     */
    private int nonceCount = 1;
    private String opaque = null;
    private String realm = null;
    private int retriesLeft = 0;

    private static MD5Digest md5 = new MD5Digest();

    /**
     * Create new HTTP digest authentication handler
     * 
     * @param aWorker worker whose authentication state is tracked
     */
    public DigestAuth(HttpSyncWorker aWorker)
    {
        worker = aWorker;
    }

    /**
     * Change a HTTP request to a digest authentication protected request
     * 
     * @param aConnection request to sign
     */
    public final void configure(HttpConnection aConnection) throws IOException
    {
        String username = Settings.getInstance().getUserName();
        String password = Settings.getInstance().getPassword();

        if (null == nonce)
        {
            return;
        }

        /*
         * create additional parameters
         */
        String uri = aConnection.getFile();
        // nc is the count in hex, padded to 8 characters. The cnonce is built from four random
        // ints in hex, with the buffer padded to 8, 16, 24 and finally 32 characters.
        StringBuffer nc = StringUtil.padLeft(new StringBuffer(Integer.toHexString(nonceCount)), 8);
        StringBuffer cnonce = StringUtil.padLeft(new StringBuffer(Integer.toHexString(random.nextInt())), 8).append(Integer.toHexString(random.nextInt()));

        cnonce = StringUtil.padLeft(cnonce, 16).append(Integer.toHexString(random.nextInt()));
        cnonce = StringUtil.padLeft(cnonce, 24).append(Integer.toHexString(random.nextInt()));
        cnonce = StringUtil.padLeft(cnonce, 32);

        /*
         * calculate response hash
         */
        StringBuffer hash1 = new StringBuffer(username).append(':').append(realm).append(':').append(password);
        // The method is fixed as POST, so the signature matches only POST requests.
        StringBuffer hash = new StringBuffer("POST").append(':').append(uri);

        String a1 = StringUtil.toHex(digest(hash1.toString().getBytes()));
        String a2 = StringUtil.toHex(digest(hash.toString().getBytes()));

        // The response is MD5 of A1:nonce:nc:cnonce:auth:A2, where A1 is the hex MD5 of
        // user:realm:password and A2 is the hex MD5 of POST:uri.
        StringBuffer response = new StringBuffer(a1).append(':').append(nonce).append(':').append(nc).append(':').append(cnonce).append(':').append("auth").append(':').append(a2);

        String resp = StringUtil.toHex(digest(response.toString().getBytes()));

        /*
         * set reqeust property
         */
        aConnection.setRequestProperty("Authorization", new StringBuffer("Digest username=\"").append(username).append('"').append(", realm=\"").append(realm).append('"').append(", nonce=\"")
                .append(nonce).append('"').append(", cnonce=\"").append(cnonce).append('"').append(", uri=\"").append(uri).append('"').append(", qop=auth").append(", nc=").append(nc).append("")
                .append(", response=\"").append(resp).append("\"").append(", opaque=\"").append(opaque).append('"').toString());

        nonceCount++;
    }

    /**
     * 
     * @param aConnection answered request
     * @return true if the request should be sent again
     */
    public final boolean checkResponse(HttpConnection aConnection) throws IOException
    {
        if (aConnection.getResponseCode() == HttpConnection.HTTP_OK)
        {
            worker.state = 100;
            return false;
        }
        if (aConnection.getResponseCode() != HttpConnection.HTTP_UNAUTHORIZED)
        {
            return false;
        }

        /*
         * parse 401 UNAUTHORIZED response
         */
        String authenticate = aConnection.getHeaderField("WWW-Authenticate");

        if (null != authenticate)
        {
            TokenEnumerator tokenizer = new TokenEnumerator(authenticate, ' ');

            while (tokenizer.hasMore)
            {
                String token = tokenizer.nextToken();

                if (token.startsWith("realm"))
                {
                    // The offsets skip the name, the equals sign and the opening quote: 7
                    // characters for realm=" and nonce=", and 8 for opaque=". Each value ends at
                    // the next quote.
                    realm = token.substring(7, token.indexOf('"', 7));
                }
                else if (token.startsWith("nonce"))
                {
                    // Interning makes equal nonces the same object, so the reference comparison
                    // detects a nonce that is really new.
                    String nonceNew = token.substring(7, token.indexOf('"', 7)).intern();

                    if (nonceNew != this.nonce)
                    {
                        this.nonce = nonceNew;
                        new String(TextCodec.decode(nonce));
                        nonceCount = 1;
                    }
                }
                else if (token.startsWith("opaque"))
                {
                    opaque = token.substring(8, token.indexOf('"', 8));
                }
            }
        }

        // After a 200 the state is 100. A 401 in state 0 moves to 10 and resends once, and the
        // next 401 gives up and returns to 0. A 401 in state 100 moves to 10 with retriesLeft 2;
        // each further 401 decrements it and resends while it stays above 0, so there are two
        // resends in all. Any other state resets to 0 without resending.
        switch (worker.state)
        {
        case 0:
            worker.state = 10;

            retriesLeft = 0;
            return true;

        case 10:
            if (--retriesLeft <= 0)
            {
                retriesLeft = 0;
                worker.state = 0;
                return false;
            }
            return true;

        case 100:
            worker.state = 10;

            retriesLeft = 2;
            return true;

        default:
            worker.state = 0;
            return false;
        }
    }

    /**
     * Synchronized because all instances share one static MD5Digest. It is reset before use and
     * again after, so no state lingers.
     */
    private static synchronized byte[] digest(byte[] aData)
    {
        byte[] result = new byte[16];

        md5.reset();
        md5.update(aData, 0, aData.length);
        md5.finish();
        // The digest is the four MD5 state words written little-endian, 16 bytes in all.
        MD5Digest.writeWordLE(md5.stateA, result, 0);
        MD5Digest.writeWordLE(md5.stateB, result, 4);
        MD5Digest.writeWordLE(md5.stateC, result, 8);
        MD5Digest.writeWordLE(md5.stateD, result, 12);
        md5.reset();
        return result;
    }
}

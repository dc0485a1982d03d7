import java.io.IOException;
import java.io.InputStream;

import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * WBXML pull parser for responses: kXML2's WbxmlParser, with a check of the document header
 * (readFrom) and the protocol's extension tokens. Event types: 1 end of document, 2 start tag,
 * 3 end tag, 4 text.
 */
public final class FeedParser extends WbxmlParser implements ProtocolStrings {

    /** Header every response must start with: WBXML 1.3, unknown public id, UTF-8. */
    private static final byte[] HEADER = { 3, 1, 106 };

    private InputStream input;

    /**
     * Checks the document header and reads the string table.
     * @throws NonCompliantDtdException for another WBXML version or public id
     * @throws NonCompliantResponseException for another charset
     */
    public final void readFrom(InputStream in, String encoding) throws XmlPullParserException, IOException {
        input = in;
        int version = readByte();
        int publicId = readByte();
        if ( HEADER[0] != version || HEADER[1] != publicId ) {
            throw new NonCompliantDtdException( (byte) version, publicId );
        }
        if ( HEADER[2] != readByte() ) {
            throw new NonCompliantResponseException();
        }
        // kXML2 reads the header itself, so it first gets the checked bytes again.
        setInput( new InputStream() {
            private int replayed = 0;

            public int read() throws IOException {
                if ( replayed < HEADER.length ) {
                    return HEADER[replayed++];
                }
                return input.read();
            }
        }, encoding );
    }

    /**
     * Returns the first entry for which getAttributeValue gives a value, or null if none does or the
     * array is empty.
     */
    public final String firstAvailable(String[] exts) {
        for ( int i = 0; i < exts.length; ++i ) {
            if ( null != getAttributeValue( "", exts[i] ) ) {
                return exts[i];
            }
        }
        return null;
    }

    /**
     * Reads the data of an extension or opaque token.
     * @throws UnknownIdException if tid is not an extension or opaque token
     */
    public final Object parseWapExtension(int tid) throws UnknownIdException, IOException {
        switch ( tid ) {
            case Wbxml.EXT_T_0:
                return readVarLong();
            case Wbxml.EXT_T_1: {
                // reads a variable-length value, prints its low three bytes as MAJOR.MINOR.PATCH
                long version = readVarLong().longValue();

                String[] parts = new String[3];
                for ( int i = 0; i < 3; ++i ) {
                    // Byte i of version, with the lowest byte first.
                    parts[i] = Long.toString( (version >> (i << 3)) & 0xFF );
                }

                // 11 characters fit three numbers of up to 3 digits and two dots. Example:
                // 0x010203 prints "1.2.3".
                StringBuffer v = new StringBuffer( 11 );
                v.append( parts[2] ).append( '.' );
                v.append( parts[1] ).append( '.' );
                v.append( parts[0] );
                return v.toString();
            }
            default:
                try {
                    return super.parseWapExtension( tid );
                } catch ( XmlPullParserException e ) {
                    throw new UnknownIdException( tid );
                }
        }
    }

    /** Turns the data of an extension token into the text of an attribute value. */
    protected final String resolveWapExtension(int tid, Object data) {
        switch ( tid ) {
            case Wbxml.EXT_T_0:
                return ((Long) data).toString();
            case Wbxml.EXT_T_1:
                return (String) data;
            case Wbxml.OPAQUE:
                return formatObject( data );
            default:
                return formatObject( data );
        }
    }

    private static String formatObject(Object o) {
        if ( o instanceof byte[] ) {
            return StringUtil.toHex( (byte[]) o );
        } else {
            return "$(" + o + ")";
        }
    }

    /**
     * Big-endian groups of 7 bits, where a set high bit means more bytes follow. Example: 0x81
     * 0x00 gives 128.
     */
    private Long readVarLong() throws IOException {
        long x = 0;
        int b;
        do {
            b = readByte();
            x = (x << 7) | (b & 0x7F);
        } while ( 0 != (b & 0x80) );
        return new Long( x );
    }

    /** Next byte of the input; end of input throws. */
    private int readByte() throws IOException {
        int b = input.read();
        if ( -1 == b ) {
            throw new IOException( "Unexpected EOF" );
        }
        return b;
    }
}

import java.io.IOException;

public final class VersionProperty extends ValueSource implements ProtocolStrings {

    /**
     * Returns the first entry for which getAttribute gives a value, or null if none does or the
     * array is empty.
     */
    public final String firstAvailable(String[] exts) {
        for ( int i = 0; i < exts.length; ++i ) {
            if ( null != getAttribute( "", exts[i] ) ) {
                return exts[i];
            }
        }
        return null;
    }

    public final Object getProperty(int tid) throws UnknownIdException, IOException {
        switch ( tid ) {
            case 128:
                return readVarLong();
            case 129: {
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
                return super.getProperty( tid );
        }
    }

    protected final String formatValue(int tid, Object data) {
        switch ( tid ) {
            case 128:
                return ((Long) data).toString();
            case 129:
                return (String) data;
            case 195:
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
}

/**
 * String helpers for hex output.
 */
public final class StringUtil {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringUtil() {
    }

    /**
     * Inserts '0' characters at the front until the buffer is len long; a longer buffer is left
     * as it is. Returns the same buffer.
     */
    public static StringBuffer padLeft(StringBuffer sb, int len) {
        while (sb.length() < len) {
            sb.insert(0, '0');
        }
        return sb;
    }

    /**
     * Two lowercase hex digits per byte, e.g. {0x0f, (byte) 0xa0} gives "0fa0".
     */
    public static String toHex(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            sb.append(HEX_DIGITS[(data[i] >> 4) & 0x0f]);
            sb.append(HEX_DIGITS[data[i] & 0x0f]);
        }
        return sb.toString();
    }
}

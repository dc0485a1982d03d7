/*
 * Decodes Base64 by shifting each character's six-bit index into an accumulator and writing a byte
 * whenever eight bits are pending; bits left over after the last character are dropped.
 */
import java.io.ByteArrayOutputStream;

/**
 * Base64 decoding (RFC 2045 alphabet).
 */
public final class TextCodec {
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private TextCodec() {
    }

    /**
     * Decodes Base64 text. Characters outside the alphabet are skipped, and decoding stops at the
     * first '='.
     */
    public static byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        int bits = 0;
        int bitCount = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ('=' == c) {
                break;
            }
            int value = ALPHABET.indexOf(c);
            if (value < 0) {
                continue;
            }
            // Indexes 19 then 22 give bits 1238 and bitCount 12, so 4 bits stay pending and (1238
            // >> 4) & 0xff writes 77.
            bits = (bits << 6) | value;
            bitCount += 6;
            if (bitCount >= 8) {
                bitCount -= 8;
                out.write((bits >> bitCount) & 0xff);
            }
        }
        return out.toByteArray();
    }
}

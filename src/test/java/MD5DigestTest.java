import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MD5 that Digest authentication rests on, against the RFC 1321 test suite. */
public class MD5DigestTest {
	private static String md5(String text) {
		MD5Digest md5 = new MD5Digest();
		byte[] data = text.getBytes();
		md5.update(data, 0, data.length);
		md5.finish();
		byte[] result = new byte[16];
		MD5Digest.writeWordLE(md5.stateA, result, 0);
		MD5Digest.writeWordLE(md5.stateB, result, 4);
		MD5Digest.writeWordLE(md5.stateC, result, 8);
		MD5Digest.writeWordLE(md5.stateD, result, 12);
		StringBuilder hex = new StringBuilder();
		for (byte b : result)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	@Test
	public void hashesShortAndEmptyMessages() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"));
	}

	@Test
	public void hashesAcrossBlockBoundaries() {
		// 80 bytes: the length no longer fits in the first block's padding.
		assertEquals("57edf4a22be3c955ac49da2e2107b67a",
				md5("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
		// 56 bytes: the padding byte fills word 14, so the length needs a block of its own.
		assertEquals("31fcfb5165169eb55898e7e4cf34d19a",
				md5("abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcd"));
	}
}

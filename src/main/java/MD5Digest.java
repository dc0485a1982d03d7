/**
 * MD5 over 64-byte blocks. The caller feeds one 4-byte word at a time through processWord and
 * ends with processLength. The result is read from stateA..stateD, each written little-endian by
 * writeWordLE.
 */
public final class MD5Digest extends DigestBase {
	/**
	 * Running chaining values: reset loads the fixed start values, and each transform adds its
	 * block result into them.
	 */
	public int stateA, stateB, stateC, stateD;
	
	/**
	 * The current 64-byte block as 16 little-endian words; any word not yet filled stays zero,
	 * because reset and transform both clear the array.
	 */
	private int[] xBuf = new int[16];
	/**
	 * Number of words filled in xBuf, from 0 to 15 between calls, since reaching 16 runs
	 * transform, which sets it back to 0.
	 */
	private int xOff;

	public MD5Digest() {
		reset();
	}

	/**
	 * Takes one 32-bit word: it reads 4 bytes little-endian from idx; bytes 01 02 03 04 become
	 * 0x04030201.
	 */
	protected final void processWord(byte[] msg, int idx) {
		xBuf[xOff++] = (msg[idx] & 0xff) | ((msg[idx + 1] & 0xff) << 8)
		        | ((msg[idx + 2] & 0xff) << 16) | ((msg[idx + 3] & 0xff) << 24);
		if (xOff == 16)
			transform();
	}

	/**
	 * Puts the 64-bit length into the last two words, low half in word 14 and high half in word
	 * 15. If word 14 is already taken (xOff is 15), the current block is transformed first, so the
	 * length goes into a fresh zeroed block. This method does not itself transform the block that
	 * holds the length.
	 */
	protected final void processLength(long len) {
		if (xOff > 14)
			transform();
		xBuf[14] = (int) len;
		xBuf[15] = (int) (len >>> 32);
	}

	/**
	 * Writes v as four bytes, lowest first: 0x04030201 gives 01 02 03 04 at offset..offset+3; the
	 * byte cast keeps only the low 8 bits, so the signed shift on the last byte yields the same
	 * byte as an unsigned shift.
	 */
	public static void writeWordLE(int v, byte[] buf, int offset) {
		buf[offset++] = (byte) v;
		buf[offset++] = (byte) (v >>> 8);
		buf[offset++] = (byte) (v >>> 16);
		buf[offset] = (byte) (v >> 24);
	}

	/**
	 * After the base reset, restores the starting chaining values and drops any partly filled
	 * block.
	 */
	public final void reset() {
		super.reset();
		// init the state vars
		stateA = 0x67452301;
		stateB = 0xefcdab89;
		stateC = 0x98badcfe;
		stateD = 0x10325476;

		xOff = 0;
		for (int i = 0; i != xBuf.length; i++)
			xBuf[i] = 0;
	}

	/**
	 * Rotates x left by n bits, for n from 1 to 31; rotateLeft(0x80000001, 1) is 0x00000002 |
	 * 0x00000001 = 0x00000003.
	 */
	private static int rotateLeft(final int x, final int n) {
		return (x << n) | (x >>> (32 - n));
	}

	/**
	 * Bitwise select: each bit comes from y where x has a 1 and from z where x has a 0; x=0xF0,
	 * y=0xAA, z=0x55 gives 0xA0 | 0x05 = 0xA5.
	 */
	private static int choose(final int x, final int y, final int z) {
		return (x & y) | ((~x) & z);
	}

	/**
	 * Selects by z: each bit comes from x where z has a 1 and from y where z has a 0; x=0xF0,
	 * y=0xAA, z=0x0F gives 0x00 | 0xA0 = 0xA0.
	 */
	private static int majority(final int x, final int y, final int z) {
		return (x & z) | (y & (~z));
	}

	/**
	 * Mixes the 16 buffered words into the state in four groups of 16 steps. Each step adds one
	 * bitwise function, one message word and a fixed constant to a working register, rotates it,
	 * then adds the neighbouring register. Each group reads the words in its own order and uses
	 * its own rotations (7/12/17/22, 5/9/14/20, 4/11/16/23, 6/10/15/21).
	 */
	protected final void transform() {
		// do the steps, passing our state in and getting it back for later
		int _a = stateA, _b = stateB, _c = stateC, _d = stateD;
		// Each step uses the register the step before it updated, so the steps must run in this
		// order; every addition wraps modulo 2^32 through int overflow.
		_a = rotateLeft(_a + choose(_b, _c, _d) + xBuf[0] - 680876936, 7) + _b;
		_d = rotateLeft(_d + choose(_a, _b, _c) + xBuf[1] - 389564586, 12) + _a;
		_c = rotateLeft(_c + choose(_d, _a, _b) + xBuf[2] + 606105819, 17) + _d;
		_b = rotateLeft(_b + choose(_c, _d, _a) + xBuf[3] - 1044525330, 22) + _c;
		_a = rotateLeft(_a + choose(_b, _c, _d) + xBuf[4] - 176418897, 7) + _b;
		_d = rotateLeft(_d + choose(_a, _b, _c) + xBuf[5] + 1200080426, 12)
		        + _a;
		_c = rotateLeft(_c + choose(_d, _a, _b) + xBuf[6] - 1473231341, 17)
		        + _d;
		_b = rotateLeft(_b + choose(_c, _d, _a) + xBuf[7] - 45705983, 22) + _c;
		_a = rotateLeft(_a + choose(_b, _c, _d) + xBuf[8] + 1770035416, 7) + _b;
		_d = rotateLeft(_d + choose(_a, _b, _c) + xBuf[9] - 1958414417, 12) + _a;
		_c = rotateLeft(_c + choose(_d, _a, _b) + xBuf[10] - 42063, 17) + _d;
		_b = rotateLeft(_b + choose(_c, _d, _a) + xBuf[11] - 1990404162, 22)
		        + _c;
		_a = rotateLeft(_a + choose(_b, _c, _d) + xBuf[12] + 1804603682, 7)
		        + _b;
		_d = rotateLeft(_d + choose(_a, _b, _c) + xBuf[13] - 40341101, 12) + _a;
		_c = rotateLeft(_c + choose(_d, _a, _b) + xBuf[14] - 1502002290, 17)
		        + _d;
		_b = rotateLeft(_b + choose(_c, _d, _a) + xBuf[15] + 1236535329, 22)
		        + _c;
		// The second group takes words in steps of 5 from word 1: 1, 6, 11, 0, 5, 10, 15, 4, and
		// so on.
		_a = rotateLeft(_a + majority(_b, _c, _d) + xBuf[1] - 165796510, 5)
		        + _b;
		_d = rotateLeft(_d + majority(_a, _b, _c) + xBuf[6] - 1069501632, 9)
		        + _a;
		_c = rotateLeft(_c + majority(_d, _a, _b) + xBuf[11] + 643717713, 14)
		        + _d;
		_b = rotateLeft(_b + majority(_c, _d, _a) + xBuf[0] - 373897302, 20)
		        + _c;
		_a = rotateLeft(_a + majority(_b, _c, _d) + xBuf[5] - 701558691, 5)
		        + _b;
		_d = rotateLeft(_d + majority(_a, _b, _c) + xBuf[10] + 38016083, 9)
		        + _a;
		_c = rotateLeft(_c + majority(_d, _a, _b) + xBuf[15] - 660478335, 14)
		        + _d;
		_b = rotateLeft(_b + majority(_c, _d, _a) + xBuf[4] - 405537848, 20)
		        + _c;
		_a = rotateLeft(_a + majority(_b, _c, _d) + xBuf[9] + 568446438, 5) + _b;
		_d = rotateLeft(_d + majority(_a, _b, _c) + xBuf[14] - 1019803690, 9)
		        + _a;
		_c = rotateLeft(_c + majority(_d, _a, _b) + xBuf[3] - 187363961, 14)
		        + _d;
		_b = rotateLeft(_b + majority(_c, _d, _a) + xBuf[8] + 1163531501, 20)
		        + _c;
		_a = rotateLeft(_a + majority(_b, _c, _d) + xBuf[13] - 1444681467, 5)
		        + _b;
		_d = rotateLeft(_d + majority(_a, _b, _c) + xBuf[2] - 51403784, 9) + _a;
		_c = rotateLeft(_c + majority(_d, _a, _b) + xBuf[7] + 1735328473, 14)
		        + _d;
		_b = rotateLeft(_b + majority(_c, _d, _a) + xBuf[12] - 1926607734, 20)
		        + _c;

		// The third group uses the XOR of the other three registers and takes words in steps of 3
		// from word 5: 5, 8, 11, 14, 1, 4, and so on.
		_a = rotateLeft(_a + (_b ^ _c ^ _d) + xBuf[5] - 378558, 4) + _b;
		_d = rotateLeft(_d + (_a ^ _b ^ _c) + xBuf[8] - 2022574463, 11) + _a;
		_c = rotateLeft(_c + (_d ^ _a ^ _b) + xBuf[11] + 1839030562, 16) + _d;
		_b = rotateLeft(_b + (_c ^ _d ^ _a) + xBuf[14] - 35309556, 23) + _c;
		_a = rotateLeft(_a + (_b ^ _c ^ _d) + xBuf[1] - 1530992060, 4) + _b;
		_d = rotateLeft(_d + (_a ^ _b ^ _c) + xBuf[4] + 1272893353, 11) + _a;
		_c = rotateLeft(_c + (_d ^ _a ^ _b) + xBuf[7] - 155497632, 16) + _d;
		_b = rotateLeft(_b + (_c ^ _d ^ _a) + xBuf[10] - 1094730640, 23) + _c;
		_a = rotateLeft(_a + (_b ^ _c ^ _d) + xBuf[13] + 681279174, 4) + _b;
		_d = rotateLeft(_d + (_a ^ _b ^ _c) + xBuf[0] - 358537222, 11) + _a;
		_c = rotateLeft(_c + (_d ^ _a ^ _b) + xBuf[3] - 722521979, 16) + _d;
		_b = rotateLeft(_b + (_c ^ _d ^ _a) + xBuf[6] + 76029189, 23) + _c;
		_a = rotateLeft(_a + (_b ^ _c ^ _d) + xBuf[9] - 640364487, 4) + _b;
		_d = rotateLeft(_d + (_a ^ _b ^ _c) + xBuf[12] - 421815835, 11) + _a;
		_c = rotateLeft(_c + (_d ^ _a ^ _b) + xBuf[15] + 530742520, 16) + _d;
		_b = rotateLeft(_b + (_c ^ _d ^ _a) + xBuf[2] - 995338651, 23) + _c;

		// The fourth group uses c ^ (b | ~d) with the roles rotating, and takes words in steps of
		// 7 from word 0: 0, 7, 14, 5, 12, 3, and so on.
		_a = rotateLeft(_a + (_c ^ (_b | ~_d)) + xBuf[0] - 198630844, 6) + _b;
		_d = rotateLeft(_d + (_b ^ (_a | ~_c)) + xBuf[7] + 1126891415, 10) + _a;
		_c = rotateLeft(_c + (_a ^ (_d | ~_b)) + xBuf[14] - 1416354905, 15) + _d;
		_b = rotateLeft(_b + (_d ^ (_c | ~_a)) + xBuf[5] - 57434055, 21) + _c;
		_a = rotateLeft(_a + (_c ^ (_b | ~_d)) + xBuf[12] + 1700485571, 6) + _b;
		_d = rotateLeft(_d + (_b ^ (_a | ~_c)) + xBuf[3] - 1894986606, 10) + _a;
		_c = rotateLeft(_c + (_a ^ (_d | ~_b)) + xBuf[10] - 1051523, 15) + _d;
		_b = rotateLeft(_b + (_d ^ (_c | ~_a)) + xBuf[1] - 2054922799, 21) + _c;
		_a = rotateLeft(_a + (_c ^ (_b | ~_d)) + xBuf[8] + 1873313359, 6) + _b;
		_d = rotateLeft(_d + (_b ^ (_a | ~_c)) + xBuf[15] - 30611744, 10) + _a;
		_c = rotateLeft(_c + (_a ^ (_d | ~_b)) + xBuf[6] - 1560198380, 15) + _d;
		_b = rotateLeft(_b + (_d ^ (_c | ~_a)) + xBuf[13] + 1309151649, 21) + _c;
		_a = rotateLeft(_a + (_c ^ (_b | ~_d)) + xBuf[4] - 145523070, 6) + _b;
		_d = rotateLeft(_d + (_b ^ (_a | ~_c)) + xBuf[11] - 1120210379, 10) + _a;
		_c = rotateLeft(_c + (_a ^ (_d | ~_b)) + xBuf[2] + 718787259, 15) + _d;
		_b = rotateLeft(_b + (_d ^ (_c | ~_a)) + xBuf[9] - 343485551, 21) + _c;

		// add the output of round to this round, and prepare for the next
		// round
		stateA += _a;
		stateB += _b;
		stateC += _c;
		stateD += _d;

		// reset
		xOff = 0;
		// Clearing xBuf after each block keeps every unfilled word zero for the next block, which
		// the block that processLength fills depends on.
		for (int i = 0; i != xBuf.length; i++)
			xBuf[i] = 0;
	}
}

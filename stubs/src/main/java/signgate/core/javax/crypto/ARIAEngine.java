/*
 * Part of the stand-in for the outside crypto library signgate.core: the ARIA block
 * cipher, written from RFC 5794 since BouncyCastle 1.46 has none, as a BouncyCastle engine.
 */
package signgate.core.javax.crypto;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.KeyParameter;

class ARIAEngine implements BlockCipher
{
	private static final int[][] SB = new int[4][256];
	private static final byte[][] C = {
		hex("517cc1b727220a94fe13abe8fa9a6ee0"), hex("6db14acc9e21c820ff28b1d5ef5de2b0"), hex("db92371d2126e9700324977504e8c90e") };

	static {
		// SB1 is the AES S-box and SB3 its inverse; SB2(x) = B.x^247 + 0xE2 and SB4 its inverse
		// (RFC 5794 2.4.2, bit 0 the least significant).
		int[] rows = { 0x5e, 0x3d, 0xd7, 0x9d, 0x2c, 0x81, 0x5d, 0xd3 };
		for (int x = 0; x < 256; x++) {
			int inv = x == 0 ? 0 : pow(x, 254);
			int s1 = inv;
			for (int i = 1; i < 5; i++) s1 ^= ((inv << i) | (inv >> (8 - i))) & 0xff;
			s1 ^= 0x63;
			int p = x == 0 ? 0 : pow(x, 247), s2 = 0;
			for (int i = 0; i < 8; i++) {
				int bit = Integer.bitCount(rowBits(rows[i]) & p) & 1;
				s2 |= bit << i;
			}
			s2 ^= 0xe2;
			SB[0][x] = s1;
			SB[1][x] = s2;
			SB[2][s1] = x;
			SB[3][s2] = x;
		}
	}

	/** The row as written in the RFC, most significant bit first, turned to the LSB-first order. */
	private static int rowBits(int row)
	{
		return Integer.reverse(row) >>> 24;
	}

	private static int mul(int a, int b)
	{
		int r = 0;
		while (b != 0) {
			if ((b & 1) != 0) r ^= a;
			a <<= 1;
			if ((a & 0x100) != 0) a ^= 0x11b;
			b >>= 1;
		}
		return r;
	}

	private static int pow(int x, int e)
	{
		int r = 1;
		for (int i = 0; i < e; i++) r = mul(r, x);
		return r;
	}

	private static byte[] hex(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private byte[][] roundKeys;

	/**
	 * A parameter that is not a KeyParameter fails here with ClassCastException, whereas
	 * BouncyCastle's own engines, such as AESEngine, throw IllegalArgumentException.
	 */
	public void init(boolean forEncryption, CipherParameters params)
	{
		byte[] mk = ((KeyParameter)params).getKey();
		if (mk.length != 16 && mk.length != 24 && mk.length != 32) {
			throw new IllegalArgumentException("ARIA key must be 128, 192 or 256 bits");
		}
		int rounds = 12 + (mk.length - 16) / 4;
		int c = (mk.length - 16) / 8;
		byte[] kl = new byte[16], kr = new byte[16];
		System.arraycopy(mk, 0, kl, 0, 16);
		System.arraycopy(mk, 16, kr, 0, mk.length - 16);

		byte[][] w = new byte[4][];
		w[0] = kl;
		w[1] = xor(fo(w[0], C[c]), kr);
		w[2] = xor(fe(w[1], C[(c + 1) % 3]), w[0]);
		w[3] = xor(fo(w[2], C[(c + 2) % 3]), w[1]);

		int[] rot = { -19, -31, 61, 31, 19 };
		byte[][] ek = new byte[17][];
		for (int i = 0; i < 17; i++) {
			int j = i % 4;
			ek[i] = xor(w[j], rotl(w[(j + 1) % 4], rot[i / 4]));
		}
		roundKeys = new byte[rounds + 1][];
		if (forEncryption) {
			System.arraycopy(ek, 0, roundKeys, 0, rounds + 1);
		} else {
			roundKeys[0] = ek[rounds];
			for (int i = 1; i < rounds; i++) roundKeys[i] = a(ek[rounds - i]);
			roundKeys[rounds] = ek[0];
		}
	}

	public String getAlgorithmName()
	{
		return "ARIA";
	}

	public int getBlockSize()
	{
		return 16;
	}

	/**
	 * BouncyCastle's engines throw IllegalStateException before init, and DataLengthException when
	 * either buffer has fewer than 16 bytes from its offset. Here these cases fail only through
	 * the Java runtime: NullPointerException on roundKeys, or ArrayIndexOutOfBoundsException in
	 * the copies.
	 */
	public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
	{
		byte[] d = new byte[16];
		System.arraycopy(in, inOff, d, 0, 16);
		int n = roundKeys.length - 1;
		for (int i = 0; i < n - 1; i++) {
			d = (i % 2 == 0) ? fo(d, roundKeys[i]) : fe(d, roundKeys[i]);
		}
		d = xor(sl(xor(d, roundKeys[n - 1]), 2), roundKeys[n]);
		System.arraycopy(d, 0, out, outOff, 16);
		return 16;
	}

	public void reset()
	{
	}

	private static byte[] fo(byte[] d, byte[] rk)
	{
		return a(sl(xor(d, rk), 0));
	}

	private static byte[] fe(byte[] d, byte[] rk)
	{
		return a(sl(xor(d, rk), 2));
	}

	/** Substitution layer: SB1,SB2,SB3,SB4 repeated (type 1), or SB3,SB4,SB1,SB2 (type 2). */
	private static byte[] sl(byte[] x, int first)
	{
		byte[] y = new byte[16];
		for (int i = 0; i < 16; i++) y[i] = (byte)SB[(first + i) % 4][x[i] & 0xff];
		return y;
	}

	private static final int[][] A = {
		{3, 4, 6, 8, 9, 13, 14}, {2, 5, 7, 8, 9, 12, 15}, {1, 4, 6, 10, 11, 12, 15}, {0, 5, 7, 10, 11, 13, 14},
		{0, 2, 5, 8, 11, 14, 15}, {1, 3, 4, 9, 10, 14, 15}, {0, 2, 7, 9, 10, 12, 13}, {1, 3, 6, 8, 11, 12, 13},
		{0, 1, 4, 7, 10, 13, 15}, {0, 1, 5, 6, 11, 12, 14}, {2, 3, 5, 6, 8, 13, 15}, {2, 3, 4, 7, 9, 12, 14},
		{1, 2, 6, 7, 9, 11, 12}, {0, 3, 6, 7, 8, 10, 13}, {0, 3, 4, 5, 9, 11, 14}, {1, 2, 4, 5, 8, 10, 15} };

	/** Diffusion layer. */
	private static byte[] a(byte[] x)
	{
		byte[] y = new byte[16];
		for (int i = 0; i < 16; i++) {
			int v = 0;
			for (int j = 0; j < 7; j++) v ^= x[A[i][j]];
			y[i] = (byte)v;
		}
		return y;
	}

	private static byte[] xor(byte[] a, byte[] b)
	{
		byte[] y = new byte[16];
		for (int i = 0; i < 16; i++) y[i] = (byte)(a[i] ^ b[i]);
		return y;
	}

	/** 128-bit rotation to the left by n bits (to the right for negative n). */
	private static byte[] rotl(byte[] x, int n)
	{
		n = ((n % 128) + 128) % 128;
		int bytes = n / 8, bits = n % 8;
		byte[] y = new byte[16];
		for (int i = 0; i < 16; i++) {
			int hi = x[(i + bytes) % 16] & 0xff, lo = x[(i + bytes + 1) % 16] & 0xff;
			y[i] = (byte)((hi << bits) | (lo >>> (8 - bits)));
		}
		return y;
	}
}

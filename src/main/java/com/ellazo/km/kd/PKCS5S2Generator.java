/*
 * Derives key bytes, and optionally an IV, from a password with BouncyCastle's PBKDF2 generator.
 * Each call builds a fresh BouncyCastle generator from the stored password, salt and count, so
 * init must come first.
 */
package com.ellazo.km.kd;

import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;

/**
 * PKCS#5 scheme 2 (PBKDF2 with HMAC-SHA1); the IV follows the key in the derived bytes.
 */
public class PKCS5S2Generator extends KDParametersGenerator {
	public void init(String password, byte[] salt, int iterationCount) {
		// A null password becomes zero bytes. Each character keeps only its low byte, so 'Ā'
		// (U+0100) becomes 0x00.
		this.password = (password == null) ? new byte[0] : PKCS5PasswordToBytes(password.toCharArray());
		this.salt = salt;
		this.iterationCount = iterationCount;
	}

	private byte[] derive(int length) {
		PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator();
		gen.init(password, salt, iterationCount);
		// BouncyCastle takes the size in bits, hence the factor of 8: a 16-byte request asks for
		// 128 bits.
		return ((org.bouncycastle.crypto.params.KeyParameter)gen.generateDerivedParameters(length * 8)).getKey();
	}

	public CipherParameters generateDerivedParameters(int keySize) {
		return new KeyParameter(derive(keySize), 0, keySize);
	}

	public CipherParameters generateDerivedParameters(int keySize, int ivSize) {
		// One derivation covers both parts. For 16+16, bytes 0-15 are the key and bytes 16-31 the
		// IV; because PBKDF2 output for a shorter length is a prefix of a longer one, this key
		// equals the key-only result.
		byte[] dk = derive(keySize + ivSize);
		return new ParametersWithIV(new KeyParameter(dk, 0, keySize), dk, keySize, ivSize);
	}

	/**
	 * MAC parameters are the same bytes as the plain derived key.
	 */
	public CipherParameters generateDerivedMacParameters(int keySize) {
		return generateDerivedParameters(keySize);
	}
}

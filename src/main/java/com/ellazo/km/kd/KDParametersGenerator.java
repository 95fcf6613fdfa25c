package com.ellazo.km.kd;

/**
 * Base of the password-based key derivation generators: password, salt and iteration count.
 */
public abstract class KDParametersGenerator {
	protected byte[] password;
	protected byte[] salt;
	protected int iterationCount;

	public abstract void init(String password, byte[] salt, int iterationCount);

	/** @return the derived key of keySize bytes */
	public abstract CipherParameters generateDerivedParameters(int keySize);

	/** @return the derived key and IV (a ParametersWithIV) */
	public abstract CipherParameters generateDerivedParameters(int keySize, int ivSize);

	public abstract CipherParameters generateDerivedMacParameters(int keySize);

	/**
	 * PKCS#5 password to bytes: each character's low byte.
	 */
	public static byte[] PKCS5PasswordToBytes(char[] password) {
		byte[] bytes = new byte[password.length];
		for (int i = 0; i < password.length; i++) {
			bytes[i] = (byte)password[i];
		}
		return bytes;
	}
}

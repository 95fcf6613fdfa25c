package com.ellazo.km;

/**
 * A session key wrapped by the key manager (KeyStore.transform), with its IV and the length of
 * the raw key.
 */
public class KMSecretKey {
	private final byte[] encoded;
	private final byte[] iv;
	private final int keyLength;

	public KMSecretKey(byte[] encoded, byte[] iv, int keyLength) {
		this.encoded = encoded;
		this.iv = iv;
		this.keyLength = keyLength;
	}

	public byte[] getEncoded() {
		return encoded;
	}

	public byte[] getIv() {
		return iv;
	}

	public int getKeyLength() {
		return keyLength;
	}
}

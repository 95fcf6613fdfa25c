package com.sg.welleza.api.key.spec;

import java.security.spec.KeySpec;

/**
 * SG SECURITY API SG KEYSTORE KeySpec
 */
public class SGKeySpec implements KeySpec {

	protected String keyType = null;

	//인증서의 Usage
	private int keyUsage = 0;

	private byte[] keyBytes = null;

	/**
	 *  SGKeySpec constructor
	 *
	 * @param keyType
	 * @param keyBytes
	 * @param keyUsage
	 */
	SGKeySpec(String keyType, byte[] keyBytes, int keyUsage) {
		// Only subclasses in this package can call this constructor. The array is not copied, so
		// getKeyBytes returns the caller's own array.
		this.keyBytes =keyBytes;
		this.keyType =keyType;
		this.keyUsage =keyUsage;
	}


	/**
	 * getType method() : Get method.
	 *
	 * @return the keyType
	 */
	public String getKeyType() {
		return keyType;
	}


	/**
	 * getBytes method() : Get method.
	 *
	 * @return the byte
	 */
	public byte[] getKeyBytes() {
		return keyBytes;
	}


	/**
	 * getKeyUsage method() : Get method.
	 *
	 * @return the keyUsage
	 */
	public int getKeyUsage() {
		return keyUsage;
	}

}

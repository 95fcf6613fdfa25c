/*
 * Holds its own copy of length bytes from key at offset, so later changes to the source do not
 * reach it.
 */
package com.ellazo.km.kd;

public class KeyParameter implements CipherParameters {
	private final byte[] key;

	public KeyParameter(byte[] key, int offset, int length) {
		this.key = new byte[length];
		System.arraycopy(key, offset, this.key, 0, length);
	}

	public byte[] getKey() {
		return key;
	}
}

/*
 * Pairs inner parameters with an IV copied from iv[offset, offset+length), so one derived buffer
 * can be sliced into a key and an IV.
 */
package com.ellazo.km.kd;

public class ParametersWithIV implements CipherParameters {
	private final CipherParameters parameters;
	private final byte[] iv;

	public ParametersWithIV(CipherParameters parameters, byte[] iv, int offset, int length) {
		this.parameters = parameters;
		this.iv = new byte[length];
		System.arraycopy(iv, offset, this.iv, 0, length);
	}

	public byte[] getIV() {
		return iv;
	}

	public CipherParameters getParameters() {
		return parameters;
	}
}

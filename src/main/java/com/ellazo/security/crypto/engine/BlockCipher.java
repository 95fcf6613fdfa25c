package com.ellazo.security.crypto.engine;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * A block (or stream) cipher engine in the JCE style, handing on to javax.crypto. The mode and
 * padding are set before init; "//" (or none) means CBC and PKCS5 padding.
 */
public abstract class BlockCipher {
	private final String name;
	private final int blockSize;
	private String mode = "CBC";
	private String padding = "PKCS5Padding";
	private Cipher cipher;

	protected BlockCipher(String name, int blockSize) {
		this.name = name;
		this.blockSize = blockSize;
	}

	public void setMode(String mode) {
		if (!mode.equals("//")) this.mode = mode.toUpperCase();
	}

	public void setPadding(String padding) {
		if (padding.equals("//")) return;
		this.padding = padding.toUpperCase().startsWith("PKCS5") ? "PKCS5Padding" : padding;
	}

	public void init(int opmode, Key key) throws GeneralSecurityException {
		init(opmode, key, null, null);
	}

	public void init(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws GeneralSecurityException {
		cipher = Cipher.getInstance(blockSize == 0 ? name : name + "/" + mode + "/" + padding);
		Key jceKey = new javax.crypto.spec.SecretKeySpec(key.getEncoded(), name);
		if (params == null) cipher.init(opmode, jceKey, random == null ? new SecureRandom() : random);
		else cipher.init(opmode, jceKey, params, random == null ? new SecureRandom() : random);
	}

	/** @return the output so far, an empty array when there is none */
	public byte[] update(byte[] data, int offset, int length) {
		byte[] out = cipher.update(data, offset, length);
		return out == null ? new byte[0] : out;
	}

	public byte[] doFinal(byte[] data, int offset, int length) throws IllegalBlockSizeException, BadPaddingException {
		return cipher.doFinal(data, offset, length);
	}

	public int getBlockSize() {
		return blockSize;
	}

	public int getOutputSize(int inputLen) {
		return cipher.getOutputSize(inputLen);
	}

	public byte[] getIV() {
		return cipher.getIV();
	}
}

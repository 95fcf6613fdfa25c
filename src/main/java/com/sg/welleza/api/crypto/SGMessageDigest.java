package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CryptoConfig;
import com.sg.welleza.api.exception.SGCryptoException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 해시 함수. Algorithm names such as "SHA1", "SHA-1", "SHA256" or "SHA-256" are taken.
 */
public class SGMessageDigest {
	private final MessageDigest md;

	/**
	 * The configured digest algorithm, SHA256 when no configuration is loaded.
	 */
	public SGMessageDigest() {
		md = getDigest(CryptoConfig.getInstance() != null
				? CryptoConfig.getInstance().getCryptoInfo().getMessageDigestAlg().getName() : "SHA256");
	}

	public SGMessageDigest(String algorithm) throws SGCryptoException {
		try {
			md = MessageDigest.getInstance(jdkName(algorithm));
		} catch (NoSuchAlgorithmException e) {
			throw new SGCryptoException("sg.common.noSuchAlgorithm", e);
		}
	}

	private static MessageDigest getDigest(String algorithm) {
		try {
			return MessageDigest.getInstance(jdkName(algorithm));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/** "SHA256" -> "SHA-256"; names that already have the hyphen stay. */
	private static String jdkName(String algorithm) {
		return algorithm.toUpperCase().replaceAll("^SHA-?", "SHA-");
	}

	public void update(byte[] data) {
		md.update(data);
	}

	public void update(byte[] data, int offset, int length) {
		md.update(data, offset, length);
	}

	public byte[] digest() {
		return md.digest();
	}

	public byte[] digest(byte[] data) {
		return md.digest(data);
	}

	public void reset() {
		md.reset();
	}
}

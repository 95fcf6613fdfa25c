package com.sg.welleza.api.crypto;

import com.sg.welleza.api.exception.SGCryptoException;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC by the names of SGAlgorithmParameter, such as "HMACwithSHA1" or "HMACwithSHA256".
 */
public class SGHMac {
	private final Mac mac;

	public SGHMac(String algorithm) throws SGCryptoException {
		try {
			mac = Mac.getInstance(algorithm.replaceFirst("(?i)^HMACwith", "Hmac"));
		} catch (GeneralSecurityException e) {
			throw new SGCryptoException("sg.common.noSuchAlgorithm", e);
		}
	}

	/**
	 * Keys the MAC with the secret key's key bytes.
	 */
	public void init(SGSecretKey key) throws SGCryptoException {
		try {
			mac.init(new SecretKeySpec(key.getKey(), mac.getAlgorithm()));
		} catch (GeneralSecurityException e) {
			throw new SGCryptoException("sg.common.invalidKey", e);
		}
	}

	public void update(byte[] data) {
		mac.update(data);
	}

	public byte[] digest() {
		return mac.doFinal();
	}
}

/*
 * Forwards each call to an NPKIRsaCipher engine method. A KMPrivateKey alias is first resolved by
 * KeyStore.transform, while certificates and public keys go to the engine directly. Use follows
 * the wrapped cipher's order: an init, then update or doFinal.
 */
package com.ellazo.km;

import com.sg.welleza.api.crypto.impl.NPKIRsaCipher;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;

import java.security.PublicKey;

/**
 * RSA with a key held by the key manager.
 */
public class KMRsaCipher {
	private final NPKIRsaCipher cipher;

	public KMRsaCipher(String algorithm) {
		cipher = new NPKIRsaCipher(algorithm);
	}

	public void init(SGCertificate cert) throws SGCryptoException {
		cipher.engineInit(cert);
	}

	public void init(PublicKey key) throws SGCryptoException {
		cipher.engineInit(key);
	}

	public void init(KMPrivateKey key) throws SGCryptoException {
		cipher.engineInit(KeyStore.getInstance().transform(key));
	}

	/**
	 * This form passes the operation mode through unchanged; the one-argument private-key init
	 * leaves the mode to the engine.
	 */
	public void init(int opmode, KMPrivateKey key) throws SGCryptoException {
		cipher.engineInit(opmode, KeyStore.getInstance().transform(key));
	}

	public byte[] update(byte[] data, int offset, int length) throws SGCryptoException {
		return cipher.engineUpdate(data, offset, length);
	}

	public byte[] doFinal(byte[] data, int offset, int length) throws SGCryptoException {
		return cipher.engineDoFinal(data, offset, length);
	}
}

/*
 * Works like SGSigner but takes KMPrivateKey references, which KeyStore.transform resolves before
 * the wrapped signer's init. Every other call is forwarded unchanged, so the order is init,
 * update, then sign.
 */
package com.ellazo.km;

import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;

/**
 * Signs with a key held by the key manager.
 */
public class KMSigner {
	private final SGSigner signer;

	public KMSigner(String algorithm) {
		signer = new SGSigner(algorithm);
	}

	public void init(KMPrivateKey key) throws SGCryptoException {
		signer.init(KeyStore.getInstance().transform(key));
	}

	/**
	 * The certificate goes to SGSigner along with the resolved key.
	 */
	public void init(KMPrivateKey key, SGCertificate cert) throws SGCryptoException {
		signer.init(KeyStore.getInstance().transform(key), cert);
	}

	public void update(byte[] data) throws SGCryptoException {
		signer.update(data);
	}

	public void update(byte[] data, int offset, int length) throws SGCryptoException {
		signer.update(data, offset, length);
	}

	public byte[] sign() throws SGCryptoException {
		return signer.sign();
	}

	public void doFinal() {
		signer.doFinal();
	}

	public void reset() {
		signer.reset();
	}
}

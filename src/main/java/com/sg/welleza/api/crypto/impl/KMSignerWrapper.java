/*
 * Adapts a KMSigner to the SignerSPI contract by forwarding each call to a delegate created in the
 * constructor from the algorithm name. A caller initialises it with a KMPrivateKeyWrapper,
 * optionally with a certificate, passes data through engineUpdate, and gets the signature from
 * engineSign. engineReset and engineDoFinal also pass straight to the delegate.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.km.KMSigner;
import com.sg.welleza.api.crypto.SignerSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.KMPrivateKeyWrapper;

import java.security.PrivateKey;

/**
 * KM Signer 구현체
 *
 */
public class KMSignerWrapper extends SignerSPI {

	/**
	 * Shared by every method below.
	 */
	KMSigner signer = null;

	public KMSignerWrapper(String algorithm) {
		signer = new KMSigner(algorithm);
	}

	/*
	 * (non-Javadoc)
	 * @see com.sg.welleza.api.crypto.SignerSPI#engineInit(com.sg.welleza.api.key.SGPrivateKey)
	 */
	public void engineInit(SGPrivateKey privateKey) throws SGCryptoException {
		signer.init(((KMPrivateKeyWrapper) privateKey).getKMPrivateKey());
	}

	/*
	 * (non-Javadoc)
	 * @see com.sg.welleza.api.crypto.SignerSPI#engineInit(java.security.PrivateKey)
	 */
	public void engineInit(PrivateKey privateKey) throws SGCryptoException {
	     // A raw java.security.PrivateKey is rejected with IllegalStateException, so callers must
	     // pass an SGPrivateKey that is a KMPrivateKeyWrapper.
	     throw new IllegalStateException("not supported with KMSignerWrapper");
	}

	/*
	 * (non-Javadoc)
	 * @see com.sg.welleza.api.crypto.SignerSPI#engineInit(com.sg.welleza.api.key.SGPrivateKey, com.sg.welleza.api.key.SGCertificate)
	 */
	public void engineInit(SGPrivateKey privateKey, SGCertificate cert) throws SGCryptoException {
		// The certificate goes to the delegate with the unwrapped key; as in the one-argument
		// form, a key that is not a KMPrivateKeyWrapper causes ClassCastException.
		signer.init(((KMPrivateKeyWrapper) privateKey).getKMPrivateKey(), cert);
	}

	/*
	 * (non-Javadoc)
	 * @see com.sg.welleza.api.crypto.SignerSPI#engineUpdate(byte[])
	 */
	public void engineUpdate(byte[] data) throws SGCryptoException {
		signer.update(data);
	}

	/*
	 * (non-Javadoc)
	 * @see com.sg.welleza.api.crypto.SignerSPI#engineUpdate(byte[], int, int)
	 */
	public void engineUpdate(byte[] data, int offset, int length) throws SGCryptoException {
		signer.update(data, offset, length);
	}

	/*
	 * (non-Javadoc)
	 * @see com.sg.welleza.api.crypto.SignerSPI#engineDoFinal()
	 */
	public void engineDoFinal() {
		signer.doFinal();
	}

	/*
	 * (non-Javadoc)
	 * @see com.sg.welleza.api.crypto.SignerSPI#engineReset()
	 */
	public void engineReset() {
		signer.reset();
	}

	/*
	 * (non-Javadoc)
	 * @see com.sg.welleza.api.crypto.SignerSPI#engineSign()
	 */
	public byte[] engineSign() throws SGCryptoException {
		return signer.sign();
	}

}

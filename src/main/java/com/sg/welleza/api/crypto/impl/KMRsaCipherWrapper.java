/*
 * Adapts a KMRsaCipher to the RsaCipherSPI contract by forwarding each init, update and final call
 * to one delegate built in the constructor. Callers choose an init overload to set the key and
 * direction, pass data through engineUpdate, and finish with engineDoFinal.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.km.KMRsaCipher;
import com.sg.welleza.api.crypto.RsaCipherSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.KMPrivateKeyWrapper;

import java.security.PublicKey;

/**
 * KM RSACipher 구현체
 *
 */
public class KMRsaCipherWrapper extends RsaCipherSPI {

	/**
	 * Shared by every method below; each init overload hands its key to this same instance.
	 */
	KMRsaCipher cipher = null;

	public KMRsaCipherWrapper(String algorithm) {
		cipher = new KMRsaCipher(algorithm);
	}

	public void engineInit(SGCertificate sgCertificate) throws SGCryptoException {
		cipher.init(sgCertificate);
	}

	/*
	 * (non-Javadoc)
	 * @see com.sg.welleza.api.crypto.RsaCipherSPI#engineInit(java.security.PublicKey)
	 */
	public void engineInit(PublicKey pubKey) throws SGCryptoException {
		cipher.init(pubKey);
	}

	/*
	 * (non-Javadoc)
	 * @see com.sg.welleza.api.crypto.RsaCipherSPI#engineInit(com.sg.welleza.api.key.SGPrivateKey)
	 */
	public void engineInit(SGPrivateKey privateKey) throws SGCryptoException {
		// The key must be a KMPrivateKeyWrapper; any other SGPrivateKey type fails the cast with
		// ClassCastException before the delegate is reached.
		cipher.init(((KMPrivateKeyWrapper) privateKey).getKMPrivateKey());
	}

	/*
	 * (non-Javadoc)
	 * @see com.sg.welleza.api.crypto.RsaCipherSPI#engineInit(int, com.sg.welleza.api.key.SGPrivateKey)
	 */
	public void engineInit(int opmode, SGPrivateKey privateKey) throws SGCryptoException {
		// opmode goes to the delegate unchanged, and the same cast rule as the single-argument
		// overload applies.
		cipher.init(opmode, ((KMPrivateKeyWrapper) privateKey).getKMPrivateKey());
	}

	/*
	 * (non-Javadoc)
	 * @see com.sg.welleza.api.crypto.RsaCipherSPI#engineUpdate(byte[], int, int)
	 */
	public byte[] engineUpdate(byte[] data, int offset, int length) throws SGCryptoException {
		return cipher.update(data, offset, length);
	}

	/*
	 * (non-Javadoc)
	 * @see com.sg.welleza.api.crypto.RsaCipherSPI#engineDoFinal(byte[], int, int)
	 */
	public byte[] engineDoFinal(byte[] data, int offset, int length) throws SGCryptoException {
		return cipher.doFinal(data, offset, length);
	}

}

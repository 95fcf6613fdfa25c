package com.sg.welleza.api.crypto;

import com.sg.welleza.api.crypto.impl.GPKIRsaCipher;
import com.sg.welleza.api.crypto.impl.JCEWrapperRsaCipher;
import com.sg.welleza.api.crypto.impl.KMRsaCipherWrapper;
import com.sg.welleza.api.crypto.impl.NPKIRsaCipher;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

/**
 * RSA 암복호화. The implementation is chosen by the type of the certificate (encryption) or of
 * the private key (decryption), as SGSigner chooses its signer.
 */
public class SGRsaCipher {
	private final String algorithm;
	private RsaCipherSPI spi = null;

	/**
	 * RSA with PKCS#1 v1.5 padding.
	 */
	public SGRsaCipher() {
		this("RSA");
	}

	/**
	 * @param algorithm "RSA" or "RSA-OAEPv2_1"
	 */
	public SGRsaCipher(String algorithm) {
		this.algorithm = algorithm;
	}

	private RsaCipherSPI getSpi(String type) {
		if (type.equals("NPKI") || type.equals("EPKI") || type.equals("RAW")) return new NPKIRsaCipher(algorithm);
		if (type.equals("GPKI")) return new GPKIRsaCipher(algorithm);
		if (type.equals("JCE")) return new JCEWrapperRsaCipher(algorithm);
		if (type.equals("KM")) return new KMRsaCipherWrapper(algorithm);
		throw new IllegalStateException("not supported key type: " + type);
	}

	/**
	 * 인증서의 공개키로 암호화하도록 초기화한다.
	 */
	public void init(SGCertificate certificate) throws SGCryptoException {
		spi = getSpi(certificate.getType());
		spi.engineInit(certificate);
	}

	/**
	 * 개인키로 복호화하도록 초기화한다.
	 */
	public void init(SGPrivateKey privateKey) throws SGCryptoException {
		spi = getSpi(privateKey.getKeyType());
		spi.engineInit(privateKey);
	}

	public byte[] doFinal(byte[] data) throws SGCryptoException {
		if (spi == null) throw new IllegalStateException("not initialized!!");
		return spi.engineDoFinal(data, 0, data.length);
	}
}

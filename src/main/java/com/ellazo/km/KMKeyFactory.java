package com.ellazo.km;

import com.sg.welleza.api.key.SGCertificate;

/**
 * The key manager's certificates and private key references.
 */
public class KMKeyFactory {
	private static final KMKeyFactory instance = new KMKeyFactory();

	public static KMKeyFactory getInstance() {
		return instance;
	}

	/**
	 * @param type 0 the sign key, 1 the KM key
	 */
	public KMPrivateKey getPrivateKey(String certId, int type) {
		return KeyStore.getInstance().getPrivateKey(certId, type);
	}

	/**
	 * The key of the first configured certificate.
	 */
	public KMPrivateKey getPrivateKey(int type) {
		return KeyStore.getInstance().getPrivateKey(type);
	}

	/**
	 * @return the certificate, or null for an unknown id
	 */
	public SGCertificate getCertificate(String certId, int type) {
		return KeyStore.getInstance().getCertificate(certId, type);
	}
}

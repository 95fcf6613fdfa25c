package com.sg.welleza.api.key;

import com.sg.welleza.api.exception.SGCryptoException;

/**
 * The SPI of the certificate factories.
 */
public interface CertificateFactorySPI {
	public SGCertificate engineGenerateCertificate(byte[] encoded) throws SGCryptoException;
}

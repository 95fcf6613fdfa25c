/*
 * Creates GPKICertificate objects from encoded certificate bytes for the certificate-factory SPI,
 * rethrowing any SGCertificateException as SGCryptoException with the same message and the
 * original as cause.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.CertificateFactorySPI;
import com.sg.welleza.api.key.SGCertificate;

public class GPKICertificateFactory implements CertificateFactorySPI {

	public SGCertificate engineGenerateCertificate(byte[] inputStream) throws SGCryptoException {

		try {
			return new GPKICertificate(inputStream);
		} catch (SGCertificateException e) {
			throw new SGCryptoException(e.getMessage(), e);
		}
	}

}

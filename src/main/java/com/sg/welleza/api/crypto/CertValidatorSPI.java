/*
 * Contract for certificate validators: init is given a ValidateParameter with the server address,
 * port and timeout, and each validate method returns nothing, signalling a failed check by
 * throwing CertValidatorException.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.key.SGCertificate;

import java.util.List;

/**
 * The SPI of certificate validation (CRL or OCSP).
 */
public interface CertValidatorSPI {
	public void init(ValidateParameter param) throws CertValidatorException;

	public void validate(List certificates) throws CertValidatorException;

	public void validate(SGCertificate certificate) throws CertValidatorException;
}

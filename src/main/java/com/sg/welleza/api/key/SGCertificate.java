/*
 * Common view of a certificate whatever its type: field getters, a validity-period check, user and
 * policy checks, and access to the extensions and the underlying X509Certificate.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.exception.SGCertificateException;

import java.io.IOException;
import java.security.cert.X509Certificate;

/**
 * 인증서를 표현하는 인터페이스. NPKI, GPKI and RAW certificates implement it.
 */
public interface SGCertificate {
	/** @return 인증서 유형 ("NPKI", "GPKI", "RAW", ...) */
	public String getType();

	public int getVersion();

	public String getSubjectDN();

	public String getIssuerDN();

	/**
	 * GENM turns this string's default-charset bytes into the sender key id, so the format
	 * returned here shapes the requests built there.
	 */
	public String getSerialNumber();

	public String getStartDate();

	public String getEndDate();

	public boolean[] getKeyUsage();

	public byte[] getEncoded();

	public String getSigAlgName();

	public String getKeyAlgorithm();

	public X509Certificate getX509Certificate();

	public SGCertificateExtension getExtension();

	/** @return 유효기간 안이면 true */
	public boolean checkValidity();

	public void validateUser(String idn, String random) throws SGCertificateException;

	public void validateUser(String idn, byte[] rand, String rname) throws SGCertificateException;

	public boolean validatePolicy(String oid) throws SGCertificateException;

	public boolean validatePolicy(String[] oids) throws SGCertificateException;

	public byte[] getCertVID() throws SGCertificateException, IOException;
}

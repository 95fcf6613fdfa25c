/*
 * Read access to a certificate's extensions, obtained through SGCertificate.getExtension; some
 * come decoded into strings, arrays or a table, and any other can be fetched raw through
 * getExtensionValue with its OID string.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.exception.SGCertificateException;

import java.util.Hashtable;

/**
 * 인증서 확장 필드를 읽는 인터페이스.
 */
public interface SGCertificateExtension {
	public SGCertificate getIssuerCert() throws SGCertificateException;

	public String getCrlDP();

	public String getPolicyOid();

	public String[] getPolicyIdentifier();

	public byte[] getAuthorityKeyIdentifier();

	public byte[] getSubjectKeyIdentifier();

	public String getAuthorityInfoAccess();

	public String getExtKeyUsage() throws SGCertificateException;

	public Hashtable getSubjectAltName();

	public String[] getNotice();

	public String[] getCPS();

	public byte[] getExtensionValue(String oid);
}

package com.sg.welleza.api.util;

import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.common.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SGUtil
{
	/**
	 * @return true when the key is DER, that is starts with a SEQUENCE tag; false for PEM text
	 */
	public static boolean isDerKey(byte[] key)
	{
		return key != null && key.length > 0 && key[0] == 0x30;
	}

	/**
	 * PEM 개인키의 "-----" 줄을 빼고 Base64를 디코딩한다.
	 */
	public static byte[] pemToDerKey(byte[] pem)
	{
		StringBuilder b64 = new StringBuilder();
		String[] lines = new String(pem).split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			if (!lines[i].startsWith("-----") && lines[i].indexOf(':') < 0) b64.append(lines[i].trim());
		}
		return Base64.decode(b64.toString());
	}

	public static X509Certificate getAsn1Decode(byte[] der) throws SGCertificateException
	{
		try {
			return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		}
		catch (CertificateException e) {
			throw new SGCertificateException("sg.certificate.failCertificateDecoding", e);
		}
	}
}

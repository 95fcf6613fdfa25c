package com.sg.welleza.common.util;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * HTTPS 연결의 인증서 검증 설정.
 */
public class SSLUtils
{
	/**
	 * Checks the server's certificate with the JVM's default trust managers.
	 */
	public static void setTrustManager(HttpsURLConnection conn)
	{
		try {
			conn.setSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e.toString());
		}
	}
}

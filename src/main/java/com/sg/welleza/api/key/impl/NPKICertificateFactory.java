package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.CertificateFactorySPI;
import com.sg.welleza.api.key.SGCertificate;

/**
 * CertificateFactorySPI 구현한 NPKIFactory 클래스
 */
public class NPKICertificateFactory implements CertificateFactorySPI
{

	/**
	 * 바이트 배열을 넣어 주면 NPKI 인증서 객체를 만들어 주는 메서드
	 * 
	 * @param bytes
	 *            바이트 배열
	 * @return NPKI 인증서 객체
	 */
	public SGCertificate engineGenerateCertificate(byte[] bytes) throws SGCryptoException
	{
		try
		{
			return new NPKICertificate(bytes);
		}
        catch (SGCertificateException e)
        {
            // The message and cause are carried over, so callers of the factory interface see only
            // SGCryptoException.
            throw new SGCryptoException(e.getMessage(), e);
        }
	}

}

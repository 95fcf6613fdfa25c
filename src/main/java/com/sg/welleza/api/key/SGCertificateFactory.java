package com.sg.welleza.api.key;

import com.ellazo.km.KMKeyFactory;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.impl.CertificateFactoryFacade;
import com.sg.welleza.api.key.impl.GPKICertificateFactory;
import com.sg.welleza.api.key.impl.NPKICertificateFactory;
import com.sg.welleza.api.key.impl.RAWCertificateFactory;

import java.io.File;
import java.io.IOException;

/**
 * 인증서 객체를 생성한다.<br>
 * <code>SGCertificate cert = SGCertificateFactory.getInstance().generateCertificate(derOrPem);</code>
 */
public class SGCertificateFactory implements SupportKeyIdentification {
	private final CertificateFactorySPI spi;

	protected SGCertificateFactory(CertificateFactorySPI spi) {
		this.spi = spi;
	}

	/**
	 * @return a factory that tells NPKI from GPKI certificates by their issuer
	 */
	public static SGCertificateFactory getInstance() {
		return new SGCertificateFactory(new CertificateFactoryFacade());
	}

	/**
	 * @param type NPKI (or EPKI), GPKI or RAW
	 */
	public static SGCertificateFactory getInstance(String type) throws SGCryptoException {
		String t = type.trim().toUpperCase();
		if (t.equals(NPKI_TYPE) || t.equals(EPKI_TYPE)) return new SGCertificateFactory(new NPKICertificateFactory());
		if (t.equals(GPKI_TYPE)) return new SGCertificateFactory(new GPKICertificateFactory());
		if (t.equals(RAW_TYPE)) return new SGCertificateFactory(new RAWCertificateFactory());
		throw new SGCryptoException(type + " CertificateFactory not available");
	}

	public SGCertificate generateCertificate(byte[] encoded) throws SGCryptoException {
		return spi.engineGenerateCertificate(encoded);
	}

	public SGCertificate generateCertificate(File file) throws SGCryptoException {
		try {
			return generateCertificate(SGFile.readBytes(file.getPath()));
		} catch (IOException e) {
			throw new SGCryptoException("sg.common.ioexception", e);
		}
	}

	/**
	 * @return the key manager's certificate of the configured id; type 0 the sign, 1 the KM one
	 */
	public SGCertificate generateCertificate(String certId, int type) throws SGCryptoException {
		return KMKeyFactory.getInstance().getCertificate(certId, type);
	}
}

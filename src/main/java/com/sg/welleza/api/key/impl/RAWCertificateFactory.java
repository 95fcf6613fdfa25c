/*
 * Turns an encoded SubjectPublicKeyInfo into a RAWCertificate that carries only a public key. The
 * algorithm OID inside the structure is mapped to a name, which selects a KeyFactory from the
 * SignGATE_advance provider. That factory then decodes the same bytes. Each checked failure along
 * the way becomes an SGCryptoException with its own message.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.CertificateFactorySPI;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class RAWCertificateFactory implements CertificateFactorySPI {
	
	/**
	 * byte[]로부터 인증서 객체를 생성한다.
	 * 
	 * @param encoded SubjectPublicKeyInfo 형식으로 인코딩된 공개키
	 * @return RAWCertificate 객체
	 * @exception SGCryptoException 인증서 객체 생성이 실패한 경우 발생(Invalid Key, 지원되지 않는 알고리즘)
	 * @see CertificateFactorySPI#engineGenerateCertificate(byte[])
	 */
	public SGCertificate engineGenerateCertificate(byte[] encoded) throws SGCryptoException {

		String		algorithm = "RSA";
		try {

			SubjectPublicKeyInfo pki = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(encoded));
			// The OID string is mapped to an algorithm name such as RSA, and this name also
			// appears in the unsupported-algorithm message.
			algorithm = OID.getAlgName(pki.getAlgorithmId().getObjectId().getId());

			KeyFactory keyFact = KeyFactory.getInstance(algorithm, "SignGATE_advance");
			// The whole input is passed, not only the key bits, because X509EncodedKeySpec expects
			// the full SubjectPublicKeyInfo encoding.
			PublicKey pubKey = keyFact.generatePublic(new X509EncodedKeySpec(encoded));
			return new RAWCertificate(pubKey);
		}
		catch (InvalidKeySpecException e) {
			throw new SGCryptoException("invalid public key!", e);
		}
		catch (NoSuchAlgorithmException e) {
			throw new SGCryptoException("not supported Algorithm: " + algorithm, e);
		}
		catch (NoSuchProviderException e) {
			throw new SGCryptoException("not supported provider: SignGATE_advance", e);
		} catch (IOException e) {
			// ASN1Object.fromByteArray throws this when the bytes are not valid ASN.1.
			throw new SGCryptoException("public key decoding error!", e);
		}

	}

}

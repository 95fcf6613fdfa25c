package com.sg.welleza.api.cmp2.impl;

import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cmp.PBMParameter;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The protection of PKIMessages (RFC 4210 5.1.3): the password-based MAC keyed by the reference
 * number's auth code, or a signature.
 */
public class ProtectedPKIMessage {
	protected String referenceNumber;
	protected byte[] authCode;
	protected AlgorithmIdentifier protectionAlg;

	protected ProtectedPKIMessage(String referenceNumber, byte[] authCode) {
		this.referenceNumber = referenceNumber;
		this.authCode = authCode;
	}

	/**
	 * The PBM of RFC 4210: the base key is the one-way function applied iterationCount times to
	 * the auth code followed by the salt, and keys the MAC (HMAC-SHA1) over the protected part.
	 * The parameters are those of protectionAlg.
	 */
	protected byte[] generateMac(ASN1Encodable header, ASN1Encodable body) throws SGCryptoException {
		PBMParameter pbm = PBMParameter.getInstance(protectionAlg.getParameters());
		byte[] secret = authCode == null ? new byte[0] : authCode;
		byte[] salt = pbm.getSalt().getOctets();
		byte[] key = new byte[secret.length + salt.length];
		System.arraycopy(secret, 0, key, 0, secret.length);
		System.arraycopy(salt, 0, key, secret.length, salt.length);
		String owf = OID.getAlgName(pbm.getOwf().getObjectId().getId());
		for (int i = 0; i < pbm.getIterationCount().getValue().intValue(); i++) {
			key = new SGMessageDigest(owf).digest(key);
		}
		try {
			Mac mac = Mac.getInstance("Hmac" + owf);
			mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
			return mac.doFinal(getProtectedPart(header, body));
		} catch (GeneralSecurityException e) {
			throw new SGCryptoException(e);
		}
	}

	/**
	 * Signs the protected part with protectionAlg's algorithm (SHA256withRSA when unset).
	 */
	protected byte[] generateSign(ASN1Encodable header, ASN1Encodable body, SGPrivateKey priv)
			throws InvalidKeyException, SGException {
		String alg = protectionAlg == null ? "SHA256withRSA" : OID.getAlgName(protectionAlg.getObjectId().getId());
		SGSigner signer = new SGSigner(alg);
		signer.init(priv);
		signer.update(getProtectedPart(header, body));
		return signer.sign();
	}

	/** @return the DER of ProtectedPart ::= SEQUENCE { header, body } */
	protected byte[] getProtectedPart(ASN1Encodable header, ASN1Encodable body) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(header);
		v.add(body);
		return new DERSequence(v).getDEREncoded();
	}
}

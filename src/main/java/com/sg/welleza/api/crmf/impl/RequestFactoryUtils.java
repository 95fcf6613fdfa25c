/*
 * Builds the signature proof of possession attached to each certificate request. It wraps a blank
 * sender name and the public key into the signing-key input and signs that input's DER encoding
 * with doSign. The input, the algorithm identifier and the signature go into the signature choice,
 * tag 1. The identifier and doSign pick the hash by the same modulus rule, so they agree.
 */
package com.sg.welleza.api.crmf.impl;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.crmf.POPOSigningKey;
import org.bouncycastle.asn1.crmf.POPOSigningKeyInput;
import org.bouncycastle.asn1.crmf.ProofOfPossession;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGKeyPair;

import java.io.IOException;

import signgate.core.provider.rsa.RSAPublicKey;

public class RequestFactoryUtils {

	public static ProofOfPossession generateProofOfPossession(SGKeyPair keyPair) throws IOException, SGException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		
		v.add(
			new DERTaggedObject(false, 0,
				new GeneralName(
					GeneralName.rfc822Name,
					" "
				)));
		// The encoded public key is parsed back into an ASN.1 object so it can sit beside the
		// sender name.
		v.add(ASN1Object.fromByteArray(keyPair.getPublic().getEncoded()));
		
		POPOSigningKeyInput popoSigningKeyInput = POPOSigningKeyInput.getInstance(new DERSequence(v));

		v = new ASN1EncodableVector();
		// Both RSA key classes follow one rule: a 2048-bit modulus is over 1024 and selects
		// SHA-256, while exactly 1024 bits selects SHA-1. A key of any other kind throws
		// ClassCastException.
		v.add(new DERTaggedObject(false, 0, popoSigningKeyInput));
		// 모듈러스가 1024비트를 넘으면 SHA256withRSA, 아니면 SHA1withRSA
		if (keyPair.getPublic() instanceof RSAPublicKey)
			v.add(new AlgorithmIdentifier(((RSAPublicKey)keyPair.getPublic()).getModulus().bitLength() > 1024? 
					"1.2.840.113549.1.1.11" : "1.2.840.113549.1.1.5"));
		else
			v.add(new AlgorithmIdentifier(((java.security.interfaces.RSAPublicKey)keyPair.getPublic()).getModulus().bitLength() > 1024? 
					"1.2.840.113549.1.1.11" : "1.2.840.113549.1.1.5"));
		// Only the input's DER encoding is signed, not the enclosing sequence.
		v.add(new DERBitString(doSign(keyPair, popoSigningKeyInput.getDEREncoded())));
		
		POPOSigningKey popoSigningKey = POPOSigningKey.getInstance(new DERSequence(v));
		
		return ProofOfPossession.getInstance(new DERTaggedObject(false, 1, popoSigningKey));
	}

	/**
	 * Uses the same modulus rule, so a 2048-bit key signs with SHA256withRSA.
	 */
	public static byte[] doSign(SGKeyPair keyPair, byte[] toBeSigned) throws SGException {
		String algorithm = "";
		
		if (keyPair.getPublic() instanceof RSAPublicKey)
			algorithm = ((RSAPublicKey)keyPair.getPublic()).getModulus().bitLength() > 1024? "SHA256withRSA" : "SHA1withRSA";
		else
			algorithm = ((java.security.interfaces.RSAPublicKey)keyPair.getPublic()).getModulus().bitLength() > 1024? "SHA256withRSA" : "SHA1withRSA";
		
		SGSigner signer = new SGSigner(algorithm);
		
		signer.init(keyPair.getPrivate());
		signer.update(toBeSigned);
		
		return signer.sign();
	}
}

/*
 * Builds the signature form of CRMF proof of possession for an RSA key pair.
 * generateProofOfPossession assembles a POPOSigningKeyInput from a placeholder sender name and the
 * encoded public key. It signs that input's DER encoding through doSign and wraps the input,
 * algorithm identifier and signature in a POPOSigningKey under choice [1]. Both methods choose the
 * hash with the same 1024-bit threshold, so the declared algorithm matches the signature.
 */
package com.sg.welleza.api.cmp2.crmf;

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
		// Implicit tag [0] selects the sender alternative of the input's authInfo, here an
		// rfc822Name holding a single space.
		v.add(new DERTaggedObject(false, 0, new GeneralName(GeneralName.rfc822Name, " "))); 
		// The encoded public key is parsed back into an ASN.1 object, so it enters the sequence as
		// a structure rather than raw bytes.
		v.add(ASN1Object.fromByteArray(keyPair.getPublic().getEncoded()));
		POPOSigningKeyInput popoSigningKeyInput = POPOSigningKeyInput.getInstance(new DERSequence(v));

		v = new ASN1EncodableVector();
		v.add(new DERTaggedObject(false, 0, popoSigningKeyInput));
		
		/*
		 * ID  , rsaEncryption , md5WithRSAEncryption , sha1WithRSAEncryption , ripeMD160withRSA
		 *  id-PKCS-1 ::= { iso(1), member-body(2), us(840), rsadsi(113549), pkcs(1), pkcs-1(1) } 
		 *  md2WithRSAEncryption           OBJECT IDENTIFIER :: := { id-PKCS-1 2 }
		 * 	md4WithRSAEncryption           OBJECT IDENTIFIER ::= { id-PKCS-1 3 }
		 *  md5WithRSAEncryption           OBJECT IDENTIFIER ::= { id-PKCS-1 4 }
		 *  sha1WithRSAEncryption          OBJECT IDENTIFIER ::= { id-PKCS-1 5 }
		 *  sha256WithRSAEncryption        OBJECT IDENTIFIER ::= { id-PKCS-1 11 }
		 */
		if (((RSAPublicKey)keyPair.getPublic()).getModulus().bitLength() > 1024) {
			// The test is strictly greater than 1024 bits, so a 2048-bit modulus gets
			// SHA256withRSA and a 1024-bit one gets SHA1withRSA. The cast throws
			// ClassCastException for a non-RSA key.
			v.add(new AlgorithmIdentifier("1.2.840.113549.1.1.11"));	// SHA256withRSA 
		} else {
			v.add(new AlgorithmIdentifier("1.2.840.113549.1.1.5"));	// SHA1withRSA 
		}
		
		// The signed bytes are exactly the DER encoding of popoSigningKeyInput, the same object
		// tagged into this sequence.
		v.add(new DERBitString(doSign(keyPair, popoSigningKeyInput.getDEREncoded())));
		POPOSigningKey popoSigningKey = POPOSigningKey.getInstance(new DERSequence(v));
		
		return ProofOfPossession.getInstance(new DERTaggedObject(false, 1, popoSigningKey));
	}
	
	
	/**
	 * 키 길이에 따라 SHA256withRSA 또는 SHA1withRSA로 서명한다.
	 */
	public static byte[] doSign(SGKeyPair keyPair, byte[] toBeSigned) throws SGException  {
		
		String signatureAlgName;			
		// This threshold must match the one in generateProofOfPossession; otherwise the
		// AlgorithmIdentifier would name a different hash than the one the signature uses.
		if (((RSAPublicKey)keyPair.getPublic()).getModulus().bitLength() > 1024) {
			signatureAlgName = "SHA256withRSA";
		} else {
			signatureAlgName = "SHA1withRSA"; 
		}
		
		SGSigner signer = new SGSigner(signatureAlgName);
		signer.init(keyPair.getPrivate());
		signer.update(toBeSigned);			
		return signer.sign();
	}
}

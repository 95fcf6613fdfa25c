/*
 * Builds the signing-certificate-v2 attribute value for one certificate: the SHA-256 hash of the
 * certificate's encoding, followed by an issuer-and-serial pair. The hash algorithm field is
 * omitted, since its default is SHA-256. doEncode nests the hash and the issuer-and-serial
 * sequence as certificate id, certificate list and outer attribute sequence, and returns that
 * inside a one-element vector.
 */
package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;

import javax.security.auth.x500.X500Principal;

public class SignCertV2 {
	SGCertificate signCert = null;
	
	public SignCertV2(SGCertificate _signCert) {
		signCert = _signCert;
	}
	
	public ASN1EncodableVector doEncode() throws SGPkcs7Exception {
		ASN1EncodableVector signingCertV2 = new ASN1EncodableVector();
		DERSequence derSeq = null;
		ASN1EncodableVector certificateVector = new ASN1EncodableVector();
		DERSequence derSeqSibling = null;

		try {
			certificateVector.add(getSigningCertHash());
		}catch (SGCryptoException e) {
			throw new SGPkcs7Exception(
					"Failed to create messageDigest of signing certificate. "
							+ e.getMessage());
		}
		
		try {
			derSeqSibling = new DERSequence(getIssureNSerialVector());
		} catch (IOException e) {
			throw new SGPkcs7Exception(
					"Failed to create issureName and serialNumber vector of signing certificate. "
							+ e.getMessage());
		}

		certificateVector.add(derSeqSibling);
		// The three sequences are, from the inside out, the certificate id, the list of
		// certificate ids and the outer attribute structure.
		derSeq = new DERSequence(new DERSequence(new DERSequence(certificateVector)));
		signingCertV2.add(derSeq);

		return signingCertV2;
	}
	
	private DEREncodable getSigningCertHash() throws SGCryptoException
	{
		SGMessageDigest md = null;
		
		md = new SGMessageDigest("SHA-256");
		
		md.update(signCert.getEncoded());
		byte[] dgBytes = md.digest();
		
		return new DEROctetString(dgBytes);	
	}
	
	/**
	 * Tag 4 marks the issuer name as a directory name, and it is wrapped in a sequence as a list
	 * with a single name.
	 */
	private DEREncodable getIssureNameSequence() throws IOException {
		X500Principal x500Principal  = signCert.getX509Certificate().getIssuerX500Principal();
		byte[] issuerNameBytes = x500Principal.getEncoded();

		return new DERSequence(new BERTaggedObject(4, ASN1Sequence.fromByteArray(issuerNameBytes)));
	}
	

	private DEREncodable getSigningCertSerialNumber() {
		return new DERInteger(new java.math.BigInteger(signCert.getSerialNumber()));
	}

	private ASN1EncodableVector getIssureNSerialVector() throws IOException {
		ASN1EncodableVector issureNameNSerialNumVector = new ASN1EncodableVector();

		issureNameNSerialNumVector.add(getIssureNameSequence());
		issureNameNSerialNumVector.add(getSigningCertSerialNumber());
		return issureNameNSerialNumVector;
	}
}

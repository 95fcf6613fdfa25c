/*
 * Build-only DER encoding of an encrypted VID. The constructor stores the five parts as given, and
 * toASN1Object emits them in their declared order.
 */
package com.ellazo.security.asn1.vid;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * A VID encrypted to the CA: EncryptedVID ::= SEQUENCE { version INTEGER OPTIONAL,
 * hashAlg AlgorithmIdentifier, keyEncryptionAlg AlgorithmIdentifier, recipient
 * IssuerAndSerialNumber, encryptedContent OCTET STRING (the RSA-encrypted EncryptContent) }.
 */
public class EncryptedVID extends ASN1Encodable {
	private final DERInteger version;
	private final AlgorithmIdentifier hashAlg;
	private final AlgorithmIdentifier keyEncryptionAlg;
	/**
	 * Typed as any ASN1Encodable, so the caller supplies the IssuerAndSerialNumber structure and
	 * it is encoded without checks.
	 */
	private final ASN1Encodable recipient;
	private final ASN1OctetString encryptedContent;

	public EncryptedVID(DERInteger version, AlgorithmIdentifier hashAlg, AlgorithmIdentifier keyEncryptionAlg,
			ASN1Encodable recipient, ASN1OctetString encryptedContent) {
		this.version = version;
		this.hashAlg = hashAlg;
		this.keyEncryptionAlg = keyEncryptionAlg;
		this.recipient = recipient;
		this.encryptedContent = encryptedContent;
	}

	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// A null version is left out entirely, so the sequence then starts with hashAlg. The other
		// four parts are always added, and a null one there is not skipped.
		if (version != null) v.add(version);
		v.add(hashAlg);
		v.add(keyEncryptionAlg);
		v.add(recipient);
		v.add(encryptedContent);
		return new DERSequence(v);
	}
}

/*
 * Builds a signedAndEnvelopedData structure from its parts or parses one from an ASN.1 sequence,
 * and re-encodes it as a DER SEQUENCE in the standard's field order. Parsing is positional: four
 * fixed leading fields, signerInfos always last, and optional tagged sets between them.
 */
package com.ellazo.security.asn1.cms;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

/**
 * PKCS#7 signedAndEnvelopedData (RFC 2315, section 11):
 * <pre>
 * SignedAndEnvelopedData ::= SEQUENCE {
 *   version Version (1),
 *   recipientInfos RecipientInfos,
 *   digestAlgorithms DigestAlgorithmIdentifiers,
 *   encryptedContentInfo EncryptedContentInfo,
 *   certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *   crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *   signerInfos SignerInfos }
 * </pre>
 */
public class SignedAndEnvelopedData extends ASN1Encodable {
	/**
	 * Built instances always encode version 1; parsed ones keep whatever integer was encoded.
	 */
	private DERInteger version = new DERInteger(1);
	private ASN1Set recipientInfos;
	private ASN1Set digestAlgorithms;
	private EncryptedContentInfo encryptedContentInfo;
	private ASN1Set certificates;
	private ASN1Set crls;
	private ASN1Set signerInfos;

	public SignedAndEnvelopedData(ASN1Set recipientInfos, ASN1Set digestAlgorithms, EncryptedContentInfo encryptedContentInfo,
			ASN1Set certificates, ASN1Set crls, ASN1Set signerInfos) {
		this.recipientInfos = recipientInfos;
		this.digestAlgorithms = digestAlgorithms;
		this.encryptedContentInfo = encryptedContentInfo;
		this.certificates = certificates;
		this.crls = crls;
		this.signerInfos = signerInfos;
	}

	/**
	 * Index 0 is the version, 1 the recipientInfos, 2 the digestAlgorithms, 3 the
	 * encryptedContentInfo, and the final element the signerInfos.
	 */
	private SignedAndEnvelopedData(ASN1Sequence seq) {
		version = DERInteger.getInstance(seq.getObjectAt(0));
		recipientInfos = ASN1Set.getInstance(seq.getObjectAt(1));
		digestAlgorithms = ASN1Set.getInstance(seq.getObjectAt(2));
		encryptedContentInfo = EncryptedContentInfo.getInstance(seq.getObjectAt(3));
		// The loop covers only indexes 4 to size-2. With 7 elements it reads indexes 4 and 5
		// (certificates and crls); with 5 it does not run and both stay null. Tags other than 0 or
		// 1 are ignored, and an untagged element there throws ClassCastException.
		for (int i = 4; i < seq.size() - 1; i++) {
			ASN1TaggedObject tagged = (ASN1TaggedObject)seq.getObjectAt(i);
			// False selects implicit tagging, where the context tag replaces the SET tag, matching
			// the IMPLICIT fields of the definition.
			if (tagged.getTagNo() == 0) certificates = ASN1Set.getInstance(tagged, false);
			else if (tagged.getTagNo() == 1) crls = ASN1Set.getInstance(tagged, false);
		}
		signerInfos = ASN1Set.getInstance(seq.getObjectAt(seq.size() - 1));
	}

	/**
	 * An existing instance is returned as is; anything else must convert to an ASN1Sequence.
	 */
	public static SignedAndEnvelopedData getInstance(Object obj) {
		if (obj instanceof SignedAndEnvelopedData) return (SignedAndEnvelopedData)obj;
		return new SignedAndEnvelopedData(ASN1Sequence.getInstance(obj));
	}

	public ASN1Set getRecipientInfos() {
		return recipientInfos;
	}

	public EncryptedContentInfo getEncryptedContentInfo() {
		return encryptedContentInfo;
	}

	public ASN1Set getCertificates() {
		return certificates;
	}

	public ASN1Set getSignerInfos() {
		return signerInfos;
	}

	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(version);
		v.add(recipientInfos);
		v.add(digestAlgorithms);
		v.add(encryptedContentInfo);
		// Null optional sets are left out, and present ones get the same implicit tags 0 and 1
		// that the parser reads. A parsed value therefore re-encodes with the same optional
		// fields.
		if (certificates != null) v.add(new DERTaggedObject(false, 0, certificates));
		if (crls != null) v.add(new DERTaggedObject(false, 1, crls));
		v.add(signerInfos);
		return new DERSequence(v);
	}
}

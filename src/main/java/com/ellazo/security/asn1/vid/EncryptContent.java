/*
 * Build-only DER encoding of a VID followed by a random-number BIT STRING. It has no parser, so
 * this object is only ever written.
 */
package com.ellazo.security.asn1.vid;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

/**
 * What an EncryptedVID encrypts: EncryptContent ::= SEQUENCE { vid VID, randomNum BIT STRING }.
 */
public class EncryptContent extends ASN1Encodable {
	private final VID vid;
	private final DERBitString randomNum;

	public EncryptContent(VID vid, DERBitString randomNum) {
		this.vid = vid;
		this.randomNum = randomNum;
	}

	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// The vid is added first and the randomNum second; this order is the encoded field order.
		v.add(vid);
		v.add(randomNum);
		return new DERSequence(v);
	}
}

/*
 * Build-only DER sequence of the idn string followed by the random-number BIT STRING, used as the
 * input that the VID is hashed from.
 */
package com.ellazo.security.asn1.vid;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;

/**
 * The VID hash input: HashContent ::= SEQUENCE { idn PrintableString, randomNum BIT STRING }.
 */
public class HashContent extends ASN1Encodable {
	private final DERPrintableString idn;
	private final DERBitString randomNum;

	public HashContent(DERPrintableString idn, DERBitString randomNum) {
		this.idn = idn;
		this.randomNum = randomNum;
	}

	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// The order is fixed as idn then randomNum, since any hash over these DER bytes changes if
		// they are swapped.
		v.add(idn);
		v.add(randomNum);
		return new DERSequence(v);
	}
}

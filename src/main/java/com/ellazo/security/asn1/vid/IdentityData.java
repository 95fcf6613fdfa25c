package com.ellazo.security.asn1.vid;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;

/**
 * The identity data of a subject alternative name (otherName id_kisa_identifyData):
 * IdentifyData ::= SEQUENCE { realName UTF8String, userInfo SEQUENCE OF AttributeTypeAndValue
 * OPTIONAL }, the user info holding the VID under id_VID.
 */
public class IdentityData extends ASN1Encodable {
	private final ASN1Sequence seq;

	private IdentityData(ASN1Sequence seq) {
		this.seq = seq;
	}

	public static IdentityData getInstance(Object obj) {
		if (obj instanceof IdentityData) return (IdentityData)obj;
		return new IdentityData(ASN1Sequence.getInstance(obj));
	}

	public DERUTF8String getRealName() {
		return DERUTF8String.getInstance(seq.getObjectAt(0));
	}

	/**
	 * @return the user info, or null when there is none
	 */
	public AttributeTypeAndValue[] getUserInfo() {
		if (seq.size() < 2) return null;
		ASN1Sequence info = ASN1Sequence.getInstance(seq.getObjectAt(1));
		AttributeTypeAndValue[] result = new AttributeTypeAndValue[info.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = AttributeTypeAndValue.getInstance(info.getObjectAt(i));
		}
		return result;
	}

	public DERObject toASN1Object() {
		return seq.getDERObject();
	}
}

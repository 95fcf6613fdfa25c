/*
 * Holds a VID built from its parts or parsed from a two-element sequence. toASN1Object writes the
 * fields back in the same order, so parsing and encoding round-trip.
 */
package com.ellazo.security.asn1.vid;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * KISA virtual ID: VID ::= SEQUENCE { hashAlg AlgorithmIdentifier, virtualID OCTET STRING },
 * the virtual ID being hash(hash(HashContent)).
 */
public class VID extends ASN1Encodable {
	private final AlgorithmIdentifier hashAlg;
	private final ASN1OctetString virtualID;

	/**
	 * This constructor takes a DEROctetString, while the parsed form keeps any ASN1OctetString,
	 * such as a BER one.
	 */
	public VID(AlgorithmIdentifier hashAlg, DEROctetString virtualID) {
		this.hashAlg = hashAlg;
		this.virtualID = virtualID;
	}

	/**
	 * Parsing is positional: element 0 is the hash algorithm and element 1 the virtual ID. Extra
	 * elements are ignored, and a sequence shorter than two throws.
	 */
	private VID(ASN1Sequence seq) {
		hashAlg = AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
		virtualID = ASN1OctetString.getInstance(seq.getObjectAt(1));
	}

	public static VID getInstance(Object obj) {
		// An existing VID is returned unchanged; any other object must convert to an ASN1Sequence.
		if (obj instanceof VID) return (VID)obj;
		return new VID(ASN1Sequence.getInstance(obj));
	}

	public AlgorithmIdentifier getHashAlg() {
		return hashAlg;
	}

	public ASN1OctetString getVirtualID() {
		return virtualID;
	}

	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(hashAlg);
		v.add(virtualID);
		return new DERSequence(v);
	}
}

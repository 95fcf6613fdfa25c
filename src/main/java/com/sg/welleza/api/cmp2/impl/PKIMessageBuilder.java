/*
 * Assembles CMP PKIMessages from header fields set one at a time, then encodes them with no
 * protection, a password-based MAC, or a signature. Setters convert plain values into ASN.1 types
 * and keep them in fields. Each generate call rebuilds the PKIHeader from those fields, so all
 * setters must run before generate. The signature path sets the inherited protectionAlg before the
 * header is built, and the MAC path sets it when the header has no algorithm yet, so the header
 * carries the algorithm that the inherited generateSign or generateMac is given.
 */
package com.sg.welleza.api.cmp2.impl;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.PBMParameter;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.crypto.SGRandom;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.InvalidKeyException;
import java.util.Date;

public class PKIMessageBuilder extends ProtectedPKIMessage {

	/**
	 * Template whose one-way function (SHA-1) and MAC (HMAC-SHA1) are reused by the MAC overload
	 * of generate; that overload does not use its salt or its iteration count.
	 */
	static PBMParameter pbmParam = new PBMParameter("aaaaabbbbb".getBytes(),
			new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1),
			2,
			new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA1));

	/**
	 * The header version is 0 unless setVersion is called.
	 */
	private DERInteger pvno = new DERInteger(0);
	private GeneralName sender;
	private GeneralName recipient;
	private DERGeneralizedTime messageTime;

	private ASN1OctetString senderKID;
	private ASN1OctetString recipKID;
	private ASN1OctetString transactionID;
	private ASN1OctetString senderNonce;
	private ASN1OctetString recipNonce;
	private PKIFreeText freeText;
	private ASN1Sequence generalInfo;

	private PKIBody body;

	public PKIMessageBuilder() {
		super(null, null);
	};

	public PKIMessageBuilder(String referenceNumber, byte[] authCode) {
		super(referenceNumber, authCode);

	}

	public PKIMessageBuilder(String referenceNumber, String authCode) {
		super(referenceNumber, authCode == null ? null : authCode.getBytes());

	}

	public void setVersion(int version) {
		this.pvno = new DERInteger(version);
	}

	public void setSender(String name) {
		// GeneralName tag 1 is rfc822Name, so the plain string is encoded as an email-style name.
		this.sender = new GeneralName(1, name);
	}

	public void setSender(SGCertificate cert) {
		// Tag 4 is directoryName, and the true argument makes X509Name read the subject DN in
		// reverse order.
		this.sender = new GeneralName(4, new X509Name(true, cert.getSubjectDN()));
	}

	public void setRecipient(String name) {
		this.recipient = new GeneralName(1, name);
	}

	public void setMessageTime(Date date) {
		// A null date clears any earlier time, so the header omits messageTime.
		if (date == null)
			this.messageTime = null;
		else
			this.messageTime = new DERGeneralizedTime(date);
	}

	public void setSenderKID(byte[] kid) {
		this.senderKID = new DEROctetString(kid);
	}

	public void setRecipientKID(byte[] kid) {
		this.recipKID = new DEROctetString(kid);
	}

	public void setSenderNonce(byte[] nonce) {
		this.senderNonce = new DEROctetString(nonce);
	}

	public void setRecipientNonce(byte[] nonce) {
		this.recipNonce = new DEROctetString(nonce);
	}

	public void setFreeText(String message) {
		this.freeText = new PKIFreeText(new DERSequence(new DERUTF8String(message)));
	}

	public void addGeneralInfo(String oid, String value) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// ASN.1 sequences are rebuilt rather than extended, so existing entries are copied first.
		// For example, two calls leave a generalInfo of two AttributeTypeAndValue entries in call
		// order.
		for (int i = 0; generalInfo != null && i < generalInfo.size(); i++) v.add(generalInfo.getObjectAt(i));
		v.add(new AttributeTypeAndValue(new DERObjectIdentifier(oid), new DERUTF8String(value)));
		generalInfo = new DERSequence(v);
	}

	public void setBody(PKIBody body) {
		this.body = body;
	}

	/**
	 * No protection bits are added, but protectionAlg keeps whatever an earlier generate call on
	 * this builder stored, and the header includes it if it is set.
	 */
	public PKIMessage generate() throws InvalidKeyException, SGCryptoException {

		PKIHeader header = generatePKIHeader();

		PKIMessage pkiMessage = new PKIMessage(header, body);

		return pkiMessage;
	}

	public PKIMessage generate(DERObjectIdentifier protectionAlg) throws InvalidKeyException, SGCryptoException {

		// A fresh salt for each message and more iterations; the one-way and MAC functions are
		// pbmParam's. The parameters travel in the message.
		this.protectionAlg = new AlgorithmIdentifier(protectionAlg,
				new PBMParameter(SGRandom.generateRandom(16), pbmParam.getOwf(), 1000, pbmParam.getMac()));

		PKIHeader header = generatePKIHeader();

		PKIMessage pkiMessage = new PKIMessage(header, body,
				this.protectionAlg != null ? new DERBitString(generateMac(header, body)) : null);

		return pkiMessage;
	}

	public PKIMessage generate(DERObjectIdentifier protectionAlg, SGPrivateKey priv)
			throws InvalidKeyException, SGException {

		// The OID is stored without parameters before the header is built, because the header
		// carries it and is passed to generateSign with the body.
		this.protectionAlg = new AlgorithmIdentifier(protectionAlg);

		PKIHeader header = generatePKIHeader();

		PKIMessage pkiMessage = new PKIMessage(header, body, new DERBitString(generateSign(header, body, priv)));

		return pkiMessage;
	}

	private PKIHeader generatePKIHeader() {

		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(pvno);
		// sender and recipient go in untagged and must both be set before generate.
		v.add(sender);
		v.add(recipient);
		// Optional fields are explicitly tagged 0 to 8 in PKIHeader field order and skipped when
		// null. The numbering must match that order for PKIHeader.getInstance to accept the
		// sequence.
		addOptional(v, 0, messageTime);
		addOptional(v, 1, protectionAlg);
		addOptional(v, 2, senderKID);
		addOptional(v, 3, recipKID);
		addOptional(v, 4, transactionID);
		addOptional(v, 5, senderNonce);
		addOptional(v, 6, recipNonce);
		addOptional(v, 7, freeText);
		addOptional(v, 8, generalInfo);

		return PKIHeader.getInstance(new DERSequence(v));
	}

	private void addOptional(ASN1EncodableVector v, int tagNo, ASN1Encodable obj) {
		if (obj != null)
			v.add(new DERTaggedObject(true, tagNo, obj));
	}

}

/*
 * Fills a Bouncy Castle CRMF certificate template from plain Java values. Each setter converts its
 * argument to the matching ASN.1 type and stores it in one wrapped builder, and generate builds
 * the template from whatever has been set so far. Setters may run in any order, and calling one
 * twice keeps the last value.
 */
package com.sg.welleza.api.crmf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.crmf.CertTemplate;
import org.bouncycastle.asn1.crmf.OptionalValidity;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509Name;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Date;

public class CertTemplateBuilder {
	/**
	 * Shared by every setter and by generate; nothing here resets it, so values set before one
	 * generate call carry into the next.
	 */
	private org.bouncycastle.asn1.crmf.CertTemplateBuilder certTemp = new org.bouncycastle.asn1.crmf.CertTemplateBuilder();
	
	public void setVersion(int version) {
		certTemp.setVersion(version);
	}
	
	public void setSerialNumber(java.math.BigInteger serialNumber) {
		certTemp.setSerialNumber(new DERInteger(serialNumber));
	}
	
	public void setSigningAlg(String oid) {
		certTemp.setSigningAlg( new AlgorithmIdentifier(oid) );
	}
	
	public void setIssuer(String issuer) {
		// The issuer string is parsed as a distinguished name by X509Name and re-read as an
		// X500Name.
		certTemp.setIssuer(X500Name.getInstance(new X509Name(issuer).getDERObject()));
	}
	
	public void setValidity(Date notBefore, Date notAfter) {
		// notBefore and notAfter go into explicitly tagged fields [0] and [1], the layout
		// OptionalValidity reads back.
		certTemp.setValidity(OptionalValidity.getInstance(new DERSequence(new ASN1Encodable[] {
						new DERTaggedObject(true, 0, new Time(notBefore)), new DERTaggedObject(true, 1, new Time(notAfter)) })));
	}
	
	public void setSubject(String subject) {
		certTemp.setSubject(X500Name.getInstance(new X509Name(subject).getDERObject()));
	}
	
	public void setPublicKey(PublicKey publicKey) {
		try {
			// Parses the key's standard encoding as a SubjectPublicKeyInfo; a read failure is
			// rethrown unchecked as IllegalArgumentException.
			certTemp.setPublicKey( SubjectPublicKeyInfo.getInstance(new ASN1InputStream(publicKey.getEncoded()).readObject()));
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	public void setIssuerUID(byte[] uid) {
		certTemp.setIssuerUID(new DERBitString(uid));
	}
	
	public void setSubjectUID(byte[] uid) {
		certTemp.setSubjectUID(new DERBitString(uid));
	}
	
	public CertTemplate generate() {
		return this.certTemp.build();
	}
}

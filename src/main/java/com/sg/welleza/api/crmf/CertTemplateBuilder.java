package com.sg.welleza.api.crmf;

import org.bouncycastle.asn1.ASN1InputStream;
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
	private CertTemplate certTemp = new CertTemplate();
	
	public void setVersion(int version) {
		certTemp.setVersion(new DERInteger(version));
	}
	
	public void setSerialNumber(int serialNumber) {
		certTemp.setSerialNumber(new DERInteger(serialNumber));
	}
	
	public void setSigningAlg(String oid) {
		certTemp.setSigningAlg( new AlgorithmIdentifier(oid) );
	}
	
	public void setIssuer(String issuer) {
		certTemp.setIssuer(new X509Name(issuer));
	}
	
	public void setValidity(Date notBefore, Date notAfter) {
		certTemp.setValidity(new OptionalValidity(new Time(notBefore), new Time(notAfter)));
	}
	
	public void setSubject(String subject) {
		certTemp.setSubject(new X509Name(subject));
	}
	
	public void setPublicKey(PublicKey publicKey) {
		try {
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
		return this.certTemp;
	}
}

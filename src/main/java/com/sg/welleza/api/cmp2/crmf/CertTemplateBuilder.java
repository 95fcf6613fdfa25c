package com.sg.welleza.api.cmp2.crmf;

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

/**
 * 인증서 요청 메시지의 CertTemplate 생성을 위한 Builder 클래스
 * 
 *
 */
public class CertTemplateBuilder {
	private org.bouncycastle.asn1.crmf.CertTemplateBuilder certTemp;
	
	/**
	 * 생성자
	 */
	public CertTemplateBuilder() {
		certTemp = new org.bouncycastle.asn1.crmf.CertTemplateBuilder();
	}
	
	/**
	 * <p>Version을 설정하기 위한 setter</p>
	 * 
	 * @param version 설정할 Version
	 */
	public void setVersion(int version) {
		certTemp.setVersion(version);
	}
	
	/**
	 * <p>시리얼넘버를 설정하기 위한 setter</p>
	 * 
	 * @param serialNumber 인증서의 시리얼 넘버
	 */
	public void setSerialNumber(java.math.BigInteger serialNumber) {
		certTemp.setSerialNumber(new DERInteger(serialNumber));
	}
	
	/**
	 * <p>서명 알고리즘을 설정하기 위한 setter</p>
	 * 
	 * @param oid 설정할  oid
	 */
	public void setSigningAlg(String oid) {
		certTemp.setSigningAlg(new AlgorithmIdentifier(oid));
	}
	
	/**
	 * <p>issuer 정보를 설정하기 위한 setter</p>
	 * 
	 * @param dn 설정할 dn
	 */
	public void setIssuer(String dn) {
		certTemp.setIssuer(X500Name.getInstance(new X509Name(dn).getDERObject()));
	}
	
	/**
	 * <p>Validity를 설정하기 위한 setter</p>
	 * 
	 * @param notBefore 만료시작일
	 * @param notAfter	만료중료일
	 */
	public void setValidity(Date notBefore, Date notAfter) {
		certTemp.setValidity(
				OptionalValidity.getInstance(new DERSequence(new ASN1Encodable[] {
						new DERTaggedObject(true, 0, new Time(notBefore)), new DERTaggedObject(true, 1, new Time(notAfter)) }))); 
	}
	
	/**
	 * <p>subject 설정하기 위한 setter</p>
	 * 
	 * @param subject 설정할 Subject
	 */
	public void setSubject(String subject) {
		certTemp.setSubject(X500Name.getInstance(new X509Name(subject).getDERObject()));
	}
	
	/**
	 * <p>PublicKey를 설정하기 위한 setter</p>
	 * 
	 * @param publicKey 설정할 PublicKey
	 */
	public void setPublicKey(PublicKey publicKey) {
		try {
			certTemp.setPublicKey(SubjectPublicKeyInfo.getInstance(
					new ASN1InputStream(publicKey.getEncoded()).readObject()));
		}catch(IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	/**
	 * <p>issuer UID를 설정하기 위한 setter</p>
	 * 
	 * @param uid 설정할 IssuerUID
	 */
	public void setIssuerUID(byte[] uid) {
		certTemp.setIssuerUID(new DERBitString(uid));
	}

	/**
	 * <p>subject UID를 설정하기 위한 setter</p>
	 * 
	 * @param uid 설정할 SubjectUID
	 */
	public void setSubjectUID(byte[] uid) {
		certTemp.setSubjectUID(new DERBitString(uid));
	}
	
	/**
	 * <p>CertTemplate을 생성한다.</p>
	 * 
	 * @return 생성된 CertTemplate 객체
	 */
	public CertTemplate generate() {
		return this.certTemp.build();
	}
}

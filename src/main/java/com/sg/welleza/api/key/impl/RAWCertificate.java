package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateExtension;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * 공개키만을 담는 RAW 인증서 클래스
 */
public class RAWCertificate implements SGCertificate {
	
	/**
	 * This is the only state. Every certificate field getter returns a fixed null, 0 or false.
	 */
	private PublicKey	pubKey;

	/**
	 * 인증서 생성자 
	 * 
	 * @param pubKey 인증서 객체를 생성하기 위한 공개키 정보
	 */
	RAWCertificate(PublicKey pubKey) {
		// Package-private, so instances come only from this package, such as
		// RAWCertificateFactory. getEncoded, getKeyAlgorithm and getPublicKey rely on pubKey being
		// set.
		this.pubKey		= pubKey;
	}

	/**
	 * 인증서 종류를 반환한다.<br><br>
	 * GPKI, NPKI, RAW, KEYAI 인증서 객체에 따라 해당 값을 반환한다.
	 * 
	 * @return RAW 하드코딩
	 * @see SGCertificate#getType()
	 */
	public String getType() {
		return "RAW";
	}

	/**
	 * 인증서의 버전을 반환한다.
	 * RAW 인증서 객체에서는 지원하지 않는다.(0 반환)
	 * 
	 * @return 항상 0을 반환한다.
	 * @see SGCertificate#getVersion()
	 */
	public int getVersion() {
		return 0;
	}

	/**
	 * 인증서에 포함된 사용자 DN 값을 반환한다.
	 * RAW 인증서 객체에서는 지원하지 않는다.(null 반환)
	 * 
	 * @return 항상 null 을 반환한다.
	 * @see SGCertificate#getSubjectDN()
	 */
	public String getSubjectDN() {
		return null;
	}

	/**
	 * 인증서를 발급한 기관의 DN 값을 반환한다.
	 * RAW 인증서 객체에서는 지원하지 않는다.(null 반환)
	 * 
	 * @return 항상 null 을 반환한다.
	 * @see SGCertificate#getIssuerDN()
	 */
	public String getIssuerDN() {
		return null;
	}

	/**
	 * 인증서에 포함된 일련번호를 반환한다.
	 * RAW 인증서 객체에서는 지원하지 않는다.(null 반환)
	 * 
	 * @return 항상 null 을 반환한다.
	 * @see SGCertificate#getSerialNumber()
	 */
	public String getSerialNumber() {
		return null;
	}

	/**
	 * 인증서 유효기간의 '시작일'을 반환한다.
	 * RAW 인증서 객체에서는 지원하지 않는다.(null 반환)
	 * 
	 * @return 항상 null 을 반환한다.
	 * @see SGCertificate#getStartDate()
	 */
	public String getStartDate() {
		return null;
	}

	/**
	 * 인증서 유효기간의 '끝일'을 반환한다.
	 * RAW 인증서 객체에서는 지원하지 않는다.(null 반환)
	 * 
	 * @return 항상 null 을 반환한다.
	 * @see SGCertificate#getEndDate()
	 */
	public String getEndDate() {
		return null;
	}

	/**
	 * 인증서에 포함된 키사용정보를 반환한다.
	 * RAW 인증서 객체에서는 지원하지 않는다.(null 반환)
	 * 
	 * @return 항상 null 을 반환한다.
	 * @see SGCertificate#getKeyUsage()
	 */
	public boolean[] getKeyUsage() {
		return null;
	}

	/**
	 * 인증서 생성시 사용된 알고리즘 이름을 반환한다.
	 * RAW 인증서 객체에서는 지원하지 않는다.(null 반환)
	 * 
	 * @return 항상 null 을 반환한다.
	 * @see SGCertificate#getSigAlgName()
	 * @see #getKeyAlgorithm()
	 */
	public String getSigAlgName() {
		return null;
	}

	/**
	 * 공개키의 인코딩 값을 반환한다.
	 * @return 공개키의 인코딩 값을 반환한다.
	 * 
	 * @see SGCertificate#getEncoded()
	 */
	public byte[] getEncoded() {
		// This is the public key's own encoding, not a certificate encoding.
		return pubKey.getEncoded();
	}

	/**
	 * 인증서를 유효성을 검사한다.<br><br>
	 * RAW 인증서 객체에서는 지원하지 않는다.(false 반환)
	 * 
	 * @return 항상 false를 리턴한다.
	 * @see SGCertificate#checkValidity()
	 */
	public boolean checkValidity() {
		// Always false, so a caller that gates on validity rejects every RAW certificate.
		return false;
	}

	/**
	 * 사용자 정보를 이용한 인증서 검증을 수행한다.
	 * RAW 인증서 객체에서는 지원하지 않으며, 본 메소드는 아무 동작도 수행하지 않는다.
	 * 
	 * @param idn 사용자 식별번호
	 * @param random 랜덤값
	 */
	public void validateUser(String idn, String random)
		throws SGCertificateException { return; }

	/**
	 * 가입자 식별값을 이용한 사용자 검증을 수행한다.
	 * RAW 인증서 객체에서는 지원하지 않으며, 본 메소드는 아무 동작도 수행하지 않는다.
	 * 
	 * @param idn 사용자 식별번호
	 * @param rand 랜덤값
	 * @param rname 사용자 이름
	 */
	public void validateUser(String idn, byte[] rand, String rname)
		throws SGCertificateException { return; }

	/**
	 * 인증서 정책에 대한 검증을 수행한다.
	 * RAW 인증서 객체에서는 지원하지 않는다.(false 반환)
	 * 
	 * @param oid 규격 또는 정책을 가지고 있는 객체 식별자
	 * @return 항상 false 를 반환한다.
	 */
	public boolean validatePolicy(String oid) throws SGCertificateException { return false; }

	/**
	 * 인증서 정책에 대한 검증을 수행한다.
	 * RAW 인증서 객체에서는 지원하지 않는다.(false 반환)
	 * 
	 * @param oids 규격 또는 정책을 가지고 있는 객체 식별자들의 배열
	 * @return 항상 false 를 반환한다.
	 */
	public boolean validatePolicy(String[] oids) throws SGCertificateException { return false; }

	/**
	 * @deprecated RAW 인증서 객체에서는 지원하지 않는다.(null 반환)
	 */
	@Deprecated
	public byte[] getCertVID() throws SGCertificateException, IOException {
		return null;
	}

	/**
	 * 
	 * 본 메소드는 special usage를 위해 제공되는 것으로 일반적인 경우 아무런 기능을 하지 않는다.<br>
	 * 
	 * @return 항상 null 을 반환한다.
	 */
	public X509Certificate getX509Certificate() { return null; }

	/**
	 * 본 메소드는 special usage를 위해 제공되는 것으로 일반적인 경우 아무런 기능을 하지 않는다.<br>
	 * 
	 * @return 항상 null 을 반환한다.
	 * @see SGCertificateExtension
	 */
	public SGCertificateExtension getExtension() { return null; }
        
	/**
	 * 공개키의 알고리즘 이름을 반환한다.
	 * 
	 * @return 예) RSA, DSA
	 */        
        public String getKeyAlgorithm() {
            // The algorithm comes from the key itself, since getSigAlgName has nothing to report
            // and returns null.
            return pubKey.getAlgorithm();
        }

	/**
	 * getPublicKey 메소드
	 * 인증서에 포함된 공개키 정보를 반환한다.
	 * 
	 * @return 공개키값
	 *
	 */ 
	public PublicKey getPublicKey() {
	    return pubKey;
	}

}

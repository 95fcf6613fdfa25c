/*
 * Holds the inputs for one CMP request, all set through plain setters and stored as given. These
 * are the request type, reference number, authorization code, two key pairs, password, idn and
 * user certificate. The request type is fixed in the constructor. The int constants give names to
 * the body types it may take.
 */
package com.sg.welleza.api.cmp2.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.security.KeyPair;

/**
 * CMP User Info class
 */
public class CMPUserInfo {


		/**
		 * The values match the PKIBody CHOICE tags of RFC 4210; for example, KUR = 7 is the key
		 * update request and RR = 11 is the revocation request.
		 */
		public static final int IR = 0;
	    public static final int IP = 1;
	    public static final int CR = 2;
	    public static final int CP = 3;
	    public static final int P10CR = 4;
	    public static final int POPDECC = 5;
	    public static final int POPDECR = 6;
	    public static final int KUR = 7;
	    public static final int KUP = 8;
	    public static final int KRR = 9;
	    public static final int KRP = 10;
	    public static final int RR = 11;
	    public static final int RP = 12;
	    public static final int CCR = 13;
	    public static final int CCP = 14;
	    public static final int CKUANN = 15;
	    public static final int CANN = 16;
	    public static final int RANN = 17;
	    public static final int CRLANN = 18;
	    public static final int PKICONF = 19;
	    public static final int NESTED = 20;
	    public static final int GENM = 21;
	    public static final int GENP = 22;
	    public static final int ERROR = 23;
	    public static final int CERTCONF = 24;
	    public static final int POLLREQ = 25;
	    public static final int POLLREP = 26;	
	

	private String referNumber;
	private String authCode;
	private KeyPair signKeyPair;
	private KeyPair kmKeyPair;
	private String password;
	private String idn;
	private SGCertificate userCert;
	/**
	 * The constructor always overwrites this IR default and accepts any int without a range check.
	 */
	private int requestType = IR;
	
	public CMPUserInfo(int requestType) {
		this.requestType = requestType;
	}
	
	/**
	 * Decodes the certificate through the certificate factory. If decoding fails,
	 * SGCryptoException is thrown before the field is assigned, so the previous certificate stays
	 * in place.
	 */
	public void setUserCert(byte[] encoded) throws SGCryptoException {
		setUserCert(SGCertificateFactory.getInstance().generateCertificate(encoded));
	}
	
	public void setUserCert(SGCertificate userCert) {
		this.userCert = userCert;
	}
	
	public SGCertificate getUserCert() {
		return userCert;
	}

	public String getReferNumber() {
		return referNumber;
	}

	public void setReferNumber(String referNumber) {
		this.referNumber = referNumber;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public KeyPair getSignKeyPair() {
		return signKeyPair;
	}

	public void setSignKeyPair(KeyPair signKeyPair) {
		this.signKeyPair = signKeyPair;
	}

	public KeyPair getKmKeyPair() {
		return kmKeyPair;
	}

	public void setKmKeyPair(KeyPair kmKeyPair) {
		this.kmKeyPair = kmKeyPair;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIdn() {
		return idn;
	}

	public void setIdn(String idn) {
		this.idn = idn;
	}

}

/*
 * Holds one user's state for a certificate request: the random value, reference number and auth
 * code, the signing and encryption key pairs, the medium password, an idn value, the CA
 * certificates, and the issued certificates with their private keys. Each field is set and read on
 * its own, and no method checks that any other field was set first. The byte-array overloads
 * decode their input through the certificate factory or the NPKI key factory. They then store the
 * result through the matching object setter, so both routes fill the same field. setCaPubs is the
 * only way the root certificate gets filled.
 */
package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGKeyPair;
import com.sg.welleza.api.key.SGKeySpecFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;

public class UserInfo {

	/* 암호화 난수 */
	private byte[] random;
	/* 공인인증서 수신 참조번호 */
	private String referNumber;
	private String authCode;
	/* 서명용 공/개인키 */
	private SGKeyPair signKeyPair;
	/* 암호용 공/개인키 */
	private SGKeyPair kmKeyPair;

	/* 보안매체의 암호 */
	private String password;

	private String idn;

	/**
	 * Both are filled together by setCaPubs; issuerCert can also be replaced through
	 * setIssuerCert.
	 */
	private SGCertificate rootCert;
	private SGCertificate issuerCert;

	/* 서명용 인증서 */
	private SGCertificate signCert;
	/* 서명용 개인키 */
	private SGPrivateKey signPriKey;

	/* 암호용 인증서 */
	private SGCertificate kmCert;
	/* 암호용 개인키 */
	private SGPrivateKey kmPriKey;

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

	public SGKeyPair getSignKeyPair() {
		return signKeyPair;
	}

	public void setSignKeyPair(SGKeyPair sign) {
		this.signKeyPair = sign;
	}

	public SGKeyPair getKmKeyPair() {
		return kmKeyPair;
	}

	public void setKmKeyPair(SGKeyPair km) {
		this.kmKeyPair = km;
	}

	/**
	 * @return password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            set password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getIdn() {
		return idn;
	}

	public void setIdn(String idn) {
		this.idn = idn;
	}

	public SGCertificate getSignCert() {
		return signCert;
	}

	public void setSignCert(SGCertificate signCert) {
		this.signCert = signCert;
	}

	/**
	 * Decodes the encoded certificate with the default certificate factory. A decoding failure
	 * surfaces as SGCryptoException before the setter runs, so the field keeps its old value.
	 */
	public void setSignCert(byte[] signCert) throws SGCryptoException {
		this.setSignCert(SGCertificateFactory.getInstance().generateCertificate(
				signCert));
	}

	public SGCertificate getKmCert() {
		return kmCert;
	}

	public void setKmCert(SGCertificate kmCert) {
		this.kmCert = kmCert;
	}

	public void setKmCert(byte[] kmCert) throws SGCryptoException {
		this.setKmCert(SGCertificateFactory.getInstance().generateCertificate(
				kmCert));
	}

	public SGPrivateKey getSignPriKey() {
		return signPriKey;
	}

	public void setSignPriKey(SGPrivateKey signPriKey) {
		this.signPriKey = signPriKey;
	}

	/**
	 * Builds an NPKI private key spec from the encoded key and the given password, then decodes it
	 * with the NPKI key factory. The password argument need not equal the stored password field.
	 */
	public void setSignPriKey(byte[] signPriKey, String password)
			throws SGCryptoException, SGException {
		// 0: 서명용 개인키
		this.setSignPriKey(SGKeyFactory.getInstance("NPKI").generatePrivate(
				SGKeySpecFactory.getInstance().getNPKIPrivateKeySpec(
						0, signPriKey, password)));
	}

	public SGPrivateKey getKmPriKey() {
		return kmPriKey;
	}

	public void setKmPriKey(SGPrivateKey kmPriKey) {
		this.kmPriKey = kmPriKey;
	}

	/**
	 * Same as setSignPriKey except for the key-kind number passed to the spec factory.
	 */
	public void setKmPriKey(byte[] kmPriKey, String password)
			throws SGCryptoException, SGException {
		// 1: 암호용 개인키
		this.setKmPriKey(SGKeyFactory.getInstance("NPKI").generatePrivate(
				SGKeySpecFactory.getInstance().getNPKIPrivateKeySpec(
						1, kmPriKey, password)));
	}

	/**
	 * Expects a DER sequence whose first entry is the root certificate and whose second is the
	 * issuer certificate; later entries are ignored. A parse IOException is rethrown as
	 * IllegalArgumentException carrying only its message.
	 */
	public void setCaPubs(byte[] caPubs) throws SGCryptoException {
		try {
			ASN1Sequence asn1Sequence = ASN1Sequence.getInstance(ASN1Object.fromByteArray(caPubs));
			SGCertificateFactory certFactory = SGCertificateFactory.getInstance("NPKI");
			rootCert = certFactory.generateCertificate(asn1Sequence.getObjectAt(0)
					.getDERObject().getDEREncoded());
			issuerCert = certFactory.generateCertificate(asn1Sequence.getObjectAt(1)
					.getDERObject().getDEREncoded());
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public void setIssuerCert(SGCertificate issuerCert) {
		this.issuerCert = issuerCert;
	}

	public SGCertificate getIssuerCert() {
		return issuerCert;
	}

	public SGCertificate getRootCert() {
		return rootCert;
	}

	/**
	 * Returns the stored array itself, so later changes made by the caller show up here.
	 */
	public byte[] getRandom() {
		return random;
	}

	public void setRandom(byte[] random) {
		this.random = random;
	}
}

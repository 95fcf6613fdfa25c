/*
 * Plain mutable holder pairing a signing certificate and key with a KM certificate and key;
 * nothing checks that a key matches its certificate, and fields that are never set stay null.
 */
package com.sg.welleza.api.key;

/**
 * 서명용과 암호용(KM) 인증서와 개인키의 묶음.
 */
public class SGCertificateSet {
	private SGCertificate signCertificate;
	private SGPrivateKey signPrivateKey;
	/**
	 * SGCertificateFactory's key-manager lookup uses type 1 for the KM certificate and type 0 for
	 * the signing one.
	 */
	private SGCertificate kmCertificate;
	private SGPrivateKey kmPrivateKey;

	public SGCertificate getSignCertificate() {
		return signCertificate;
	}

	public void setSignCertificate(SGCertificate signCertificate) {
		this.signCertificate = signCertificate;
	}

	public SGPrivateKey getSignPrivateKey() {
		return signPrivateKey;
	}

	public void setSignPrivateKey(SGPrivateKey signPrivateKey) {
		this.signPrivateKey = signPrivateKey;
	}

	public SGCertificate getKmCertificate() {
		return kmCertificate;
	}

	public void setKmCertificate(SGCertificate kmCertificate) {
		this.kmCertificate = kmCertificate;
	}

	public SGPrivateKey getKmPrivateKey() {
		return kmPrivateKey;
	}

	public void setKmPrivateKey(SGPrivateKey kmPrivateKey) {
		this.kmPrivateKey = kmPrivateKey;
	}
}

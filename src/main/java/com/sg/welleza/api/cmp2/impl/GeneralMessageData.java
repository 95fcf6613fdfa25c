/*
 * Mutable holder for a key length, key and symmetric algorithm OIDs kept as strings, and the
 * caProtEncCert certificate. Fields are package-visible, and every setter stores its value
 * unchanged.
 */
package com.sg.welleza.api.cmp2.impl;

import com.sg.welleza.api.key.SGCertificate;

public class GeneralMessageData {

	/**
	 * Zero until set, so a caller cannot tell an unset length from an explicit zero.
	 */
	int keyLength = 0;
	String keyAlgorithmOid;
	String symmAlgorithmOid;

	SGCertificate caProtEncCert;

	public SGCertificate getCaProtEncCert() {
		return this.caProtEncCert;
	}

	public void setCaProtEncCert(SGCertificate certificate) {
		this.caProtEncCert = certificate;
	}

	public int getKeyLength() {
		return this.keyLength;
	}

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	public String getKeyAlgorithmOid() {
		return this.keyAlgorithmOid;
	}

	public void setKeyAlgorithmOid(String keyAlgorithmOid) {
		this.keyAlgorithmOid = keyAlgorithmOid;
	}

	public String getSymmAlgorithmOid() {
		return symmAlgorithmOid;
	}

	public void setSymmAlgorithmOid(String symmAlgorithmOid) {
		this.symmAlgorithmOid = symmAlgorithmOid;
	}

}

/*
 * Pairs a signer's certificate with its signing time, which is kept as an unparsed string.
 */
package com.sg.welleza.api.asn1;

import com.sg.welleza.api.key.SGCertificate;

public class SGSignedInfo 
{
	private SGCertificate signCertificate;
	private String signedTime;
	
	/**
	 * constructor
	 * @param cert
	 * @param signedTime
	 */
	public SGSignedInfo(SGCertificate cert, String signedTime)
	{
		this.signCertificate = cert;
		this.signedTime = signedTime;
	}

	public SGCertificate getSignCertificate() {
		return signCertificate;
	}

	public void setSignCertificate(SGCertificate signCertificate) {
		this.signCertificate = signCertificate;
	}

	public String getSignedTime() {
		return signedTime;
	}

	public void setSignedTime(String signedTime) {
		this.signedTime = signedTime;
	}	
}

/*
 * Pairs a signer certificate with a signing-time string and optional time-stamp token bytes. The
 * token can be given at construction or later through setUnAuthenticatedAttr.
 */
package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.key.SGCertificate;

/**
 * 이 클래스의 객체는 서명정보를 저장한다.
 * 
 */
public class SGSignatureInfo {
    private String signTime = null;
    private SGCertificate sgCertificate = null;
    /**
     * Null unless supplied. The array is stored and returned as the same reference, not copied.
     */
    private byte[] timeStampTokenBytes = null;
    
    public SGSignatureInfo() {
    	
    }
    
    public SGSignatureInfo(SGCertificate sgCertificate, String signTime) {
		this.signTime = signTime;
		this.sgCertificate = sgCertificate;
	}
    
    public SGSignatureInfo(SGCertificate sgCertificate, String signTime, byte[] tstBytes) {
    	this.signTime = signTime;
    	this.sgCertificate = sgCertificate;
    	this.timeStampTokenBytes = tstBytes;
    }
    
	public SGCertificate getSignCertificate() {
		return sgCertificate;
	}
	
	public String getSignTime() {
    	return signTime;
    }

	public void setUnAuthenticatedAttr(byte[] tstBytes) {
		timeStampTokenBytes = tstBytes;
	}

	public byte[] getTimeStampToken() {
		return timeStampTokenBytes;
	}
}

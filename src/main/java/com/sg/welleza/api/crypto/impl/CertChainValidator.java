/*
 * Checks an ordered certificate chain, leaf first, by testing each certificate's validity and
 * signature against the next entry, stopping once that next entry is self-signed.
 */
package com.sg.welleza.api.crypto.impl;

import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.impl.NPKICertificate;

public class CertChainValidator {
	/**
	 * Returns true only when a self-signed entry follows. For example, [leaf, CA, root] verifies
	 * leaf by CA and then CA by root, and the self-signed root ends the loop. A one-entry array,
	 * or a self-signed first entry, returns false.
	 */
	protected boolean validate(SGCertificate[] sgcerts) throws CertValidatorException {
        // 1. 인증서 경로의 유효성 검증
	    
	    NPKICertificate current = null;
	    NPKICertificate issuer = null;
	    
	    for(int i=0; i<sgcerts.length; i++) {
	        current = (NPKICertificate)sgcerts[i];
	        // Reaching the last entry without meeting a self-signed issuer means the chain ends
	        // early, so the result is false.
	        if(current.getIssuerDN().equals(current.getSubjectDN()) ||
	                (i+1) ==sgcerts.length) {
	            return false;
	        }
	        issuer = (NPKICertificate)sgcerts[i+1];
	        if(current.checkValidity()) {
	            try {
	                // A false verify result is turned into an exception so that both failure
	                // routes report Error_0153.
	                if(!current.verify(issuer.getPublicKey())) {
	                    throw new SGCertificateException("ReDownload");
                    }    
	            } catch(SGCertificateException ex) {
	                throw new CertValidatorException("Error_0153", ex);
	            } 
            } else {
	            throw new CertValidatorException("Error_0152", "Certificate is expired. DN=" + current.getSubjectDN());
	        }
            if(issuer.getSubjectDN().equals(issuer.getIssuerDN())) { break; }
            if((i+1) == sgcerts.length) {
                throw new CertValidatorException("Error_0154", "No RootCA Certificate exist in the Cetificate Chain.");
            }
	    }
		return true;
	}
}

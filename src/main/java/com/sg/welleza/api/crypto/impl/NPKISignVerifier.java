/*
 * Verifies digital signatures through the SignGATE_advance provider's Signature, under the
 * algorithm given at construction. A caller initializes with a certificate or public key, feeds
 * the signed data through engineUpdate, then passes the signature bytes to engineVerify.
 * engineReset runs an empty verification to restart the object. Provider and key errors become
 * SGCryptoException and the rest SGException.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SignVerifierSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.common.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;

import signgate.core.javax.crypto.Signature;

/**
 * NPKI 전자서명 검증을 수행하는 구현 클래스.
 */
public class NPKISignVerifier extends SignVerifierSPI {
	private static Logger log = LoggerFactory.getInstance()
	.getLogger(NPKISignVerifier.class);
    protected Signature sign = null;
    protected String algorithm = "SHA1withRSA";
    
    /**
     * 생성자
     */
    public NPKISignVerifier(String algorithm) {
    	this.algorithm = algorithm;
    }

    public void engineInit(SGCertificate certificate)
		throws SGCryptoException, SGException {
		try {
		    // Only NPKICertificate is accepted; any other type fails the cast and is reported
		    // through the catch-all as sg.verifier.failInit.
		    PublicKey pubKey = ((NPKICertificate) certificate).getPublicKey();
		    // Each init creates a new Signature, dropping any data fed to the previous one.
		    sign = Signature.getInstance(algorithm, "SignGATE_advance");
		    sign.initVerify(pubKey);
		} catch (NoSuchProviderException nspe) {
		    throw new SGCryptoException("sg.common.noSuchProvider", nspe);
		} catch (InvalidKeyException ike) {
		    throw new SGCryptoException("sg.common.invalidKey", ike);
		} catch (Exception e) {
		    throw new SGException("sg.verifier.failInit", e);
		}
    }
    
    /**
     * 공개키로 전자서명 검증 모듈을 초기화한다.
     * 
     *  @param publicKey 전자서명검증에 사용될 공개키
     *   
     *  @exception SGCryptoException
     *  @exception SGException
     */
    public void engineInit(PublicKey publicKey) throws SGCryptoException, SGException {
		try {
		    sign = Signature.getInstance(algorithm, "SignGATE_advance");
		    sign.initVerify(publicKey);
		} catch (NoSuchProviderException nspe) {
		    throw new SGCryptoException("sg.common.noSuchProvider", nspe);
		} catch (InvalidKeyException ike) {
		    throw new SGCryptoException("sg.common.invalidKey", ike);
		} catch (Exception e) {
		    throw new SGException("sg.verifier.failInit", e);
		}
    }

    /**
     * 전자서명이 검증될 디지털 데이터를 업데이트한다.
     * 데이터가 널인 경우에는 아무것도 하지 않는다.
     * 
     * @param data
     *            검증될 데이터
     */
    public void engineUpdate(byte[] data)
		throws SGCryptoException, SGException {
		// A null array is skipped silently; the offset overload has no such check.
		if (data == null)
		    return;
	
		try {
		    sign.update(data);
		} catch (SignatureException e) {
		    throw new SGCryptoException("sg.verifier.failUpdate", e);
		} catch (Exception e) {
		    throw new SGException(e);
		}
    }

    /**
     * 전자서명이 검증될 디지털 데이터를 업데이트한다.
     */
    public void engineUpdate(byte[] data, int offset, int length)
	throws SGCryptoException, SGException {
		try {
		    // Called before init, sign is null and the resulting NullPointerException surfaces as
		    // a plain SGException.
		    sign.update(data, offset, length);
		} catch (SignatureException e) {
		    throw new SGCryptoException("sg.verifier.failUpdate", e);
		} catch (Exception e) {
		    throw new SGException(e);
		}
    }

    /**
     * 전자서명값을 검증한다.
     * <p>
     * 업데이트된 데이터에 대하여 최종적으로 전자서명값을 검증한다.
     * </p>
     * @param signedData
     *            전자서명값
     * 
     * @exception SGCryptoException
     * @exception SGException
     */

    public boolean engineVerify(byte[] signedData)
	throws SGCryptoException, SGException {
    	boolean result = false;
		try {
		    // Under the JCA contract, verify also resets the object, so the same key can check
		    // another signature after fresh updates.
		    result = sign.verify(signedData);
		} catch (Exception e) {
		    throw new SGException("sg.verifier.failVerify", e);
		}

		// The signature value is Base64-encoded into the log only at debug level.
		if(log.isDebugEnabled()) {
			log.debug("signedData : " + Base64.encode(signedData));
			log.debug("isVerified : " + result);
		}
	
		return result;
    }
    
    /**
     * 빈 값으로 검증을 한 번 수행하여 모듈의 상태를 초기화한다.
     * 발생하는 예외는 무시한다.
     */
    public void engineReset() {
    	try {
    		// The result and any exception are discarded, including the NullPointerException
    		// raised when no init has happened.
    		sign.verify("".getBytes());
    	} catch (Exception ex) {
    		
    	}
    }
}

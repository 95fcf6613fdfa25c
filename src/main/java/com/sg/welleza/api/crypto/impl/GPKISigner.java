package com.sg.welleza.api.crypto.impl;

import com.gpki.gpkiapi.GpkiApi;
import com.gpki.gpkiapi.crypto.Signature;
import com.gpki.gpkiapi.exception.GpkiApiException;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SignerSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.GPKICertificate;
import com.sg.welleza.api.key.impl.GPKIPrivateKey;
import com.sg.welleza.common.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;

/**
 * <pre>
 * GPKI api를 이용하여 서명을 수행하는 
 * </pre>
 */

public class GPKISigner extends SignerSPI {
    private static Logger log = LoggerFactory.getInstance().getLogger(GPKISigner.class);
    
    /** 서명 알고리즘과 서명키 */
    protected Signature sign = null;
	/**
	 * The key algorithm name from the private key must appear inside this string, or engineInit
	 * rejects it.
	 */
	protected String algorithm = "HAS160withKCDSA";
	
	protected byte[] data  = null;

	/** 서명할 데이터를 축적한다.*/
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    
    /**
     * 서명 알고리즘을 지정하여 생성한다.
     */
	public GPKISigner(String algorithm) {
		this.algorithm = algorithm;
	}
	
	/**
	 * GPKI 에서는 지원하지 않는다.
	 * 
	 * @param key 기반이 되는 개인키정보
	 * @throws SGCryptoException
	 */
	public void engineInit(PrivateKey key) throws SGCryptoException {
	    // Only engineInit(SGPrivateKey, SGCertificate) is supported. The other init forms always
	    // throw IllegalStateException.
	    throw new IllegalStateException("not supported with GPKI");
	}

	/**
	 * GPKI 에서는 지원하지 않는다.
	 * 
	 * @param key 기반이 되는 개인키정보
	 * @throws SGCryptoException
	 */
	public void engineInit(SGPrivateKey key) throws SGCryptoException {
	    throw new IllegalStateException("not supported with GPKI");
	}
	
    /**
     * GPKI API 의 PrivateKey 와 Certificate을 이용해서 Signature 객체를 초기화한다 
     * 
     * @param priKey 기반이 되는 개인키정보( @see com.sg.welleza.api.key.impl.GPKIPrivateKey )
     * @param   cert      기반이 되는 인증서정보( @see com.sg.welleza.api.key.impl.GPKICertificate )
     * @throws SGCryptoException
     */
	public void engineInit(SGPrivateKey priKey, SGCertificate cert) throws SGCryptoException {
	    // Both casts throw ClassCastException for non-GPKI key or certificate types.
	    GPKIPrivateKey privateKey = (GPKIPrivateKey)priKey;
	    GPKICertificate certificate = (GPKICertificate)cert;
		// The algorithm is checked before any GPKI call, so a mismatch fails with
		// IllegalArgumentException and leaves sign unchanged.
		checkAlgorithm(privateKey);
		
		try {
		    // Called on every init, before a Signature is created.
		    GpkiApi.init(".");
			
			sign = new Signature();
			// The signature is built from the private key, the certificate's public key and the
			// digest name only, for example "HAS160withKCDSA" becomes "HAS160".
			sign.initSign(privateKey.getGPkiPrivateKey(), certificate.getPublicKey(), toDigestAlgorithm(algorithm));

		} catch (GpkiApiException e) {
		    throw new SGCryptoException(e);
		}
	}

	/**
	 * client 지정한 알고리즘이 PrivateKey의 알고리즘와 일치하는지 검사한다 
	 * 
	 * @param key
	 */
	private void checkAlgorithm(GPKIPrivateKey key) {
		if(algorithm==null || algorithm.length()<1) { throw new IllegalArgumentException("illegal signature algorithm!"); }
		// This is a substring test. The key's algorithm name only has to occur somewhere in the
		// configured name.
		if(algorithm.indexOf(key.getGPkiPrivateKey().getKeyAlg())==-1) {
			throw new IllegalArgumentException("'"+algorithm+"' algorithm is not matched with private key algorithm '"+ key.getGPkiPrivateKey().getKeyAlg()+"'.");
		}
	}
	
	/**
	 * 지정한 알고리즘에서 다이제스트 알고리즘만 추출하여 반환한다.
	 * 
	 * @param fullName
	 * @return
	 */
	private String toDigestAlgorithm(String fullName) {
		// Matching is by case-insensitive substring, checked HAS160, then SHA1, then SHA256. Any
		// other name throws IllegalArgumentException.
		String search = fullName.trim().toUpperCase();
		if(search.indexOf("HAS160") >= 0) return "HAS160";
		if(search.indexOf("SHA1") >= 0) return "SHA1";
		if(search.indexOf("SHA256") >= 0) return "SHA256";
		throw new IllegalArgumentException("not supported algorithm: "+fullName);
	}
	
	public void engineInit(String algorithm, com.gpki.gpkiapi.crypto.PrivateKey key) throws SGCryptoException {
	    throw new IllegalStateException("not supported with GPKI");
	}

    /**
     * Signature 객체를 해제하고 축적된 서명 데이터 정보를 초기화한다.
     */
	public void engineReset() {
		// After a reset, engineSign needs a fresh engineInit, because sign is null until then.
		sign = null;
		buffer.reset();
	}
	
	public byte[] engineSign() throws SGCryptoException {
		
		byte[] signedData = null;	
		
		try {
			// The whole buffer is signed in one call. On a GpkiApiException the buffer is not
			// cleared.
			signedData = this.sign.sign(buffer.toByteArray());
		} catch (GpkiApiException e) {
            throw new SGCryptoException(e);
		}
		
		buffer.reset();
		// 서명값 Debugging
		if (log.isDebugEnabled())
		    log.debug("signedData : " + Base64.encode(signedData) );
        
		return signedData;		
	}

	/**
	 * 데이터 buffer에 추가시킨다.
	 * 
	 * @param in
	 */
	public void engineUpdate(byte in[]) throws SGCryptoException{
		
		// Null input throws NullPointerException here, before anything is buffered.
		if (log.isDebugEnabled())
		    log.debug("Data Length : " + in.length );
		try {
			buffer.write(in);
		} catch (IOException e) {
		    throw new SGCryptoException(e);
		}
	}
	
	/**
	 * 데이터 buffer에 추가시킨다.
	 * 
	 * @param in
	 * @param off
	 * @param len
	 */
	public void engineUpdate(byte in[], int off, int len) throws SGCryptoException{
		
		if (log.isDebugEnabled())
		    log.debug("Data Length : " + len );
	    
		buffer.write(in, off, len);

	}
	
	/**
	 * Only clears the buffered data. No signature is produced and sign stays initialized.
	 */
	public void engineDoFinal() {
	    buffer.reset(); 
	}
	
}

package com.sg.welleza.api.crypto.impl;

import com.gpki.gpkiapi.crypto.PublicKey;
import com.gpki.gpkiapi.crypto.Signature;
import com.gpki.gpkiapi.exception.GpkiApiException;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SignVerifierSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.impl.GPKICertificate;
import com.sg.welleza.common.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * <pre>
 * GPKI api를 이용하여 서명 검증을 수행하는 
 * </pre>
 */

public class GPKISignVerifier extends SignVerifierSPI {
	private static Logger log = LoggerFactory.getInstance().getLogger(GPKISignVerifier.class);
	
    /** Verifier 생성에 사용한 GPKI 알고리즘 */
	private Signature sign = null;
	private String algorithm = "SHA1withRSA";

	/** 큰데이터를 서명검증할시 바이너리 데이터를 축적한다.*/
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
    /**
     * 서명 알고리즘을 지정하여 생성한다.
     */
	public GPKISignVerifier(String algorithm) {
		this.algorithm = algorithm;
	}
	
	public void engineInit(SGCertificate certificate) throws SGCryptoException, SGException {		
		
		try {
			// Only GPKICertificate is accepted. Any other SGCertificate fails with an uncaught
			// ClassCastException.
			PublicKey pubKey = ((GPKICertificate)certificate).getPublicKey();
			
			sign = new Signature();
			// GPKI takes only the digest name, for example "SHA256withRSA" becomes "SHA256".
			sign.initVerify(pubKey, parseAlgorithm(algorithm));
			// 데이터 buffer 초기화 
			this.buffer = new ByteArrayOutputStream();

		} catch (GpkiApiException e) {
		    throw new SGCryptoException(e);
		}
	}
	

    /**
     * 지정한 서명 알고리즘에서 다이제스트 알고리즘 이름만 추출하여 반환한다.
     */
	private String parseAlgorithm(String fullName) {
		// Matching is by case-insensitive substring, checked HAS160, then SHA1, then SHA256. A
		// name with none of them throws IllegalArgumentException.
		String search = fullName.trim().toUpperCase();
		if(search.indexOf("HAS160") >= 0) return "HAS160";
		if(search.indexOf("SHA1") >= 0) return "SHA1";
		if(search.indexOf("SHA256") >= 0) return "SHA256";
		throw new IllegalArgumentException("not supported algorithm: "+fullName);
	}
	
	public void engineInit(java.security.PublicKey publicKey) throws SGCryptoException, SGException {
	    throw new IllegalStateException("not supported with GPKI");
	}

	public void engineUpdate(byte[] data) throws SGCryptoException, SGException {
		// Null data is ignored rather than treated as an empty update.
		if (data == null)
			return;
		engineUpdate(data, 0, data.length);
	}

    /**
     * 서명 검증에 필요한 데이터의 추가한다.
     *
     * @param data 서명 검증에 대상이 되는 Byte형태의 입력 데이터
     * @param offset 서명 검증에 필요한 데이터의 offset
     * @param length 서명 검증에 필요한 데이터의 Length
     *
     */
    public void engineUpdate(byte[] data, int offset, int length)
            throws SGCryptoException, SGException {

        // All data is kept in memory until engineVerify, so memory grows with the total input
        // size.
        if (log.isDebugEnabled())
            log.debug("Data Length : " + length );

        // GPKI API에서는 데이터를 Finaial에서 처리하므로 Buffer에 입력된 데이터만 저장
        buffer.write(data, offset, length);
    }

    /**
     * 서명 정보를 이용하여 GPKI API로 서명 데이터의 값을 검증한다.
     * 이 메소드는 검증이 성공적으로 종료하면 초기화한다.
     *
     * @param signedData 서명된 데이터 정보
     * @throws SGCryptoException
     */
    public boolean engineVerify(byte[] signedData) throws SGCryptoException, SGException {

		boolean result = false;
		try {
			// 검증 실패 시 예외가 발생하므로 이후에는 항상 true 가 된다.
			this.sign.verify(buffer.toByteArray(), signedData);
			// On failure the exception skips this reset, so the buffered data stays. Call
			// engineReset or engineInit before verifying again.
			buffer.reset();
			result = true;

		} catch (GpkiApiException e) {
		    throw new SGException("sg.verifier.failVerify", e);
		}
		
		if (log.isDebugEnabled()) {		
		    log.debug("signedData : " + Base64.encode(signedData));
		    log.debug("isVerified : " + result);
		}
		
		return result;
	}

	public void engineReset() {
		// buffer 초기화 
		buffer.reset();

	}
}

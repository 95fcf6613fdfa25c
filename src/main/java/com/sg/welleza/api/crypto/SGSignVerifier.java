package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.impl.GPKISignVerifier;
import com.sg.welleza.api.crypto.impl.JCEWrapperSignVerifier;
import com.sg.welleza.api.crypto.impl.NPKISignVerifier;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.util.ClassUtil;

import java.security.PublicKey;

/**
 * Chooses a SignVerifierSPI from the certificate type at init. Every other method needs init
 * first, or it throws IllegalStateException.
 */
public class SGSignVerifier {

    private static Logger log = LoggerFactory.getInstance().getLogger(SGSignVerifier.class);

    /**
     * This default is used only when CryptoConfig.getInstance() returns null.
     */
    protected String algorithm = "SHA1withRSA";

    private SignVerifierSPI spi = null;

    /**
     * 전자서명 검증 유틸리티클래스의 생성자 이다.
     * <p>
     * CryptoConfig에 설정된 서명 알고리즘 사용
     */
    public SGSignVerifier() {
        if(CryptoConfig.getInstance() != null)
            algorithm = CryptoConfig.getInstance().getCryptoInfo().getSignatureAlg().getName();
    }

    public SGSignVerifier(String algorithm) {
        this.algorithm = algorithm;
    }

    // 인증서 유형에 맞는 검증 구현체를 선택한다.
    private void initSpi(SGCertificate cert) throws SGCryptoException, SGException {
        // Type strings are compared case-sensitively, and a null type throws NullPointerException.
        // NPKI, EPKI and HSM all share NPKISignVerifier.
        if(cert.getType().equals("NPKI")) {
            spi = new NPKISignVerifier(algorithm);
        } else if(cert.getType().equals("EPKI")) {
            spi = new NPKISignVerifier(algorithm);
        } else if(cert.getType().equals("HSM")) {
            spi = new NPKISignVerifier(algorithm);
        } else if(cert.getType().equals("RAW")) {
            spi = new JCEWrapperSignVerifier(algorithm);
        } else if(cert.getType().equals("GPKI")) {
            // When ClassUtil.find returns false, spi stays null and the unsupported-type exception
            // below follows.
            if(ClassUtil.find("com.sg.welleza.api.crypto.impl.GPKISignVerifier"))
                spi = new GPKISignVerifier(algorithm);
            else
                spi = null;
        } else {
            spi = null;
        }
        // Unknown types raise the unchecked IllegalStateException, not SGException.
        if(spi == null)
            throw new IllegalStateException("not supported key type: " + cert.getType());
    }

    /**
     * 전자서명 검증을 위해서 인증서를 초기화 한다.
     * 
     * @param certificate 검증에 사용될 인증서
     * @exception SGCryptoException
     */
    public void init(SGCertificate certificate) throws SGCryptoException, SGException {
        // Every init replaces spi, so state from an earlier init is discarded.
        initSpi(certificate);
        spi.engineInit(certificate);
    }

    /**
     * PublicKey로 서명 검증을 위해 초기화
     * <p>
     * 인증서없이 공개키만 가진 경우 전자서명 검증을 수행할때 공개키 정보를 지정한다.<br>
     * sign()시와 동일한 signatureAlgorithm 을 지정해야 한다.<br>
     * 
     * @param pubKey 검증에 사용될 공개키
     * @exception SGCryptoException
     */
    public void init(PublicKey pubKey) throws SGCryptoException, SGException {
        // A bare public key always goes to NPKISignVerifier, whatever kind of key it is.
        spi = new NPKISignVerifier(algorithm);
        spi.engineInit(pubKey);
    }

    /**
     * 전자서명 검증의 대상이 되는 데이터를 지정한다.<br>
     * 전자서명 검증기의 입력으로 data를 지정한다.<br>
     * 만약 입력하는 데이터가 너무 클 경우 여러번 update()를 반복적으로 호출하여 나눠 넣을수 있다.
     * 
     * @param data 원본 데이터
     */
    public void update(byte[] data) throws SGCryptoException, SGException {
        checkState();
        if(log.isDebugEnabled()) {
            // A null array is simply not logged and is passed to the SPI unchanged.
            if(data != null)
                log.debug("Data Length : " + data.length);
        }
        spi.engineUpdate(data);
    }

    /**
     * 전자서명 검증의 대상이 되는 데이터를 지정한다.<br>
     * 검증기의 입력으로 offset부터 length만큼의 Data를 지정한다.<br>
     * 만약 입력하는 데이터가 너무 클 경우 여러번 update()를 반복적으로 호출하여 나눠 넣을수 있다.
     * 
     * @param data 원본 데이터
     * @param offset 원본데이터의 시작 위치
     * @param length 원본데이터 offset 이후의 길이
     * @exception SGCryptoException
     */
    public void update(byte[] data, int offset, int length) throws SGCryptoException, SGException {
        checkState();
        if(log.isDebugEnabled())
            log.debug("Data Length : " + length);
        spi.engineUpdate(data, offset, length);
    }
    
    /*
     * 이전 전자서명검증내용을 초기화한다.
     */
    public void reset() {
        // Throws if init was never called. spi is kept, so only its internal state is reset.
        checkState();
        spi.engineReset();
    }

    /**
     * 전자서명 검증을 수행
     * 
     * @param signedData 검증 서명 데이터
     * @return 검증결과
     */
    public boolean verify(byte[] signedData) throws SGException {
        checkState();
        return spi.engineVerify(signedData);
    }

    private void checkState() {
        if(spi == null)
            throw new IllegalStateException("not initialized!!");
    }

    /**
     * 서명 Data 검증 static 메소드
     * <p>
     * 인증서로 전자서명Data를 검증한다<br>
     * 
     * @param certificate 검증에 사용될 인증서
     * @param data 원본 데이터
     * @param signedData 서명값
     * @return 검증 성공 true, 실패 false
     * @exception SGException
     */
    public static boolean verify(SGCertificate certificate, byte[] data, byte[] signedData)
            throws SGCryptoException, SGException {
        // Uses the CryptoConfig algorithm, or the default when there is no config.
        SGSignVerifier verifier = new SGSignVerifier();
        verifier.init(certificate);
        verifier.update(data);
        boolean isVerified = verifier.verify(signedData);
        verifier.reset();
        return isVerified;
    }
}

package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.security.PublicKey;

/**
 * Server-side verifier. It only adds algorithm logging; verification itself is done by
 * SGSignVerifier.
 */
public class SGServerVerifier extends SGSignVerifier {

    private static Logger log = LoggerFactory.getInstance().getLogger(SGServerVerifier.class);

    /**
     * 서버용 전자서명 검증 유틸리티클래스의 생성자 이다.
     * <p>
     * CryptoConfig에 설정된 서명 알고리즘 사용
     */
    public SGServerVerifier() {
        // The implicit super() has already read this setting; the lookup is repeated so it can be
        // logged.
        if(CryptoConfig.getInstance() != null)
            algorithm = CryptoConfig.getInstance().getCryptoInfo().getSignatureAlg().getName();
        if(log.isDebugEnabled())
            log.debug("algorithm : " + algorithm);
    }

    /**
     * 사용하고자 하는 전자서명 알고리즘을 지정한다.<p>
     * 서버용 전자서명 검증 유틸리티클래스의 생성자 이다.
     * <p>
     * 예 SGServerVerifier verifier = new SGServerVerifier("SHA1withRSA");
     * 
     * @param algorithm 전자서명 검증시 사용할 알고리즘
     **/
    public SGServerVerifier(String algorithm) {
        // The CryptoConfig value set by the implicit super() is overwritten by this name.
        this.algorithm = algorithm;
    }

    /**
     * 전자서명 검증을 위해서 인증서를 초기화 한다.
     * 
     * @param certificate 검증에 사용될 인증서
     * @exception SGCryptoException
     */
    public void init(SGCertificate certificate) throws SGCryptoException, SGException {
        super.init(certificate);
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
        super.init(pubKey);
    }

    /**
     * 전자서명 검증의 대상이 되는 데이터를 지정한다.<br>
     * 전자서명 검증기의 입력으로 data를 지정한다.<br>
     * 만약 입력하는 데이터가 너무 클 경우 여러번 update()를 반복적으로 호출하여 나눠 넣을수 있다.
     * 
     * @param data 원본 데이터
     */
    public void update(byte[] data) throws SGCryptoException, SGException {
        super.update(data);
    }

    /*
     * 이전 전자서명검증내용을 초기화한다.
     */
    public void reset() {
        super.reset();
    }

    /**
     * 전자서명 검증을 수행
     * 
     * @param signedData 검증 서명 데이터
     * @return 검증결과
     */
    public boolean verify(byte[] signedData) throws SGException {
        return super.verify(signedData);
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
        // A fresh verifier for each call, using the configured signature algorithm, which must
        // match the one used to sign.
        SGServerVerifier verifier = new SGServerVerifier();
        verifier.init(certificate);
        verifier.update(data);
        boolean isVerified = verifier.verify(signedData);
        // Runs only when verify returns normally.
        verifier.reset();
        return isVerified;
    }
}

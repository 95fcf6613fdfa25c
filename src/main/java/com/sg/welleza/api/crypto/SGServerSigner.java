package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PrivateKey;

/**
 * Server-side signer. It adds debug logging of the configured algorithm; every operation is handed
 * on to SGSigner.
 */
public class SGServerSigner extends SGSigner {

    private static Logger log = LoggerFactory.getInstance().getLogger(SGServerSigner.class);

    /**
     * 서버용 전자서명 유틸리티클래스의 생성자 이다.
     * <p>
     * CryptoConfig에 설정된 서명 알고리즘 사용
     */
    public SGServerSigner() {
        // SGSigner() has already run through the implicit super() call and read the same setting.
        // This repeats the lookup and then logs it.
        if(CryptoConfig.getInstance() != null)
            algorithm = CryptoConfig.getInstance().getCryptoInfo().getSignatureAlg().getName();
        if(log.isDebugEnabled())
            log.debug("algorithm : " + algorithm);
    }

    /**
     * 사용하고자 하는 전자서명 알고리즘을 지정한다.<p>
     * 서버용 전자서명 유틸리티클래스의 생성자 이다.
     * <p>
     * 예 SGServerSigner signer = new SGServerSigner("SHA1withRSA");
     * 
     * @param algorithm 전자서명시 사용할 알고리즘
     **/
    public SGServerSigner(String algorithm) {
        // The implicit super() first sets the algorithm from CryptoConfig, and this assignment
        // then replaces it.
        this.algorithm = algorithm;
    }

    /**
     * 전자서명 생성을 위해서 private key 를 지정
     * <p>
     * @param privateKey SGPrivateKey 형태로 인가된 비밀키 객체
     * @exception SGCryptoException
     */
    public void init(SGPrivateKey privateKey) throws SGCryptoException {
        super.init(privateKey);
    }

    /**
     * 전자서명 생성을 위해서 private key 를 지정
     * <p>
     * @param privateKey PrivateKey 형태로 인가된 비밀키 객체
     * @exception SGCryptoException
     */
    public void init(PrivateKey privateKey) throws SGCryptoException {
        super.init(privateKey);
    }

    /**
     * 전자서명시 전자서명의 대상이 되는 데이터를 지정한다.<br>
     * 전자서명기의 입력으로 data를 지정한다.<br>
     * 만약 입력하는 데이터가 너무 클 경우 여러번 update()를 반복적으로 호출하여 나눠 넣을수 있다.
     * 
     * @param data 원본 데이터
     * @exception SGCryptoException
     */
    public void update(byte[] data) throws SGCryptoException {
        super.update(data);
    }

    public void doFinal() {
        super.doFinal();
    }

    /*
     * 이전전자서명내용을 초기화한다.
     */
    public void reset() {
        super.reset();
    }

    /**
     * 전자서명을 수행
     * 
     * @return signature 값
     */
    public byte[] sign() throws SGCryptoException {
        return super.sign();
    }

    /**
     * 메모리에 있는 비밀키로 data를 전자서명
     * <p/>
     * 사용예) <code>
     *   byte[] signedData = SGServerSigner.sign(privateKey, referencedData);
     * </code>
     * 
     * @param privateKey 메모리에 로딩된 비밀키
     * @param data 서명의 대상이 되는 원본 데이터
     */
    public static byte[] sign(SGPrivateKey privateKey, byte[] data) throws SGCryptoException {
        // A new signer for each call, always using the configured algorithm. Any key type that
        // SGSigner accepts works here.
        SGServerSigner signer = new SGServerSigner();
        signer.init(privateKey);
        signer.update(data);
        byte[] signedData = signer.sign();
        // Also clears SGSigner.privateKey. It is skipped if sign() throws.
        signer.reset();
        return signedData;
    }
}

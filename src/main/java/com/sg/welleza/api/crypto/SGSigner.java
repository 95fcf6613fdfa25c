package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.impl.JCEWrapperSigner;
import com.sg.welleza.api.crypto.impl.KMSignerWrapper;
import com.sg.welleza.api.crypto.impl.NPKISigner;
import com.sg.welleza.api.crypto.impl.RAWSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.util.ClassUtil;

import java.security.PrivateKey;

import signgate.core.javax.crypto.Signature;

/**
 * Chooses a SignerSPI from the private key type at init. update, doFinal, sign and reset all throw
 * IllegalStateException before init.
 */
public class SGSigner {

    private static Logger log = LoggerFactory.getInstance().getLogger(SGSigner.class);

    /**
     * 전자서명시 사용될 Signature
     */
    protected Signature sign = null;

    /**
     * 전자서명 알고리즘
     */
    protected String algorithm = "SHA1withRSA";

    protected SGPrivateKey privateKey = null;

    private SignerSPI spi = null;

    /**
     * 전자서명 유틸리티클래스의 생성자 이다.
     * <p>
     * CryptoConfig에 설정된 서명 알고리즘 사용<br>
     * 사용 예) SGSigner signer = new SGSigner();
     */
    public SGSigner() {
        if(CryptoConfig.getInstance() != null)
            algorithm = CryptoConfig.getInstance().getCryptoInfo().getSignatureAlg().getName();
    }

    /**
     * 사용하고자 하는 전자서명 알고리즘을 지정한다.<p>
     * 전자서명 유틸리티클래스의 생성자 이다.<br>
     * 예 SGSigner signer = new SGSigner("SHA1withRSA");
     * 
     * @param algorithm 전자서명시 사용할 알고리즘
     */
    public SGSigner(String algorithm) {
        this.algorithm = algorithm;
    }

    // 비밀키 유형에 맞는 서명 구현체를 선택한다.
    private void initSpi(SGPrivateKey privateKey) throws SGCryptoException {
        // Key type strings are case-sensitive, and a null type throws NullPointerException. NPKI
        // and EPKI share NPKISigner.
        if(privateKey.getKeyType().equals("NPKI")) {
            spi = new NPKISigner(algorithm);
        } else if(privateKey.getKeyType().equals("EPKI")) {
            spi = new NPKISigner(algorithm);
        } else if(privateKey.getKeyType().equals("HSM")) {
            // HSM, GPKI, BIO, TZ, NFC and SS_TEE are loaded by class name with the algorithm. A
            // loaded class that does not extend SignerSPI fails this cast with ClassCastException.
            spi = (SignerSPI)ClassUtil.getInstance("com.sg.welleza.api.crypto.impl.HSMSigner", algorithm);
        } else if(privateKey.getKeyType().equals("GPKI")) {
            spi = (SignerSPI)ClassUtil.getInstance("com.sg.welleza.api.crypto.impl.GPKISigner", algorithm);
        } else if(privateKey.getKeyType().equals("BIO")) {
            spi = (SignerSPI)ClassUtil.getInstance("com.sg.welleza.api.crypto.impl.BIOSigner", algorithm);
        } else if(privateKey.getKeyType().equals("RAW")) {
            spi = new RAWSigner(algorithm);
        } else if(privateKey.getKeyType().equals("TZ")) {
            spi = (SignerSPI)ClassUtil.getInstance("com.sg.welleza.api.crypto.impl.TZSigner", algorithm);
        } else if(privateKey.getKeyType().equals("NFC")) {
            spi = (SignerSPI)ClassUtil.getInstance("com.sg.welleza.api.crypto.impl.NFCSigner", algorithm);
        } else if(privateKey.getKeyType().equals("SS_TEE")) {
            spi = (SignerSPI)ClassUtil.getInstance(
                "com.samsung.android.authfw.pass.Operation.Cmp.Kica.TeeSigner", algorithm);
        } else if(privateKey.getKeyType().equals("KM")) {
            spi = new KMSignerWrapper(algorithm);
        } else if(privateKey.getKeyType().equals("JCE")) {
            spi = new JCEWrapperSigner(algorithm);
        } else {
            spi = null;
        }
        // Unknown types, or a null from ClassUtil.getInstance, end here with an unchecked
        // exception.
        if(spi == null)
            throw new IllegalStateException("not supported key type:" + privateKey.getKeyType());
    }

    /**
     * 전자서명 생성을 위해서 private key 를 지정
     * <p>
     * @param privateKey SGPrivateKey 형태로 인가된 비밀키 객체
     * @exception SGCryptoException
     */
    public void init(SGPrivateKey privateKey) throws SGCryptoException {
        initSpi(privateKey);
        spi.engineInit(privateKey);
    }

    /**
     * Same choice of back end, but the certificate is also handed to the SPI.
     */
    public void init(SGPrivateKey privateKey, SGCertificate cert) throws SGCryptoException {
        initSpi(privateKey);
        spi.engineInit(privateKey, cert);
    }

    /**
     * 전자서명 생성을 위해서 private key 를 지정
     * <p>
     * @param privateKey PrivateKey 형태로 인가된 비밀키 객체
     * @exception SGCryptoException
     */
    public void init(PrivateKey privateKey) throws SGCryptoException {
        // A bare PrivateKey always goes to NPKISigner, whatever kind of key it is.
        spi = new NPKISigner(algorithm);
        spi.engineInit(privateKey);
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
        checkState();
        spi.engineUpdate(data);
    }

    /**
     * 전자서명시 전자서명의 대상이 되는 데이터를 지정한다.<br>
     * 전자서명기의 입력으로 offset부터 length만큼의 Data를 지정한다.<br>
     * 만약 입력하는 데이터가 너무 클 경우 여러번 update()를 반복적으로 호출하여 나눠 넣을수 있다.
     * 
     * @param data 원본 데이터
     * @param offset 원본데이터의 시작 위치
     * @param length 원본데이터 offset 이후의 길이
     * @exception SGCryptoException
     */
    public void update(byte[] data, int offset, int length) throws SGCryptoException {
        checkState();
        spi.engineUpdate(data, offset, length);
    }

    public void doFinal() {
        checkState();
        spi.engineDoFinal();
    }

    /*
     * 이전전자서명내용을 초기화한다.
     */
    public void reset() {
        // privateKey is cleared before the state check, so it is cleared even on a signer that was
        // never initialised.
        privateKey = null;
        checkState();
        spi.engineReset();
    }

    /**
     * 전자서명을 수행
     * 
     * @return signature 값
     */
    public byte[] sign() throws SGCryptoException {
        checkState();
        return spi.engineSign();
    }

    /**
     * (update()와 sign()이 한번에 수행됨) 지정한 원본Data로 signedData를 생성한다.
     * <p>
     * data의 모든 Data를 입력으로 signedData를 반환한다.<br>
     * signedData를 생성할 원본Data가 부분적으로 나눠져 있다면 update(), sign()으로 나눠서 처리해야 한다.
     * 
     * @param data 서명의 대상이 되는 원본 데이터
     * @return signature 값
     * @exception SGCryptoException
     */
    public byte[] sign(byte[] data) throws SGCryptoException {
        // A null data throws NullPointerException here, before the init check.
        return sign(data, 0, data.length);
    }

    /**
     * (update()와 sign()이 한번에 수행됨) 지정한 원본Data로 signedData를 생성한다.
     * <p>
     * offset부터 length만큼의 Data를 입력으로 signedData를 반환한다.
     * 
     * @param data 서명의 대상이 되는 원본 데이터
     * @param offset 원본데이터의 시작 위치
     * @param length 원본데이터 offset 이후의 길이
     * @return signature 값
     * @exception SGCryptoException
     */
    public byte[] sign(byte[] data, int offset, int length) throws SGCryptoException {
        // Nothing is reset first, so data already passed through update() is signed together with
        // this range.
        update(data, offset, length);
        return sign();
    }

    private void checkState() {
        if(spi == null)
            throw new IllegalStateException("not initialized!!");
    }

    /**
     * 메모리에 있는 비밀키로 data를 전자서명
     * <p/>
     * 사용예) <code>
     *   byte[] signedData = SGSigner.sign(privateKey, referencedData);
     * </code>
     * 
     * @param privateKey 메모리에 로딩된 비밀키
     * @param data 서명의 대상이 되는 원본 데이터
     */
    public static byte[] sign(SGPrivateKey privateKey, byte[] data) throws SGCryptoException {
        // Uses the configured algorithm. A new signer per call keeps calls independent.
        SGSigner signer = new SGSigner();
        signer.init(privateKey);
        signer.update(data);
        byte[] signedData = signer.sign();
        // Skipped if sign() throws.
        signer.reset();
        return signedData;
    }
}

package com.sg.welleza.api.crypto.impl;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SignerSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.JCEWrapperPrivateKey;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Signer implementation with JCE
 */

public class JCEWrapperSigner extends SignerSPI {

    private static Logger log = LoggerFactory.getInstance().getLogger(
            JCEWrapperSigner.class);

    protected Signature sign = null;

    protected String algorithm = "SHA1withRSA"; // 서명 알고리즘

    /**
     * Set only by engineInit(SGPrivateKey). A direct engineInit(PrivateKey) call reuses whatever
     * value is left, null at first.
     */
    String providerName;

    /**
     * Creates a new signer with the specified signature algorithm.
     *
     * @param algorithm
     *            a signature algorithm to use
     */
    public JCEWrapperSigner(String algorithm) {
        this.algorithm = algorithm;

    }

    /**
     * 개인 키 객체로 Signer 객체를 초기화 한다.
     *
     * @param privateKey
     *            개인키 객체
     *
     * @exception SGCryptoException
     *                Signer 객체 초기화 실패
     */
    public void engineInit(SGPrivateKey privateKey) throws SGCryptoException {
        // Null keys also reach the else branch and throw NullPointerException from getKeyType.
        if (privateKey instanceof JCEWrapperPrivateKey) {
            providerName = ((JCEWrapperPrivateKey) privateKey)
                    .getProviderName();
            engineInit(((JCEWrapperPrivateKey) privateKey).getPrivateKey());
        } else {
            throw new SGCryptoException("invalid PrivateKey Object keyType: "
                    + privateKey.getKeyType());
        }
    }

    /**
     * 개인 키 객체와 인증서로 Signer 객체를 초기화 한다.
     *
     * @param privateKey
     *            개인키 객체
     * @param cert
     *            서명에 사용될 인증서
     *
     * @exception SGCryptoException
     *                Signer 객체 초기화 실패
     */
    public void engineInit(SGPrivateKey privateKey, SGCertificate cert)
            throws SGCryptoException {
        // The certificate is ignored. Only the key determines the signer.
        engineInit(privateKey);
    }

    /**
     * Signer 객체를 초기화한다.
     *
     * @param privateKey
     *            서명 생성에 사용될 개인키
     *
     * @exception SGCryptoException
     *                로직 수행시 발생한 에러
     */
    public void engineInit(PrivateKey privateKey) throws SGCryptoException {

        // privateKey와 algorithm이 일치하는지 확인
        checkAlgorithm(privateKey);

        // checkAlgorithm above throws unchecked IllegalArgumentException, not SGCryptoException.
        try {
            // Security.getProvider returns null for an unknown name. getInstance then throws, and
            // the catch below retries with the default provider.
            sign = providerName == null ? Signature.getInstance(algorithm)
                    : Signature.getInstance(algorithm, Security
                            .getProvider(providerName));
        } catch (Exception e) {
            try {
                // The error names both algorithm and provider, although only the default lookup
                // failed at this point.
                sign = Signature.getInstance(algorithm);
            } catch (NoSuchAlgorithmException nse) {
                throw new SGCryptoException("sg.common.noSuchAlgorithm",
                        new NoSuchProviderException(
                                "cannot find algorithm '" + algorithm
                                        + "' with provider '" + providerName
                                        + "'."));
            }
        }

        try {
            sign.initSign(privateKey);
        } catch (InvalidKeyException ike) {
            throw new SGCryptoException("sg.common.invalidKey", ike);
        }
    }

    /**
     * This is a substring test. "SHA256withRSA" matches an "RSA" key, and any algorithm name
     * containing the key's name passes. A null key throws NullPointerException.
     */
    private void checkAlgorithm(PrivateKey key) {
        if (algorithm == null || algorithm.length() < 1) {
            throw new IllegalArgumentException("illegal signature algorithm!");
        }

        // compare private key algorithm and signature algorithm
        if (algorithm.indexOf(key.getAlgorithm()) == -1) {
            throw new IllegalArgumentException("'" + algorithm
                    + "' algorithm is not matched"
                    + " with private key algorithm '" + key.getAlgorithm()
                    + "'.");
        }
    }

    /**
     * Signer 객체를 초기화 한다.
     *
     */
    public void engineReset() {
        // After reset, update and sign throw NullPointerException, wrapped as SGCryptoException,
        // until engineInit runs again.
        sign = null;
    }

    /**
     * 서명 정보를 생성한다.
     *
     * @return 전자서명값
     *
     * @exception SGCryptoException
     *                로직 수행시 발생한 에러
     */
    public byte[] engineSign() throws SGCryptoException {
        byte[] signedData = null;

        try {
            // An uninitialised or reset Signature throws here.
            signedData = sign.sign();
        } catch (SignatureException e) {
            throw new SGCryptoException("sg.signer.failSign", e);
        } catch (Exception e) {
            throw new SGCryptoException(e);
        }

        return signedData;
    }

    /**
     * 서명할 데이터를 추가한다.
     */
    public void engineUpdate(byte[] data) throws SGCryptoException {
        try {
            sign.update(data);
        } catch (SignatureException e) {
            throw new SGCryptoException("sg.signer.failUpdate", e);
        } catch (Exception e) {
            throw new SGCryptoException(e);
        }
    }

    /**
     * 서명할 데이터를 추가한다.
     */
    public void engineUpdate(byte[] data, int offset, int length)
            throws SGCryptoException {

        try {
            sign.update(data, offset, length);
        } catch (SignatureException e) {
            throw new SGCryptoException("sg.signer.failUpdate", e);
        } catch (Exception e) {
            throw new SGCryptoException(e);
        }
    }

    /**
     * 전자서명을 수행한다. 서명값은 반환하지 않으며 발생한 예외는 무시한다.
     */
    public void engineDoFinal() {
        try {
            // Signature.sign resets the object after signing. This drops the data fed so far and
            // throws away the signature value.
            sign.sign();
        } catch (Exception e) {
            // ignore
        }
    }
}

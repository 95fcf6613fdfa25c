package com.sg.welleza.api.crypto.impl;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SignVerifierSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.impl.RAWCertificate;
import com.sg.welleza.common.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;

import signgate.core.javax.crypto.Signature;

/**
 * Verifier over the signgate Signature class. The sign field is null until engineInit, so update
 * or verify before init fails with NullPointerException, rewrapped as SGException.
 */
public class JCEWrapperSignVerifier extends SignVerifierSPI {

    private static Logger log = LoggerFactory.getInstance().getLogger(
            JCEWrapperSignVerifier.class);

    protected Signature sign = null;

    protected String algorithm = "SHA1withRSA"; // 서명 알고리즘

    /**
     * Creates a new verifier with the specified signature algorithm.
     *
     * @param algorithm
     *            a signature algorithm to use
     */
    public JCEWrapperSignVerifier(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * 서명 검증을 위해 Verifier를 초기화한다.
     *
     * @param certificate
     *            검증을 위한 인증서
     *
     * @exception SGCryptoException
     *                일치하지 않는 인증서를 이용해 검증을 시도하였을 때
     */
    public void engineInit(SGCertificate certificate) throws SGCryptoException,
            SGException {
        // A null certificate also fails this instanceof test and is reported as invalidKey.
        if (!(certificate instanceof RAWCertificate))
            throw new SGCryptoException("sg.common.invalidKey");

        try {
            PublicKey pubKey = ((RAWCertificate) certificate).getPublicKey();

            // The certificate path requires the named provider and has no fallback, while
            // engineInit(PublicKey) uses the default lookup.
            sign = Signature.getInstance(algorithm,
                    "SignGATE_advance");
            sign.initVerify(pubKey);
        } catch (NoSuchProviderException e) {
            throw new SGCryptoException("sg.common.noSuchProvider", e);
        } catch (InvalidKeyException e) {
            throw new SGCryptoException("sg.common.invalidKey", e);
        } catch (Exception e) {
            // Any other failure, an unknown algorithm included, comes out as a plain SGException
            // rather than SGCryptoException.
            throw new SGException("sg.verifier.failInit", e);
        }
    }

    /**
     * 서명 검증을 위해 Verifier를 초기화한다.
     *
     * @param publicKey
     *            검증을 위한 공개키
     *
     * @exception SGCryptoException
     *                일치하지 않는 공개키를 이용해 검증을 시도하였을 때
     */
    public void engineInit(PublicKey publicKey) throws SGCryptoException,
            SGException {
        try {
            sign = Signature.getInstance(algorithm);
            sign.initVerify(publicKey);
        } catch (NoSuchProviderException e) {
            throw new SGCryptoException("sg.common.noSuchProvider", e);
        } catch (InvalidKeyException e) {
            throw new SGCryptoException("sg.common.invalidKey", e);
        } catch (Exception e) {
            throw new SGException("sg.verifier.failInit", e);
        }

    }

    /**
     * 서명 검증할 데이터를 추가한다.
     *
     * @param data
     *            서명 검증할 데이터
     *
     * @exception SGCryptoException
     *                SignatureException 발생시
     */
    public void engineUpdate(byte[] data) throws SGCryptoException, SGException {
        // Null data is silently skipped. The offset/length variant has no such check.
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
     * 서명 검증할 데이터를 추가한다.
     *
     * @param data
     *            서명 검증할 데이터
     *
     * @exception SGCryptoException
     *                SignatureException 발생시
     */
    public void engineUpdate(byte[] data, int offset, int length)
            throws SGCryptoException, SGException {

        try {
            sign.update(data, offset, length);
        } catch (SignatureException e) {
            throw new SGCryptoException("sg.verifier.failUpdate", e);
        } catch (Exception e) {
            throw new SGException(e);
        }
    }

    /**
     * 서명값을 검증한다.
     *
     * @param signedData
     *            서명된 데이터
     *
     * @return 서명 검증 결과 (true : success, false : fail)
     *
     * @exception SGException
     *                검증 실패
     */
    public boolean engineVerify(byte[] signedData) throws SGCryptoException,
            SGException {
        boolean result = false;

        try {
            // False means the signature did not match. A signature that cannot be processed throws
            // instead and becomes verifyFail.
            result = sign.verify(signedData);
        } catch (Exception e) {
            throw new SGException("sg.verifier.failVerify", e);
        }

        if (log.isDebugEnabled()) {
            log
                    .debug("signedData : "
                            + Base64.encode(signedData));
            log.debug("isVerified : " + result);
        }

        return result;
    }

    /**
     * Reset Object
     */
    public void engineReset() {
        try {
            // The result is discarded. verify is called here for its reset of the data fed so far,
            // and any exception, including NullPointerException when sign was never initialised,
            // is swallowed.
            sign.verify("".getBytes());
        } catch (Exception e) {
            // ignore
        }
    }

}

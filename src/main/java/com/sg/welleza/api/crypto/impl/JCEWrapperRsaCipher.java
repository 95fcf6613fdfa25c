package com.sg.welleza.api.crypto.impl;

import com.sg.welleza.api.crypto.RsaCipherSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.JCEWrapperPrivateKey;
import com.sg.welleza.api.key.impl.RAWCertificate;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA cipher on top of a JCE Cipher. The cipher field stays null until one of the engineInit
 * methods succeeds, and each init replaces it with a new instance.
 */
public class JCEWrapperRsaCipher extends RsaCipherSPI {

    protected String algorithm = "RSA";

    /**
     * A null value means the default JCE provider lookup. Only engineInit(int, SGPrivateKey) sets
     * it, and the value stays in place for later engineInit(PublicKey) calls.
     */
    protected String providerName;

    protected Cipher cipher;

    private final static String[] asCipherAlgo = { "RSA", "RSA-OAEPv2_1" };

    /**
     * Creates a new cipher with the default algorithm RSA
     */
    public JCEWrapperRsaCipher() {
    }

    public JCEWrapperRsaCipher(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * 암호화를 위한 RSACipherWrapper 객체를 초기화 한다.
     *
     * @param sgCertificate
     *            상대편 사이닛 인증서
     *
     * @exception SGCryptoException
     *                init 실패
     */
    public void engineInit(SGCertificate sgCertificate)
            throws SGCryptoException {
        try {
            // A certificate that is not a RAWCertificate throws ClassCastException here, which the
            // SGException catch below does not handle.
            engineInit(((RAWCertificate) sgCertificate).getPublicKey());
        } catch (SGException e) {
             SGCryptoException ex = new SGCryptoException(
             "sg.cipher.encryptInitFail", e);
            ex.initCause(e);
            throw ex;

        }
    }

    /**
     * 암호화를 위한 JCERsaCipherWrapper 객체를 초기화 한다.
     *
     * @param pubKey
     *            RSA 공개키
     *
     * @exception SGCryptoException
     *                init 실패
     */
    public void engineInit(PublicKey pubKey) throws SGCryptoException {
        try {
            // Unlike getCipher, this path has no fallback. A provider name left over from an
            // earlier private-key init that cannot be found surfaces as noSuchProvider.
            cipher = providerName == null ? Cipher.getInstance(algorithm)
                    : Cipher.getInstance(algorithm, providerName);
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        } catch (NoSuchAlgorithmException e) {
            Object[] exArgs = { algorithm };
            throw new SGCryptoException("sg.cipher.invalidAlgorithm", exArgs,
                    e);
        } catch (NoSuchProviderException e) {
            throw new SGCryptoException("sg.common.noSuchProvider", e);
        } catch (InvalidKeyException e) {
            throw new SGCryptoException("sg.common.invalidPublicKey", e);
        } catch (Exception e) {
            throw new SGCryptoException("sg.cipher.encryptInitFail", e);
        }

    }

    /**
     * 멤버 변수별 객체 Init 기능을 수행한다.
     *
     * @param privateKey
     *            SGPrivateKey
     *
     * @exception SGCryptoException
     *                SGCryptoEngine 관련 예외가 발생하였을 때
     */
    public void engineInit(SGPrivateKey privateKey) throws SGCryptoException {
        engineInit(Cipher.DECRYPT_MODE, privateKey);
    }

    /**
     * 멤버 변수별 객체 Init 기능을 수행한다.
     *
     * @param opmode
     *            ENCODE MODE or DECODE MODE
     * @param privateKey
     *            SGPrivateKey
     *
     * @exception SGCryptoException
     *                SGCryptoEngine 관련 예외가 발생하였을 때
     */

    public void engineInit(int opmode, SGPrivateKey privateKey)
            throws SGCryptoException {
        try {
            // A null key also ends in the else branch, where getKeyType throws
            // NullPointerException. That exception, and the SGCryptoException thrown here, are
            // both rewrapped as decryptInitFail by the last catch.
            if (privateKey instanceof JCEWrapperPrivateKey) {
                providerName = ((JCEWrapperPrivateKey) privateKey)
                        .getProviderName();
                PrivateKey privKey = ((JCEWrapperPrivateKey) privateKey)
                        .getPrivateKey();

                cipher = getCipher(algorithm, providerName);
                // Any mode other than ENCRYPT_MODE, WRAP_MODE for example, is turned into
                // DECRYPT_MODE.
                cipher.init(opmode == Cipher.ENCRYPT_MODE ? Cipher.ENCRYPT_MODE
                        : Cipher.DECRYPT_MODE, privKey);
            } else {
                throw new SGCryptoException(
                        "invalid PrivateKey Object keyType: "
                                + privateKey.getKeyType());
            }
        } catch (NoSuchAlgorithmException nsae) {
            Object[] exArgs = { algorithm };
            throw new SGCryptoException("sg.cipher.invalidAlgorithm", exArgs,
                    nsae);
        } catch (NoSuchPaddingException nspe) {
            throw new SGCryptoException("sg.common.noSuchPadding", nspe);
        } catch (InvalidKeyException ike) {
            throw new SGCryptoException("sg.cipher.invalidPrivateKey", ike);
        } catch (Exception e) {
            throw new SGCryptoException("sg.cipher.decryptInitFail", e);
        }
    }

    /**
     * Lookup with a single fallback. If the named provider is missing or lacks the algorithm, it
     * retries once with the default provider. The retry passes null, so recursion is at most two
     * deep, and a NoSuchAlgorithmException from the default lookup is rethrown.
     */
    Cipher getCipher(String algorithm, String providerName)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = null;
        try {
            cipher = providerName == null ? Cipher.getInstance(algorithm)
                    : Cipher.getInstance(algorithm, providerName);
        } catch (NoSuchAlgorithmException e) {
            if (providerName == null)
                throw e;
            cipher = getCipher(algorithm, null);
        } catch (NoSuchProviderException e) {
            cipher = getCipher(algorithm, null);
        }

        return cipher;
    }

    /**
     * 데이터를 암호화한다.
     *
     * @param data
     *            암호화할 데이터
     * @param offset
     *            암호화할 데이터의 시작 오프셋
     * @param length
     *            암호화할 데이터의 길이
     *
     * @return 암호화된 데이터
     *
     * @exception SGCryptoException
     *                암호화 실패
     */
    public byte[] engineUpdate(byte[] data, int offset, int length)
            throws SGCryptoException {
        byte[] encData = null;

        // Only this method checks for a missing init. engineDoFinal called first throws
        // NullPointerException, which is not wrapped.
        if (cipher == null) {
            throw new SGCryptoException("sg.cipher.moduleInitFail");
        }

        try {
            // The result may be null or empty, because RSA output normally appears only from
            // engineDoFinal.
            encData = cipher.update(data, offset, length);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new SGCryptoException("sg.common.arrayIndexOutOfBounds", e);
        } catch (Exception e) {
            throw new SGCryptoException("sg.cipher.updateFail", e);
        }

        return encData;
    }

    /**
     * 데이터를 암호화한다.
     *
     * @param data
     *            암호화할 데이터
     * @param offset
     *            암호화할 데이터의 시작 오프셋
     * @param length
     *            암호화할 데이터의 길이
     *
     * @return 암호화된 데이터
     *
     * @exception SGCryptoException
     *                암호화 실패
     */
    public byte[] engineDoFinal(byte[] data, int offset, int length)
            throws SGCryptoException {
        byte[] resultbytes = null;

        try {
            resultbytes = cipher.doFinal(data, offset, length);
        } catch (IllegalBlockSizeException e) {
            throw new SGCryptoException("sg.cipher.wrongBlockSize", e);
        } catch (BadPaddingException e) {
            // In decrypt mode, a wrong key or corrupted ciphertext shows up as BadPaddingException
            // and is reported under the noSuchPadding key.
            throw new SGCryptoException("sg.common.noSuchPadding", e);
        }
        return resultbytes;
    }// end engineDoFinal(byte[], int, int)
}

package com.sg.welleza.api.crypto.impl;

import com.gpki.gpkiapi.pkcs.Pkcs5;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import com.sg.welleza.api.crypto.RsaCipherSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.util.SGUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;

import signgate.core.javax.crypto.BadPaddingException;
import signgate.core.javax.crypto.Cipher;
import signgate.core.javax.crypto.IllegalBlockSizeException;
import signgate.core.javax.crypto.NoSuchPaddingException;
import signgate.core.provider.rsa.RSAPrivateCrtKey;

/**
 * GPKI 인증서와 개인키를 이용한 RSA 암호화/복호화 클래스<br>
 * 개인키는 PKCS#5 로 암호화된 정보와 Password 를 이용하여 복호화 후 사용한다.
 */
public class GPKIRsaCipher
        extends RsaCipherSPI {
	/**
	 * Passed straight to Cipher.getInstance, so it must be a transformation name the
	 * SignGATE_advance provider knows.
	 */
	protected String algorithm = "RSA";
    
    protected Cipher cipher;
    
    
    private static final String[] asCipherAlgo = { "RSA", "RSA-OAEPv2_1" 
    												};

    public GPKIRsaCipher() {
    }

    /**
     * The name is not checked here. A bad name only fails at engineInit, as
     * sg.cipher.invalidAlgorithm.
     */
    public GPKIRsaCipher(String algorithm) {
        this.algorithm = algorithm;
    }
    
    /**
     * 공개키 인증서를 이용해 암호화 대상 데이터의 암호화 한다.
     * 공개키는 인증서 내부에 포함되어 있다.
     * 
     * @param sgCertificate 공개 키를 포함하고 있는 GPKI 인증서
     * @throws SGCryptoException Cipher 가 초기화 되지 않았거나 잘못된 인증서 정보가 넘어오는 경우
     *                           알고리즘, Paddiong 주값이 유효하지 않은 경우의 오류
     */
    public void engineInit(SGCertificate sgCertificate) throws SGCryptoException
    {
        try {
            // Decodes the certificate from its DER form to reach the public key. A decoding
            // SGException is reported as sg.cipher.encryptInitFail.
            engineInit(SGUtil.getAsn1Decode(sgCertificate.getEncoded()).getPublicKey());
        } catch (SGException e) {
            throw new SGCryptoException("sg.cipher.encryptInitFail", e);
        }
    }

    /**
     * 공개키를 이용해 암호화 대상 데이터의 암호화 한다.
     * 
     * @param pubKey 암호화에 사용할 공개키
     * @throws SGCryptoException Cipher 가 초기화 되지 않았거나 잘못된 인증서 정보가 넘어오는 경우
     *                           알고리즘, Paddiong 주값이 유효하지 않은 경우의 오류
     */
    public void engineInit(PublicKey pubKey) throws SGCryptoException {
        /** Cipher 생성 */
        try {
            // Each init creates a new Cipher, so any earlier init and any partly processed data
            // are discarded.
            cipher = Cipher.getInstance(algorithm, "SignGATE_advance");
            cipher.init (Cipher.ENCRYPT_MODE, pubKey);
        } catch (NoSuchAlgorithmException noSuchAlgorithm) {
            Object[] exArgs = {algorithm};
            throw new SGCryptoException("sg.cipher.invalidAlgorithm", exArgs, noSuchAlgorithm);
        } catch (NoSuchProviderException noSuchProvider) {
            throw new SGCryptoException("sg.common.noSuchProvider", noSuchProvider);
        } catch (NoSuchPaddingException noSuchPadding) {
            throw new SGCryptoException("sg.common.noSuchPadding", noSuchPadding);
        } catch (InvalidKeyException invalidKey) {
            throw new SGCryptoException("sg.common.invalidPublicKey", invalidKey);
        } catch (Exception e) {
            throw new SGCryptoException("sg.cipher.encryptInitFail", e);
        }
        
    }

    /**
     * 개인키 정보를 이용해 암호화 해독 대상 데이터의 값을 복호화 한다.
     * 
     * @param  privateKey     GPKI 개인키 정보
     * @throws SGCryptoException Cipher 가 초기화 되지 않았거나 잘못된 인증서 정보가 넘어오는 경우
     *                           알고리즘, Paddiong 주값이 유효하지 않은 경우의 오류
     */
    public void engineInit(SGPrivateKey privateKey) throws SGCryptoException
    {
    	// The single-argument private-key form always selects decrypt mode. Use the opmode
    	// overload for other modes.
    	engineInit(Cipher.DECRYPT_MODE, privateKey);
    }
    
    /**
     * 개인키 정보를 이용해 암호화 해독 대상 데이터의 값을 복호화 한다.
     * 
     * @param  privateKey     GPKI 개인키 정보
     * @throws SGCryptoException Cipher 가 초기화 되지 않았거나 잘못된 인증서 정보가 넘어오는 경우
     *                           알고리즘, Paddiong 주값이 유효하지 않은 경우의 오류
     */
    public void engineInit(int opmode, SGPrivateKey privateKey) throws SGCryptoException {
        ASN1Sequence seq;
        PrivateKey privKey;
        try {
        	Pkcs5 pki = new Pkcs5();
        	
        	// The stored key is PKCS#5-encrypted. It is decrypted with the key's password, then
        	// parsed as an ASN.1 SEQUENCE.
        	seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(
        	        pki.decrypt(privateKey.getEncoded(), privateKey.getPassword()).getKey()));
        	// The element at index 2 must be an OCTET STRING holding the RSA CRT private key
        	// bytes. A wrong password or a different layout ends in the generic catch as
        	// sg.cipher.decryptInitFail.
        	privKey = new RSAPrivateCrtKey(DEROctetString.getInstance(seq.getObjectAt(2)).getOctets());

            /** Cipher 생성 */
            cipher = Cipher.getInstance(algorithm, "SignGATE_advance");
            cipher.init (opmode, privKey);
        } catch (NoSuchAlgorithmException noSuchAlgorithm) {
            Object[] exArgs = {algorithm};
            throw new SGCryptoException("sg.cipher.invalidAlgorithm", exArgs, noSuchAlgorithm);
        } catch (NoSuchProviderException noSuchProvider) {
            throw new SGCryptoException("sg.common.noSuchProvider", noSuchProvider);
        } catch (NoSuchPaddingException noSuchPadding) {
            throw new SGCryptoException("sg.common.noSuchPadding", noSuchPadding);
        } catch (InvalidKeyException invalidKey) {
            throw new SGCryptoException("sg.cipher.invalidPrivateKey", invalidKey);
        } catch (Exception e) {
            throw new SGCryptoException("sg.cipher.decryptInitFail", e);
        }
    }

    /**
     * 암호화 대상 데이터의 값을 암호화 한다.
     * 
     * @param  data                 암호화할 대상 데이터 정보
     * @param  offset                                   암호화 대상 데이터의 offset
     * @param  length                                   암호화 대상 데이터의 업데이트 할 길이
     * @return 암호화된 데이터의 Byte 배열
     * @throws SGCryptoException 잘못된 일ㅁ이 넘어오는 경우, 알고리즘, Paddiong 주값이 유효하지 않은 경우 등의 오류
     */
    public byte[] engineUpdate(byte[] data, int offset, int length)
            throws SGCryptoException
    {
        byte[] resultbytes = null;
        byte[] encData = null;

        // Calling update before any engineInit reports sg.cipher.moduleInitFail instead of a
        // NullPointerException.
        if(cipher == null) {
             throw new SGCryptoException("sg.cipher.moduleInitFail");
        }

        try {
          encData = cipher.update(data, offset, length);
          resultbytes = encData;
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            throw new SGCryptoException("sg.common.arrayIndexOutOfBounds", aioobe);
        } catch (Exception e) {
            throw new SGCryptoException("sg.cipher.updateFail", e);
        }

        return resultbytes;
    }
    
    /**
     * 암호화 데이터의 값을 암호화 한다.
     * 
     * @param  data   암호화할 대상 데이터 정보
     * @param  offset 암호화 대상 데이터의 Offset
     * @param  length 암호화 대상 데이터의 Length
     * @return 암호화된 데이터의 Byte 배열
     * @throws SGCryptoException 
     */
    public byte[] engineDoFinal(byte[] data, int offset, int length)
            throws SGCryptoException {
        byte[] resultbytes = null;

        try {
            resultbytes = cipher.doFinal(data, offset, length);
        } catch(IllegalBlockSizeException illegalBlockSize) {
            throw new SGCryptoException("sg.cipher.wrongBlockSize", illegalBlockSize);
        } catch(BadPaddingException badPadding) {
            // A padding check that fails during decryption is reported under the
            // sg.common.noSuchPadding key.
            throw new SGCryptoException("sg.common.noSuchPadding", badPadding);
        }

        return resultbytes;
    }

    private boolean isValidAlgorithm(String algorithm) {
        boolean isValidAlgorithm = false;

        for ( int i = 0; i < asCipherAlgo.length; i++) {
            if (this.algorithm.equals(asCipherAlgo[i])) {
                isValidAlgorithm = true;
            }
        }

        return isValidAlgorithm;
    }
}

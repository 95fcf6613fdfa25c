/*
 * Encrypts and decrypts with RSA through the SignGATE_advance provider's Cipher, using either
 * plain "RSA" or "RSA-OAEPv2_1" with OAEP padding. Each engineInit overload creates a fresh Cipher
 * from a certificate, public key or private key, replacing any earlier one. engineUpdate and
 * engineDoFinal then run data through that Cipher and turn provider exceptions into
 * SGCryptoException message keys.
 */
package com.sg.welleza.api.crypto.impl;

import com.sg.welleza.api.crypto.RsaCipherSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.key.impl.RAWCertificate;
import com.sg.welleza.api.key.impl.RAWPrivateKey;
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

/**
 * NPKI RSA암호를 수행하는 RsaCipherSPI의 구현 클래스.
 */
public class NPKIRsaCipher extends RsaCipherSPI {
	/**
	 * Chosen at construction; the no-argument constructor keeps "RSA".
	 */
	protected String algorithm = "RSA";
	protected Cipher cipher = null;
	
	/**
	 * The two names this class knows; only the second gets explicit OAEP padding in the init
	 * methods.
	 */
	private static final String[] asCipherAlgo = { "RSA", "RSA-OAEPv2_1" };

    /**
     * 생성자
     */
    public NPKIRsaCipher() { }

    /**
     * 생성자
     * 
     * @param algorithm
     *            RSA Cipher 구현 알고리즘
     */
    public NPKIRsaCipher(String algorithm) {
		this.algorithm = algorithm;
    }
    

    // Encrypt
    public void engineInit(SGCertificate sgCertificate) throws SGCryptoException {
		try {
		    PublicKey pubKey = null;
		    // A RAWCertificate supplies its key directly; any other certificate is decoded from
		    // its encoding through SGUtil.
		    if(sgCertificate instanceof RAWCertificate) {
		      pubKey = ((RAWCertificate)sgCertificate).getPublicKey();
		    } else {
				// 인증서를 ASN.1 디코딩하여 공개키를 얻는다.
				pubKey = SGUtil.getAsn1Decode( sgCertificate.getEncoded() ).getPublicKey();
		    }
	
		    engineInit(pubKey);
		} catch (SGException e) {
			// Only an SGException from decoding is wrapped here; failures inside
			// engineInit(PublicKey) already arrive as SGCryptoException.
			SGCryptoException ex = new SGCryptoException("sg.cipher.encryptInitFail", e);
			ex.initCause(e);
			throw ex;
		}
    }

    public void engineInit(PublicKey pubKey) throws SGCryptoException {
		try {
		    // A new Cipher per call means re-initializing discards any buffered state of the
		    // previous one.
		    cipher = Cipher.getInstance(algorithm, "SignGATE_advance");
		    // Padding must be set before init; plain "RSA" keeps the provider's default padding.
		    if(algorithm.equals("RSA-OAEPv2_1")) {
		    	cipher.engineSetPadding("OAEP");
		    }
		    cipher.init(Cipher.ENCRYPT_MODE, pubKey);
		} catch (NoSuchAlgorithmException nsae) {
		    Object[] exArgs = {algorithm};
		    throw new SGCryptoException("sg.cipher.invalidAlgorithm", exArgs, nsae);
		} catch (NoSuchProviderException nspe) {
		    throw new SGCryptoException("sg.common.noSuchProvider", nspe);
		} catch (NoSuchPaddingException nspad) {
		    throw new SGCryptoException("sg.common.noSuchPadding", nspad);
		} catch (InvalidKeyException ike) {
		    throw new SGCryptoException("sg.common.invalidPublicKey", ike);
		} catch (Exception e) {
		    throw new SGCryptoException("sg.cipher.encryptInitFail", e);
		}
    }

    public void engineInit(SGPrivateKey privateKey) throws SGCryptoException {
		// 2: 복호화 모드
		engineInit(2, privateKey);
    }
    
    public void engineInit(int opmode, SGPrivateKey privateKey) throws SGCryptoException {
		try {
		    PrivateKey privKey = null;
		    // Only NPKIPrivateKey and RAWPrivateKey are accepted. The SGCryptoException for other
		    // types is thrown inside the try, so the catch-all below rewraps it as
		    // sg.cipher.decryptInitFail with the key-type message as its cause; a null key ends
		    // there too, through NullPointerException.
		    if(privateKey instanceof NPKIPrivateKey) {
		    	privKey = ((NPKIPrivateKey)privateKey).getPrivateKey();
		    }
		    else if(privateKey instanceof RAWPrivateKey) {
		    	privKey = ((RAWPrivateKey)privateKey).getPrivateKey();
		    }
		    else
		        throw new SGCryptoException(
		        		"invalid PrivateKey Object keyType: " + privateKey.getKeyType());
		
		    cipher = Cipher.getInstance(algorithm, "SignGATE_advance");
		    if(algorithm.equals("RSA-OAEPv2_1")) {
		    	cipher.engineSetPadding("OAEP");
		    }
		    // Any mode other than Cipher.ENCRYPT_MODE yields a decrypting cipher, so an unknown
		    // code is treated as decryption.
		    cipher.init(opmode == Cipher.ENCRYPT_MODE ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, privKey);
		} catch (NoSuchAlgorithmException nsae) {
		    Object[] exArgs = {algorithm};
		    throw new SGCryptoException("sg.cipher.invalidAlgorithm", exArgs, nsae);
		} catch (NoSuchProviderException nspe) {
		    throw new SGCryptoException("sg.common.noSuchProvider", nspe);
		} catch (NoSuchPaddingException nspad) {
		    throw new SGCryptoException("sg.common.noSuchPadding", nspad);
		} catch (InvalidKeyException ike) {
		    throw new SGCryptoException("sg.cipher.invalidPrivateKey", ike);
		} catch (Exception e) {
		    throw new SGCryptoException("sg.cipher.decryptInitFail", e);
		}
    }

    public byte[] engineUpdate(byte[] data, int offset, int length) throws SGCryptoException {
		byte[] encData = null;
	
		// Rejects use before any engineInit.
		if (cipher == null)
		    throw new SGCryptoException("sg.cipher.moduleInitFail");
	
		try {
		    encData = cipher.update(data, offset, length);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
		    throw new SGCryptoException("sg.common.arrayIndexOutOfBounds", aioobe);
		} catch (Exception e) {
		    throw new SGCryptoException("sg.cipher.updateFail", e);
		}
	
		return encData;
    }


    public byte[] engineDoFinal(byte[] data, int offset, int length) throws SGCryptoException {
		byte[] resultbytes = null;
		try {
		    // Requires a prior engineInit; with cipher still null, a NullPointerException escapes
		    // unwrapped.
		    resultbytes = cipher.doFinal(data, offset, length);
		} catch (IllegalBlockSizeException ibse) {
		    throw new SGCryptoException("sg.cipher.wrongBlockSize", ibse);
		} catch (BadPaddingException bpe) {
		    throw new SGCryptoException("sg.common.noSuchPadding", bpe);
		}
	
		return resultbytes;
    }
    
    private boolean isValidAlgorithm(String algorithm) {
		boolean isValidAlgorithm = false;
	
		for (int i = 0; i < asCipherAlgo.length; i++) {
		    if (this.algorithm.equals(asCipherAlgo[i])) {
			isValidAlgorithm = true;
		    }
		}
	
		return isValidAlgorithm;
    }
}

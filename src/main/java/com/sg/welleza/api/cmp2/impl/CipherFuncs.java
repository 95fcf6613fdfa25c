/*
 * Static helpers give one-shot encryption and decryption of whole byte arrays, and each call
 * builds a fresh cipher, so calls share no state. RSA decryption uses SGRsaCipher with a private
 * key, and RSA encryption uses a JCE-style Cipher from the SignGATE_advance provider. AES, SEED
 * and DES go through SGBlockCipher, whose transformation string selects the algorithm, mode and
 * padding. The AES and SEED decrypt helpers fall back to a built-in IV when the caller passes
 * none.
 */
package com.sg.welleza.api.cmp2.impl;

import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;

import signgate.core.javax.crypto.BadPaddingException;
import signgate.core.javax.crypto.Cipher;
import signgate.core.javax.crypto.IllegalBlockSizeException;
import signgate.core.javax.crypto.NoSuchPaddingException;

public class CipherFuncs {

	public static byte[] decryptRSA(SGPrivateKey privKey, byte[] encrypted) throws SGCryptoException {

		SGRsaCipher cipher = new SGRsaCipher("RSA");
		cipher.init(privKey);
		return cipher.doFinal(encrypted);
	}

	public static byte[] encryptRSA(PublicKey pubKey, byte[] toBeEncrypted) {
		try {

			// The provider name must be registered, or getInstance throws NoSuchProviderException,
			// which is caught below with the other listed failures.
			Cipher rsaCipher = Cipher.getInstance("RSA", "SignGATE_advance");
			rsaCipher.init(Cipher.ENCRYPT_MODE, pubKey);
			return rsaCipher.doFinal(toBeEncrypted);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}

		// Reached only after one of the caught exceptions, so callers get null instead of an
		// exception and must check for it.
		return null;
	}

	public static byte[] decryptAES_CBC(byte[] key, byte[] iv, byte[] encrypted)
			throws SGCryptoException, SGException {

		// The key length picks the AES variant: a 16-byte key gives "AES128/CBC/PKCS5" and a
		// 32-byte key gives "AES256/CBC/PKCS5".
		SGBlockCipher cipher = new SGBlockCipher("AES" + (key.length * 8) + "/CBC/PKCS5");
		 byte[] defaultIv = "012345678901245".getBytes();
		// A null iv selects the built-in default bytes, so decryption only matches data that was
		// encrypted with that same default.
		cipher.init(Cipher.DECRYPT_MODE, new SGSecretKey(key, iv == null ? defaultIv : iv));
		return cipher.doFinal(encrypted);

	}

	public static byte[] decryptSEED_CBC(byte[] key, byte[] iv, byte[] encrypted)
			throws SGCryptoException, SGException {

		SGBlockCipher cipher = new SGBlockCipher("SEED/CBC/PKCS5");
		 byte[] defaultIv = "012345678901245".getBytes();
		cipher.init(Cipher.DECRYPT_MODE, new SGSecretKey(key, iv == null ? defaultIv : iv));
		return cipher.doFinal(encrypted);

	}

	public static byte[] decryptDES_OFB(byte[] key, byte[] iv, byte[] encrypted)
			throws SGCryptoException, SGException {

		SGBlockCipher cipher = new SGBlockCipher("DES/OFB/PKCS5");
		// Unlike the AES and SEED helpers, the iv is passed through exactly as given, with no
		// default for null.
		cipher.init(Cipher.DECRYPT_MODE, new SGSecretKey(key, iv));
		return cipher.doFinal(encrypted);
	}

	public static byte[] encryptDES_OFB(byte[] key, byte[] toBeEncrypted) throws SGCryptoException, SGException {
		// Uses the same built-in IV bytes as the AES and SEED defaults, so decryptDES_OFB must be
		// given these exact bytes to reverse the result.
		byte[] iv = "012345678901245".getBytes();
		SGBlockCipher cipher = new SGBlockCipher("DES/OFB/PKCS5");
		cipher.init(Cipher.ENCRYPT_MODE, new SGSecretKey(key, iv));
		return cipher.doFinal(toBeEncrypted);
	}

}

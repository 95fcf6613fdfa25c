package com.ellazo.km;

import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.util.Arrays;

/**
 * The cipher operations of the key manager.
 */
abstract class CipherFunctions {
	byte[] getSHA1Digest(byte[] data) throws SGCryptoException {
		return new SGMessageDigest("SHA1").digest(data);
	}

	byte[] encryptRSA(SGCertificate cert, byte[] data) throws SGCryptoException {
		SGRsaCipher cipher = new SGRsaCipher("RSA");
		cipher.init(cert);
		return cipher.doFinal(data);
	}

	/**
	 * @throws IllegalArgumentException when the data cannot be decrypted with the key
	 */
	byte[] decryptRSA(SGPrivateKey key, byte[] data) {
		try {
			SGRsaCipher cipher = new SGRsaCipher("RSA");
			cipher.init(key);
			return cipher.doFinal(data);
		} catch (SGCryptoException e) {
			throw new IllegalArgumentException("RSA decryption failure: " + e.getMessage());
		}
	}

	byte[] encrypt(SGBlockCipher cipher, byte[] data) throws SGCryptoException {
		return cipher.doFinal(data);
	}

	byte[] decrypt(SGBlockCipher cipher, byte[] data) throws SGCryptoException {
		return cipher.doFinal(data);
	}

	/**
	 * Decrypts with the key manager's cipher, ARIA/CBC. A key without IV is the key followed by
	 * its 16-byte IV, as the key manager wraps its system key.
	 */
	byte[] decrypt(SGSecretKey key, byte[] data) throws SGCryptoException {
		byte[] k = key.getKey();
		if (key.getIv() == null) key = new SGSecretKey(Arrays.copyOf(k, k.length - 16), Arrays.copyOfRange(k, k.length - 16, k.length));
		SGBlockCipher cipher = new SGBlockCipher("ARIA/CBC/PKCS5");
		cipher.init(SGBlockCipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}
}

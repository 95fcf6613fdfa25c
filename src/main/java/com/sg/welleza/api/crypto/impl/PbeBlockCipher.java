/*
 * Adapts one of the library's BlockCipher engines to the SGBlockCipher SPI. A constructor parses
 * an "ALG/MODE/PADDING" string, taken from CryptoConfig or passed in. It chooses the engine, sets
 * its mode and padding and caches its block size. engineInit then keys the engine from an
 * SGSecretKey, with or without an IV, and the update, doFinal and query methods delegate to that
 * engine. Engine failures leave as SGCryptoException, setup failures as IllegalArgumentException.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.km.KMSecretKey;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.ellazo.security.crypto.engine.AESEngine;
import com.ellazo.security.crypto.engine.BlockCipher;
import com.ellazo.security.crypto.engine.DESEngine;
import com.ellazo.security.crypto.engine.DESedeEngine;
import com.ellazo.security.crypto.engine.RC2Engine;
import com.ellazo.security.crypto.engine.RC4Engine;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;

import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * 대칭키 암호화 알고리즘 SPI 구현체.
 */
public class PbeBlockCipher implements SGBlockCipher.SPI {

	/**
	 * Same values as javax.crypto.Cipher.ENCRYPT_MODE and DECRYPT_MODE; engineInit hands the type
	 * to the engine unchanged and otherwise uses it only to word its error argument.
	 */
	public static final int ENCRYPT_MODE = 1;
	public static final int DECRYPT_MODE = 2;
		
	private static Logger log = LoggerFactory.getInstance().getLogger(SGBlockCipher.class);
	protected String algorithm = "AES/CBC/PKCS5";
	protected String cipherAlgorithm = "AES";
	/**
	 * Non-null once either constructor returns, because initCipher assigns it or throws.
	 */
	protected BlockCipher cipher = null;
	/**
	 * Zero means nothing is cached, in which case getBlockSize asks the engine instead.
	 */
	protected int blockSize = 0;

	public PbeBlockCipher () {
		if (CryptoConfig.getInstance() != null) {
			algorithm = 
				CryptoConfig.getInstance().getCryptoInfo().getEncryptionAlg().getName();
		}
		initCipher();
	}

	public PbeBlockCipher (String algorithm) {
		this.algorithm = algorithm;
		initCipher();
	}

	/**
	 * Splits algorithm at its first two slashes: "AES/CBC/PKCS5" gives index_1 = 3 and index_2 =
	 * 7, so alg "AES", mode "CBC", padding "PKCS5". A name with no slash keeps the mode and
	 * padding defaults below. Exactly one slash, as in "AES/CBC", is rejected, and any further
	 * slashes stay in the padding part.
	 */
	private void initCipher() {
		String part_alg;
		String part_mode = "//";
		String part_pad = "//";
		
		int index_1 = algorithm.indexOf('/');
		int index_2 = algorithm.indexOf('/', index_1+1);
		if (index_1 == -1) {
			part_alg = algorithm;
		} else {
			if (index_2 == -1) {
				throw new IllegalArgumentException(
					"Illegal Cipher Algorithm (algorithm: " 
					+ algorithm + ")");
			}
			part_alg = algorithm.substring(0, index_1);
			part_mode = algorithm.substring(index_1+1, index_2);
			part_pad = algorithm.substring(index_2+1);
		}

		this.cipherAlgorithm = part_alg;
		try {
			// Names match case-insensitively; AES128, AES192 and AES256 choose the same AESEngine
			// as AES, and the suffix survives only in cipherAlgorithm, which becomes the
			// BlockCipherKey algorithm name.
			if (part_alg.equalsIgnoreCase("AES")) {
				this.cipher = new AESEngine();
			} else if (part_alg.equalsIgnoreCase("AES128")) {
				this.cipher = new AESEngine();
			} else if (part_alg.equalsIgnoreCase("AES192")) {
				this.cipher = new AESEngine();
			} else if (part_alg.equalsIgnoreCase("AES256")) {
				this.cipher = new AESEngine();
			} else if (part_alg.equalsIgnoreCase("DES")) {
				this.cipher = new DESEngine();
			} else if (part_alg.equalsIgnoreCase("RC2")) {
				this.cipher = new RC2Engine();
			} else if (part_alg.equalsIgnoreCase("RC4")) {
				this.cipher = new RC4Engine();
			} else if (part_alg.equalsIgnoreCase("DESede")) {
				this.cipher = new DESedeEngine();
			} else {
				throw new IllegalArgumentException(
					"not supported Cipher Algorithm (algorithm: " 
					+ part_alg + ")");
			}
			this.cipher.setMode(part_mode);
			this.cipher.setPadding(part_pad);

			this.blockSize = this.cipher.getBlockSize();
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			IllegalArgumentException ex = 
				new IllegalArgumentException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}

	@Override
	public void engineInit(int type, SGSecretKey key) throws SGCryptoException {
		byte[] keyBytes = key.getKey();

		StringTokenizer st = new StringTokenizer(algorithm,"/");
		st.nextToken();

		try {
			BlockCipherKey secretKey = 
				new BlockCipherKey(this.cipherAlgorithm, keyBytes);

			Object[] exceptionArgs = new Object[1];
			if (type == ENCRYPT_MODE) {
				exceptionArgs[0] = "Encryption";
			} else if (type == DECRYPT_MODE) {
				exceptionArgs[0] = "Decryption";
			}
			if (this.cipher == null) {
				throw new SGCryptoException("sg.blockcipher.failModuleInitialization", exceptionArgs);
			}
			// Without an IV the engine is initialised from the key alone; otherwise the IV is
			// passed in an IvParameterSpec.
			byte[] iv = key.getIv();
			if (iv == null) {
				this.cipher.init(type, secretKey);
			} else {
				this.cipher.init(type, secretKey, new IvParameterSpec(iv), null);
			}
		} catch (Exception e) {
			// Every exception from the try block, including the one thrown above for a null
			// engine, leaves under the message id sg.blockcipher.wrongSymmetricKey.
			throw new SGCryptoException("sg.blockcipher.wrongSymmetricKey", e);
		}
	}
	
	public void init (int type, KMSecretKey key) throws SGCryptoException {
		
	}

	@Override
	public byte[] engineUpdate(byte[] data) throws SGCryptoException {
		return engineUpdate(data, 0, data.length);
	}
	
	@Override
	public byte[] engineUpdate(byte[] data, int offset, int length) throws SGCryptoException {
		checkState();
		return this.cipher.update(data, offset, length);
	}

	@Override
	public byte[] engineDoFinal(byte[] data) throws SGCryptoException {
		return engineDoFinal(data, 0, data.length);
	}

	@Override
	public byte[] engineDoFinal(byte[] data, int offset, int length) throws SGCryptoException {
		checkState();

		byte[] resultbytes = null;

		try {
			// Any engine failure is wrapped through SGCryptoException(Exception), which keeps the
			// engine's message and sets the message id to NONE.
			resultbytes = this.cipher.doFinal(data, offset, length);
		} catch (Exception e) {
			throw new SGCryptoException(e);
		}
		
		return resultbytes;
	}

	@Override
	public byte[] engineDoFinal() throws SGCryptoException {
		checkState();

		byte[] resultbytes = null;

		try {
			// Finishes with empty input; a block-size error gets the message id
			// sg.blockcipher.wrongBlockSize, while a padding error keeps the engine's own message.
			resultbytes = this.cipher.doFinal(new byte[0], 0, 0);
		} catch (IllegalBlockSizeException e) {
			throw new SGCryptoException("sg.blockcipher.wrongBlockSize", e);
		} catch (BadPaddingException e) {
			throw new SGCryptoException(e);
		}
		
		return resultbytes;
	}

	@Override
	public void reset() {
		try {
			if (this.cipher != null)
				this.cipher.doFinal(new byte[0], 0, 0);
		}
		catch (Exception e) {
		}
	}

	@Override
	public int getBlockSize() {
		// Prefers the value cached by initCipher and falls back to the engine only when that value
		// is not positive.
		if (this.blockSize > 0) return this.blockSize;
		
		checkState();
		return this.cipher.getBlockSize();
	}

	@Override
	public int getOutputSize(int inputLen) {
		checkState();

		return this.cipher.getOutputSize(inputLen);
	}

	@Override
	public byte[] getIV() {
		checkState();

		return this.cipher.getIV();
	}
	
	private void checkState() {
		if (this.cipher == null) {
			throw new IllegalStateException("not initialized!!");
		}
	}
	
	/**
	 * Minimal SecretKey in RAW format. It holds the caller's array without copying, but getEncoded
	 * returns a clone, so changes to the returned array never reach the stored bytes.
	 */
	static class BlockCipherKey implements SecretKey {
		private byte[] keyBytes;
		private String algorithm;

		BlockCipherKey(String algorithm, byte[] bytes) {
			this.keyBytes = bytes;
			this.algorithm = algorithm;
		}

		public String getAlgorithm() {
			return algorithm;
		}

		public String getFormat() {
			return "RAW";
		}

		public byte[] getEncoded() {
			return keyBytes.clone();
		}
	}

}

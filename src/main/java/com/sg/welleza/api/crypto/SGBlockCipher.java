package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.km.KMSecretKey;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.impl.JCEBlockCipher;
import com.sg.welleza.api.crypto.impl.PbeBlockCipher;
import com.sg.welleza.api.exception.SGCryptoException;

import java.util.StringTokenizer;

/**
 *This class provides block encryption
 *
 */

public class SGBlockCipher {

	/** Method mode value for encryption */
	public static final int ENCRYPT_MODE = 1;
	/** Method mode value for decryption */
	public static final int DECRYPT_MODE = 2;

	private static Logger log = LoggerFactory.getInstance().getLogger(SGBlockCipher.class);

	/**
	 * Used as is only when no configuration exists; otherwise the no-argument constructor replaces
	 * it.
	 */
	protected String algorithm = SGAlgorithmParameter.SEED_CBC_PKCS5;

	protected SPI cipher = null;

	protected int blockSize = 0;

	/**
	 * -1 until init is called. getAlgorithmOID before init multiplies -1 by 8 for AES or ARIA,
	 * giving a name like "AES-8".
	 */
	private int keyLength = -1 ;

	/**
	 * Constructs with the configured block encryption algorithm, or SEED/CBC/PKCS5 if no configuration exists
	 */
	public SGBlockCipher() {
		// The configured name goes through reformAlgorithm, so a bare "ARIA" becomes
		// "ARIA/CBC/PKCS5".
		if (CryptoConfig.getInstance() != null)
		this.algorithm = reformAlgorithm(CryptoConfig.getInstance().getCryptoInfo().getEncryptionAlg().getName()) ;
		initCipher();
	}

	/**
	 * Constructs with specific block encryption algorithm
	 *
	 * @param algorithm Block encryption, mode and padding setting string
	 * @see com.sg.welleza.api.crypto.SGAlgorithmParameter
	 */
	public SGBlockCipher(String algorithm) {
		this.algorithm = algorithm;
		initCipher();
	}

	// fills missing algorithm, mode or padding parts with SEED, CBC and PKCS5
	private String reformAlgorithm(String algorithm) {
		// Missing parts are filled in order: "AES" gives "AES/CBC/PKCS5", and "AES/ECB" gives
		// "AES/ECB/PKCS5". Tokens beyond the third are dropped.
		StringTokenizer st = new StringTokenizer(algorithm, "/") ;
		StringBuilder sb = new StringBuilder() ;

		sb.append((st.hasMoreTokens()?st.nextToken():"SEED")).append("/") ;
		sb.append((st.hasMoreTokens()?st.nextToken():"CBC")).append("/") ;
		sb.append((st.hasMoreTokens()?st.nextToken():"PKCS5")) ;

		return sb.toString() ;
	}

	/**
	 * Tries the JCE engine first. Any exception, whatever its cause, falls back to PbeBlockCipher
	 * and the original error is discarded.
	 */
	private void initCipher() {
		try {
			this.cipher = new JCEBlockCipher(algorithm);
		}
		catch(Exception e) {
			this.cipher = new PbeBlockCipher(algorithm);
		}
		this.blockSize = this.cipher.getBlockSize();
	}

	/**
	 * Initialize the block cipher with specified mode and encryption key
	 *
	 * @param type Mode (can be either ENCRYPT_MODE or DECRYPT_MODE)
	 * @param key Secret key used to initialize specific block encryption method
	 * @exception SGCryptoException error message from key treatment
	 */
	public void init(int type, SGSecretKey key) throws SGCryptoException {
		// Key length is recorded before engine init because getAlgorithmOID needs it. A null key
		// throws NullPointerException here.
		keyLength = key.getKey().length ;
		cipher.engineInit(type, key);
	}

	/**
	 * Not implemented; always throws IllegalStateException.
	 *
	 * @param type Mode (can be either ENCRYPT_MODE or DECRYPT_MODE)
	 * @param key Secret key
	 * @exception SGCryptoException never thrown
	 */
	public void init(int type, KMSecretKey key) throws SGCryptoException {
		throw new IllegalStateException("not implemented!") ;
	}

	/**
	 * Update the block cipher operation
	 *
	 * @param input Data to be encrypted or decrypted
	 * @exception SGCryptoException error message
	 * @return Encrypted or decrypted data
	 */
	public byte[] update(byte[] input) throws SGCryptoException {
		// A null input throws NullPointerException before the engine is reached.
		return this.update(input, 0, input.length);
	}

	public byte[] update(byte[] input, int inputOffset, int inputLen)throws SGCryptoException {
		byte[] blockCipherData = cipher.engineUpdate(input, inputOffset, inputLen);

		if(log.isDebugEnabled()) {
			// Logs the length of the whole array, not inputLen.
			log.debug("Data Length : "+ input.length);
			log.debug("blockCipherData Length : "+ blockCipherData.length);
		}

		return blockCipherData;
	}

	/**
	 * Performs the actual block cipher operation
	 *
	 * @param input  Data to be encrypted or decrypted
	 * @exception SGCryptoException error message
	 * @return Encrypted or decrypted data
	 */
	public byte[] doFinal(byte[] input) throws SGCryptoException {
		return this.doFinal(input, 0, input.length);
	}

	public byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws SGCryptoException {
		return cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	public byte[] doFinal() throws SGCryptoException {
		return cipher.engineDoFinal();
	}

	/**
	 * Process reset to the block cipher operation
	 */
	public void reset() {
		// Pending engine state is drained by a final call whose output and errors are ignored; the
		// engine is reset after that.
		try {
			if(this.cipher != null)
				this.cipher.engineDoFinal(null);
		} catch (Exception e) {}
		this.cipher.reset();
	}

	/**
	 * Get default block size of the block cipher operation
	 *
	 * @return blockSize Size of block
	 */
	public int getBlockSize() {
		return this.cipher.getBlockSize();
	}

	public int getOutputSize(int inputLen) {
		return this.cipher.getOutputSize(inputLen);
	}

	public byte[] getIV() {
		return this.cipher.getIV();
	}

	/**
	 * Get algorithm and mode setting string that is currently set for the block cipher operation
	 *
	 * @return algorithm Block encryption and mode setting string
	 * @see com.sg.welleza.api.crypto.SGAlgorithmParameter#DES_CBC_PKCS5
	 * @see com.sg.welleza.api.crypto.SGAlgorithmParameter#DESede_CBC_PKCS5
	 * @see com.sg.welleza.api.crypto.SGAlgorithmParameter#ARIA_CBC_PKCS5
	 * @see com.sg.welleza.api.crypto.SGAlgorithmParameter#SEED_CBC_PKCS5
	 * @see com.sg.welleza.api.crypto.SGAlgorithmParameter#RC5_CBC_PKCS5
	 * @see com.sg.welleza.api.crypto.SGAlgorithmParameter#RC4_CBC_PKCS5
	 * @see com.sg.welleza.api.crypto.SGAlgorithmParameter#AES_CBC_PKCS5
	 */
	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * Get ASN1 OBJECT IDENTIFIER representing the algorithm and mode currently used for the block cipher operation
	 *
	 * @return algorithmOID OID string that corresponds to the algorithm and mode set in this object
	 */
	public String getAlgorithmOID() {
		// Mode defaults to "//" when the algorithm string has no slash, so "SEED" is looked up as
		// "SEED///".
		String part_alg = null, part_mode = "//", part_pad = "//";
		int index_1 = this.algorithm.indexOf('/');
		int index_2 = this.algorithm.indexOf('/', index_1 + 1);

		if(index_1 == -1)  {
			part_alg = this.algorithm;
		}
		else if(index_2 == -1) {
			part_alg  = this.algorithm.substring(0, index_1);
			part_mode = this.algorithm.substring(index_1 + 1);
		}
		else {
			part_alg  = this.algorithm.substring(0, index_1);
			part_mode = this.algorithm.substring(index_1 + 1, index_2);
			part_pad  = this.algorithm.substring(index_2 + 1);
		}

		// AES and ARIA OIDs depend on the key size in bits
		if(part_alg.equalsIgnoreCase("AES") || part_alg.equalsIgnoreCase("ARIA"))
			part_alg += (keyLength * 8) ;

		// Padding is not part of the lookup. For example, "AES/CBC/PKCS5" with a 16-byte key is
		// looked up as "AES128/CBC".
		return OID.getAlgOid(part_alg + "/" + part_mode);
	}

	/**
	 * Encrypt data with the default block cipher algorithm
	 *
	 * @param data Data to be encrypted
	 * @param symmetricKey Symmetric key to be used to encrypt data
	 * @exception SGCryptoException error message from the encryption process
	 * @return Encrypted data
	 */
	public static byte[] encrypt(byte[] data, SGSecretKey symmetricKey)throws SGCryptoException {

		// Always uses the configured or SEED default algorithm, a fresh instance per call, and a
		// single doFinal over the whole input.
		SGBlockCipher blockCipher = new SGBlockCipher();
		blockCipher.init(SGBlockCipher.ENCRYPT_MODE, symmetricKey);
		return blockCipher.doFinal(data);
	}

	/**
	 * Decrypt data with the default block cipher algorithm
	 * 
	 * @param encryptedData Encrypted data that needs to be decrypted
	 * @param symmetricKey  Symmetric key to be used to decrypt the data
	 * @exception SGCryptoException error message from the decryption process
	 * @return Decrypted data
	 */
	public static byte[] decrypt(byte[] encryptedData, SGSecretKey symmetricKey)throws SGCryptoException {
		SGBlockCipher blockCipher = new SGBlockCipher();
		blockCipher.init(SGBlockCipher.DECRYPT_MODE, symmetricKey);
		return blockCipher.doFinal(encryptedData);
	}

	/**
	 * The engine contract behind SGBlockCipher, implemented by JCEBlockCipher and PbeBlockCipher.
	 */
	public static interface SPI {
		void engineInit(int type, SGSecretKey key) throws SGCryptoException;
		byte[] engineUpdate(byte[] data) throws SGCryptoException;
		byte[] engineUpdate(byte[] data, int start, int len) throws SGCryptoException;
		byte[] engineDoFinal(byte[] data) throws SGCryptoException;
		byte[] engineDoFinal(byte[] data, int start, int len) throws SGCryptoException;
		byte[] engineDoFinal() throws SGCryptoException;
		void reset();
		int getBlockSize();
		int getOutputSize(int inputLen);
		byte[] getIV();
	}
}

package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.exception.SGCryptoException;

/**
 * 서버에서 사용되는 대칭키 암호 유틸리티 클래스
 */
public class SGServerBlockCipher extends SGBlockCipher {
	
	private static Logger log = LoggerFactory.getInstance().getLogger(SGServerBlockCipher.class);

	/**
	 * CryptoConfig에 지정된 대칭키 알고리즘을 사용한다.
	 */
	public SGServerBlockCipher() {
		// Without a CryptoConfig the algorithm keeps the value inherited from SGBlockCipher.
		if(CryptoConfig.getInstance() != null)
			algorithm = CryptoConfig.getInstance().getCryptoInfo()
				.getEncryptionAlg().getName();
		if(log.isDebugEnabled())
			log.debug("algorithm : " + algorithm);
	}

	/**
	 * 사용할 대칭키 알고리즘의 이름을 지정한다.<br>
	 * 예)<br>
	 * SGServerBlockCipher sgCipher = new SGServerBlockCipher("SEED/CBC/PKCS5Padding");
	 * 
	 * @param algorithm
	 *            알고리즘 종류
	 */
	public SGServerBlockCipher(String algorithm) {
		// The engine is built from the given name, as SGBlockCipher(String) does.
		super(algorithm);
	}

	/**
	 * 대칭키 암호화/복호화 객체를 초기화한다.
	 * 
	 * @param mode
	 *            암호화/복호화 여부
	 * @param symmetricKey
	 *            대칭키
	 */
	public void init(int mode, SGSecretKey symmetricKey) throws SGCryptoException {
		super.init(mode, symmetricKey);
	}

	/**
	 * 대칭키를 이용하여 data를 암복호화 시킴
	 * 
	 * @param data
	 *            업데이트할 data배열
	 * @return enc/dec 된 데이터
	 */
	public byte[] update(byte[] data) throws SGCryptoException {
		return super.update(data);
	}

	/**
	 * 대칭키를 이용하여 data를 암복호화 시킴
	 * 
	 * @param data
	 *            업데이트할 data배열
	 * @return enc/dec 된 데이터
	 */
	public byte[] doFinal(byte[] data) throws SGCryptoException {
		return super.doFinal(data);
	}

	/**
	 * 대칭키를 이용하여 남은 데이터를 암복호화 시킴
	 * 
	 * @return 리턴할 byte[]
	 */
	public byte[] doFinal() throws SGCryptoException {
		return super.doFinal();
	}

	/**
	 * 객체의 상태를 초기 상태로 재세팅한다. BlockCipher반복 사용시 호출한다.
	 */
	public void reset() {
		super.reset();
	}

	/**
	 * 입력 데이터에 대한 블록 크기를 리턴
	 * 
	 * @return 입력 데이터에 대한 블록 크기
	 */
	public int getBlockSize() {
		return super.getBlockSize();
	}

	/**
	 * 데이터를 대칭키로 암호화시킴
	 * 
	 * @param data
	 *            Byte data
	 * @param symmetricKey
	 *            대칭키
	 * @return encrypted data
	 */
	public static byte[] encrypt(byte[] data, SGSecretKey symmetricKey)
			throws SGCryptoException {
		// A fresh cipher for each call, so the static helpers share no state. They always use the
		// configured algorithm, never one chosen by the caller.
		SGServerBlockCipher blockCipher = new SGServerBlockCipher();
		blockCipher.init(ENCRYPT_MODE, symmetricKey);
		byte[] encryptedData = blockCipher.doFinal(data);
		// Reset runs only when doFinal returns. If doFinal throws, the object is dropped without
		// it.
		blockCipher.reset();
		return encryptedData;
	}

	/**
	 * 데이터를 대칭키로 복호화 시킴
	 * 
	 * @param encryptedData
	 *            암호문 byte배열
	 * @param symmetricKey
	 *            대칭키
	 * @return decrypted data
	 */
	public static byte[] decrypt(byte[] encryptedData, SGSecretKey symmetricKey)
			throws SGCryptoException {
		// Decryption must use the same configured algorithm, and the same key and IV, that encrypt
		// used.
		SGServerBlockCipher blockCipher = new SGServerBlockCipher();
		blockCipher.init(DECRYPT_MODE, symmetricKey);
		byte[] decryptedData = blockCipher.doFinal(encryptedData);
		blockCipher.reset();
		return decryptedData;
	}
}

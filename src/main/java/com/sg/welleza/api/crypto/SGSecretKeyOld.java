package com.sg.welleza.api.crypto;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.util.SGI18n;

import java.security.Key;

/**
 * 대칭키를 생성하는 유틸리티<br>
 * 사용예)<br>
 * 대칭키 생성 유틸리티를 이용하여 대칭키를 생성한다.<br>
 * <code>
 * SGSecretKeyOld skey = new SGSecretKeyOld(16);<br>
 * byte[] keyBytes = skey.getKey(); //생성된 대칭키 정보<br>
 * </code><br>
 * 생성된 대칭키를 인증서 정보를 이용하여 암호화한다.<br>
 * <code>
 * SGCertificate cert = new SGCertificate(...);<br>
 * byte[] encKey = skey.getEncKey(cert);<br>
 * </code><br>
 * 대칭키와 IV를 동시에 생성하는 방법<br>
 * <code>
 * SGSecretKeyOld skey = new SGSecretKeyOld(16,32); //32byte IV 난수를 생성한다.<br>
 * byte[] keyBytes = skey.getKey(); //생성된 대칭키 정보<br>
 * byte[] ivBytes = skey.getIv();   //Iv 정보<br>
 * </code><br>
 * 
 */
public class SGSecretKeyOld {

	/**
	 * Each instance creates its own generator, even when it is built from given bytes.
	 */
	private SGRandom random = new SGRandom();

	/**
	 * These fields are package-private, so classes in the same package can read or replace them
	 * without going through the setters.
	 */
	byte[] keyBytes = null;
	byte[] ivBytes = null;

	/**
	 * Constructor
	 */
	public SGSecretKeyOld() {
	}

	/**
	 * 대칭키 생성
	 * 
	 * @param key
	 *            Key 객체
	 */
	public SGSecretKeyOld(Key key) {
		this.keyBytes = key.getEncoded();
	}

	/**
	 * 대칭키 생성
	 * 
	 * @param key
	 *            Key객체
	 * @param iv
	 *            IV 데이터
	 */
	public SGSecretKeyOld(Key key, byte[] iv) {
		this.keyBytes = key.getEncoded();
		this.ivBytes = iv;
	}

	/**
	 * key값의 크기(byte)만큼 난수를 통한 대칭키 생성
	 * 
	 * @param keySize
	 *            (key크기)
	 */
	public SGSecretKeyOld(int keySize) throws SGCryptoException {
		keyBytes = random.generate(keySize);
	}

	/**
	 * IV값과 key값의 크기(byte)만큼 난수를 통한 대칭키 생성
	 * 
	 * @param keySize
	 *            (key 크기)
	 * @param ivSize
	 *            (iv 크기)
	 */
	public SGSecretKeyOld(int keySize, int ivSize) throws SGCryptoException {
		keyBytes = random.generate(keySize);
		ivBytes = random.generate(ivSize);
	}

	/**
	 * 대칭키 생성[key값 대입]
	 * 
	 * @param key
	 *            대입될 key
	 * @param iv
	 *            대입될 IV
	 */
	public SGSecretKeyOld(byte[] key, byte[] iv) {
		// The arrays are stored by reference, so later changes to them by the caller show through.
		// The setters copy instead.
		keyBytes = key;
		ivBytes = iv;
	}

	/**
	 * 대칭키 생성[key값 대입, IV는 null]
	 * 
	 * @param key
	 *            대입될 key
	 */
	public SGSecretKeyOld(byte[] key) {
		this(key, null);
	}

	/**
	 * 대칭키 생성[key값 대입, IV는 null]
	 * 
	 * @param key
	 *            대입될 key가 담긴 배열
	 * @param offset
	 *            key 시작 오프셋
	 * @param length
	 *            key 길이
	 */
	public SGSecretKeyOld(byte[] key, int offset, int length) {
		// Copies length bytes from offset. The IV stays null.
		keyBytes = new byte[length];
		System.arraycopy(key, offset, keyBytes, 0, length);
	}

	/**
	 * key 값 리턴
	 * 
	 * @return key 값
	 */
	public byte[] getKey() {
		return keyBytes;
	}

	/**
	 * key 값 지정
	 * 
	 * @param keyBytes
	 *            key 값
	 */
	public void setKey(byte[] keyBytes) throws SGCryptoException {
		if (keyBytes == null) {
			throw new SGCryptoException("sg.blockcipher.nullSymmetricKey");
		}
		// A null key gets an SGCryptoException here, but the three-argument overload throws
		// IllegalArgumentException for the same input.
		this.setKey(keyBytes, 0, keyBytes.length);
	}

	/**
	 * key 값 지정
	 * 
	 * @param key
	 *            key 값
	 * @param offset
	 *            key 값이 정의될 이진데이터의 시작 오프셋
	 * @param length
	 *            key 값의 길이(오프셋 길이이후)
	 */
	public void setKey(byte[] key, int offset, int length) {
		if (key == null) {
			throw new IllegalArgumentException(SGI18n.getExceptionMessage(
					"sg.blockcipher.nullSymmetricKey"));
		}

		this.keyBytes = new byte[length];
		System.arraycopy(key, offset, this.keyBytes, 0, length);
	}

	/**
	 * IV 값 리턴
	 * 
	 * @return IV 값
	 */
	public byte[] getIv() {
		return ivBytes;
	}

	/**
	 * IV 값 지정
	 * 
	 * @param ivBytes
	 *            IV값
	 */
	public void setIv(byte[] ivBytes) throws SGCryptoException {
		if (ivBytes == null) {
			throw new SGCryptoException("iv \uc138\ud305 \uc5d0\ub7ec \uc815\uc758 \ud544\uc694");
		}
		// Same split as setKey: this checked exception is for a null IV, the overload's
		// IllegalArgumentException for the range form.
		this.setIv(ivBytes, 0, ivBytes.length);
	}

	/**
	 * IV 값을 지정한다.
	 * 
	 * @param iv
	 *            iv 값
	 * @param offset
	 *            iv 값이 정의될 이진데이터 시작 오프셋
	 * @param length
	 *            iv 값의 길이(오프셋 길이 이후)
	 */
	public void setIv(byte[] iv, int offset, int length) {
		if (iv == null) {
			throw new IllegalArgumentException("iv \uc138\ud305 \uc5d0\ub7ec \uc815\uc758 \ud544\uc694");
		}

		this.ivBytes = new byte[length];
		System.arraycopy(iv, offset, this.ivBytes, 0, length);
	}

	/**
	 * SGCertificate 정보를 통해 대칭키 데이터를 암호화 시킨다.
	 * 
	 * @param sgCertificate
	 *            인증서 객체
	 * @return 대칭키 암호화 데이터
	 */
	public byte[] getEncKey(SGCertificate sgCertificate)
			throws SGCryptoException {
		SGRsaCipher sgCipher = new SGRsaCipher("RSA");

		// 인증서로 암호화 객체 초기화
		sgCipher.init(sgCertificate);

		// 암호화 처리
		return sgCipher.doFinal(this.keyBytes);
	}

	/**
	 * key 뒤에 IV를 이어붙인 데이터를 리턴
	 */
	public byte[] getEncoded() {
		// Plain concatenation with no length field. For example, a 16-byte key and a 16-byte IV
		// give 32 bytes, and the reader must already know where to split. keyBytes must be set
		// first; after the no-arg constructor it is null and this throws NullPointerException.
		byte[] encoded = new byte[keyBytes.length
				+ (ivBytes == null ? 0 : ivBytes.length)];
		System.arraycopy(keyBytes, 0, encoded, 0, keyBytes.length);
		if (ivBytes != null) {
			System.arraycopy(ivBytes, 0, encoded, keyBytes.length,
					ivBytes.length);
		}
		return encoded;
	}
}

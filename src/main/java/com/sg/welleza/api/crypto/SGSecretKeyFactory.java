package com.sg.welleza.api.crypto;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.security.Key;

/**
 * 대칭키를 생성하여 리턴하는 유틸리티<br>
 * SGSecretKey 객체를 생성<br>
 * [ASN.1 포맷으로 번역]<br>
 * SEQUENCE<br>
 * [0] OCTET STRING(KEY)<br>
 * [1] OCTET STRING(IV)<br>
 * 
 */
public class SGSecretKeyFactory {

	/**
	 * SGSecretKeyFactory 인스턴스
	 */
	private static SGSecretKeyFactory instance = null;

	/**
	 * SGSecretKeyFactory 생성후 리턴
	 * 
	 * @return SecretKeyFactory 객체
	 */
	public static synchronized SGSecretKeyFactory getInstance() {
		// Lazy singleton. The method is synchronized so that two threads making the first call at
		// the same time still create only one instance.
		if (instance == null)
			instance = new SGSecretKeyFactory();
		return instance;
	}

	/**
	 * The single instance owns this generator, so every random generate call on the factory shares
	 * it.
	 */
	private SGRandom random = new SGRandom();

	private SGSecretKeyFactory() {
	}

	/**
	 * 대칭키 생성<br>
	 * 
	 * @param keySize
	 *            키 사이즈(byte)
	 * @param ivSize
	 *            IV 사이즈(byte)
	 * @return SecretKey 객체 생성
	 */
	public SGSecretKey generate(int keySize, int ivSize) {
		// The key bytes are drawn before the IV bytes. Each size is a byte count.
		return generate(random.generate(keySize), random.generate(ivSize));
	}

	/**
	 * 대칭키 생성<br>
	 * Key 객채로 생성, IV 생성은 없음
	 * 
	 * @param key
	 *            Key객체
	 * @return SGSecretKey
	 */
	public SGSecretKey generate(Key key) {
		return generate(key.getEncoded(), null);
	}

	/**
	 * 대칭키 생성<br>
	 * Key 객채로 생성, IV 지정 가능
	 * 
	 * @param key
	 *            Key객체
	 * @param iv
	 * @return SGSecretKey
	 */
	public SGSecretKey generate(Key key, byte[] iv) {
		return generate(key.getEncoded(), iv);
	}

	/**
	 * 대칭키 생성<br>
	 * 
	 * @param keySize
	 *            key 길이(SIZE)
	 * @return SecretKey 객체 생성
	 */
	public SGSecretKey generate(int keySize) throws SGCryptoException {
		return generate(random.generate(keySize), null);
	}

	/**
	 * 대칭키 생성<br>
	 * 
	 * @param key
	 *            key 이진데이터
	 * @param iv
	 *            Iv 이진데이터
	 * @return SecretKey 객체 생성
	 */
	public SGSecretKey generate(byte[] key, byte[] iv) {
		return new SGSecretKey(key, iv);
	}

	/**
	 * 대칭키 생성<br>
	 * IV 데이터 null<br>
	 * 
	 * @param key
	 *            key 이진데이터
	 * @return SecretKey 객체 생성
	 */
	public SGSecretKey generate(byte[] key) {
		return generate(key, null);
	}

	/**
	 * 대칭키 생성<br>
	 * 
	 * @param key
	 *            배열
	 * @param offset
	 *            이진데이터 시작위치
	 * @param length
	 *            길이
	 * @return SecretKey 객체 생성
	 */
	public SGSecretKey generate(byte[] key, int offset, int length) {
		byte[] keyBytes = new byte[length];
		// Copies only the length bytes starting at offset, so the new key does not share the
		// caller's array. If offset+length runs past the array, this throws
		// IndexOutOfBoundsException.
		System.arraycopy(key, offset, keyBytes, 0, length);
		return generate(keyBytes);
	}

	/**
	 * SecretKey를 인증서로 암호화한다.
	 * 
	 * @param cert
	 *            인증서 개체
	 * @param key
	 *            암호화할 SecretKey
	 * @return 암호화된 세션키 데이터
	 */
	public byte[] wrap(SGCertificate cert, SGSecretKey key)
			throws SGCryptoException {
		// The cipher encrypts the DER SEQUENCE from translate, not the raw key bytes. The receiver
		// must decrypt it and then pass the result to translate(byte[]) to get the key and IV
		// back.
		SGRsaCipher cipher = new SGRsaCipher("RSA");

		// 암호화 객체 초기화
		cipher.init(cert);

		// 암호화 처리
		return cipher.doFinal(translate(key));
	}

	/**
	 * SecretKey를 ASN.1 포맷으로 번역
	 * 
	 * @param key
	 *            SecretKey
	 * @return ASN.1 번역된 데이터
	 */
	public byte[] translate(SGSecretKey key) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// A null key or IV is left out of the SEQUENCE rather than encoded as an empty OCTET
		// STRING. A key with neither field encodes as an empty SEQUENCE.
		if (key.getKey() != null) {
			v.add(new DERTaggedObject(0, new DEROctetString(key.getKey())));
		}
		if (key.getIv() != null) {
			v.add(new DERTaggedObject(1, new DEROctetString(key.getIv())));
		}

		DERSequence seq = new DERSequence(v);
		return seq.getDEREncoded();
	}

	/**
	 * SecretKey를 ASN.1 으로 번역된 데이터를 Secret Key 객체로 치환
	 * 
	 * @param encoded
	 *            ASN.1으로 번역된 데이터
	 * @return SecretKey 객체
	 */
	public SGSecretKey translate(byte[] encoded) {
		ASN1Sequence seq = null;

		try {
			// A checked IOException from malformed input is turned into an unchecked
			// IllegalArgumentException.
			seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(encoded));
		} catch (IOException e) {
			throw new IllegalArgumentException(
					"Illegal encoded key data: " + e.getMessage());
		}

		byte[] iv = null;
		byte[] key = null;
		// Elements with tags other than 0 and 1 are ignored. If a tag repeats, the last one wins.
		// A tag that is absent leaves its field null.
		for (int i = 0; i < seq.size(); i++) {
			ASN1TaggedObject dert = ASN1TaggedObject.getInstance(seq.getObjectAt(i));

			if (dert.getTagNo() == 0) {
				key = ASN1OctetString.getInstance(dert.getObject()).getOctets();
			} else if (dert.getTagNo() == 1) {
				iv = ASN1OctetString.getInstance(dert.getObject()).getOctets();
			}
		}

		return new SGSecretKey(key, iv);
	}
}

package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.KeyFactorySPI;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.spec.PrivateKeySpec;

import java.io.IOException;
import java.security.Key;
import java.security.spec.KeySpec;
import java.util.Enumeration;

import signgate.core.provider.rsa.RSAPrivateCrtKey;

public class RAWKeyFactory implements KeyFactorySPI {
	
	/**
	 * RSA 비밀키를 생성한다.
	 * 
	 * @param keySpec RSA 비밀키 스펙(오리지널 DER 방식으로 저장된 비밀키 정보를 포함한 스펙), KeySpec객체는 PrivateKeySpec 객체만 가능하다.
	 * @return RSA 비밀키를 하나의 객체로 포장한 RAWPrivateKey객체
	 * @exception SGCryptoException 개인키 생성이 실패한 경우 발생(개인키 스펙 종류가 틀린 경우, 개인키가 RSA가 아닌 경우)
	 * @see KeyFactorySPI#engineGeneratePrivate(java.security.spec.KeySpec)
	 */
	public SGPrivateKey engineGeneratePrivate(KeySpec keySpec) throws SGCryptoException  {

		// Only PrivateKeySpec is accepted. The cast below selects the PrivateKeySpec overload
		// instead of recursing into this method.
		if (!(keySpec instanceof PrivateKeySpec)) {
			throw new SGCryptoException("KeySpec is invalided: " + keySpec.toString());
		}

		return engineGeneratePrivate((PrivateKeySpec)keySpec);
		
	}

	/**
	 * 키 객체로부터 키 스펙을 생성한다.
	 * 
	 * @param key RAWPrivateKey 객체만 가능
	 * @param keySpec 생성할 키스펙의 종류, 사용되지 않는다.
	 * @return PrivateKeySpec 객체
	 * @exception SGCryptoException key 객체가 RAWPrivateKey가 아닌 경우 발생
	 * @see KeyFactorySPI#engineGetKeySpec(java.security.Key, java.lang.Class)
	 */
	public KeySpec engineGetKeySpec(Key key, Class keySpec) throws SGCryptoException {
		// The keySpec class argument is ignored, and the result is always a PrivateKeySpec.
		if (key instanceof RAWPrivateKey) {
			RAWPrivateKey priv = (RAWPrivateKey)key;
			// RAW keys hold no password.
			return new PrivateKeySpec(priv.getUseType(), priv.getEncoded(), null);
		} else {
			throw new SGCryptoException("not PrivateKeyImpl: " + key.toString());
		}
	}

	/**
	 * 시스템 내부 인터페이스이므로 되도록 엔진 내부에서만 사용하기를 바람
	 * @param keySpec 개인키 스펙
	 * @return RAWPrivateKey
	 * @throws SGCryptoException 개인키 디코딩이 실패하거나 개인키가 RSA가 아닌 경우 발생
	 */
	public SGPrivateKey engineGeneratePrivate(PrivateKeySpec keySpec) throws SGCryptoException {

		PrivateKeyInfo pki;

		try {
			pki = PrivateKeyInfo.getInstance(ASN1Object
					.fromByteArray(keySpec.getKeyBytes()));
		} catch (IOException e) {
			throw new SGCryptoException("PrivateKey Decoding Error", e);
		}
		
		// Stays null when the key has no attributes or no id_randomNum attribute with a value.
		byte[] randomR = null;

		if (pki.getAttributes() != null) {
			for (Enumeration en = pki.getAttributes().getObjects(); en
					.hasMoreElements();) {
				Attribute a = Attribute.getInstance(en.nextElement());

				// The first id_randomNum attribute with a non-null first value wins, and later
				// ones are ignored.
				if (a.getAttrType().equals(KISAObjectIdentifiers.id_randomNum)) {
					if (a.getAttrValues() != null) {
						if (a.getAttrValues().getObjectAt(0) != null) {

							randomR = DERBitString.getInstance(
									a.getAttrValues().getObjectAt(0))
									.getBytes();
							break;
						}
					}
				}
			}
		}

		try {

			// The use type is always 0 and is never taken from keySpec. Any failure here,
			// including a non-RSA key, is reported as "not rsa key".
			return new RAWPrivateKey(0, new RSAPrivateCrtKey(pki
					.getPrivateKey().getDEREncoded()), randomR);
		} catch (Exception ex) {
			throw new SGCryptoException("private key is not rsa key: " + ex.getMessage(), ex);
		}

	}

}

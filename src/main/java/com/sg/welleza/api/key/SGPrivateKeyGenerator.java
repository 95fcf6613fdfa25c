/*
 * Re-wraps an existing private key as a new NPKIPrivateKey or BioInfoPrivateKey with a chosen
 * password and random value; SGPrivateKeyUtils uses it to change a key's password or its random.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.impl.BioInfoPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;

import java.security.PrivateKey;

/**
 * 주어진 개인키로부터 비밀번호와 랜덤값을 설정한 새 개인키를 생성한다.
 */
public class SGPrivateKeyGenerator {
	
	private PrivateKey privateKey;
	
	private byte [] random;
	
	/**
	 * Leaves random null, so generate(keyPass) passes null on.
	 */
	public SGPrivateKeyGenerator(PrivateKey priv) {
		privateKey = priv;
	}

	/**
	 * Only NPKIPrivateKey is accepted; its inner key and random are kept for the generate methods.
	 */
	public SGPrivateKeyGenerator(SGPrivateKey priv) throws SGCryptoException {
		if(priv instanceof NPKIPrivateKey) {
			privateKey = ((NPKIPrivateKey)priv).getPrivateKey();
			random = priv.getRandom();
		} else {
			throw new IllegalArgumentException("not supported private key type");
		}
	}
	
	public SGPrivateKey generate(String keyPass, byte [] random) {
		return new NPKIPrivateKey(privateKey, keyPass, random);
	}
	
	public SGPrivateKey generate(String keyPass) {
		// Keeps the random captured in the constructor, if any.
		return new NPKIPrivateKey(privateKey, keyPass, random);
	}
	
	/**
	 * Uses the random passed in, not the stored one.
	 */
	public SGPrivateKey generateBioKey(int keyUseType, String keyPass, byte [] random) {
		return new BioInfoPrivateKey(privateKey, keyUseType,  keyPass, random);
	}
}

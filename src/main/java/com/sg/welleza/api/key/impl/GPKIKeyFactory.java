/*
 * Builds GPKIPrivateKey instances from key specs and turns such keys back into GPKIPrivateKeySpec.
 * Both spec types carry key bytes, usage and password, and each path ends in the GPKIPrivateKey
 * constructor, which decrypts the key at once, so decryption errors surface from these calls.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.KeyFactorySPI;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.spec.GPKIPrivateKeySpec;
import com.sg.welleza.api.key.spec.PrivateKeySpec;

import java.security.Key;
import java.security.spec.KeySpec;

public class GPKIKeyFactory implements KeyFactorySPI {

	public SGPrivateKey engineGeneratePrivate(KeySpec keySpec)
			throws SGCryptoException {
		// PrivateKeySpec is tested first, so such a spec reaches the typed overload below; any
		// other spec type is rejected with SGCryptoException.
		if(keySpec instanceof PrivateKeySpec) {
			return engineGeneratePrivate((PrivateKeySpec)keySpec);
		}
		else if(keySpec instanceof GPKIPrivateKeySpec) {
			GPKIPrivateKeySpec ks = (GPKIPrivateKeySpec)keySpec;
			return new GPKIPrivateKey(ks.getKeyBytes(), ks.getKeyUsage(), ks.getPassword());
		}
		else {
			throw new SGCryptoException("KeySpec is invalided: " + keySpec.toString());
		}
	}

	public KeySpec engineGetKeySpec(Key key, Class keySpec)
			throws SGCryptoException {
		
		if (key instanceof GPKIPrivateKey) {
			GPKIPrivateKey priv = (GPKIPrivateKey)key;
			// The requested spec class is ignored; the spec holds the stored encoded bytes and
			// password, so generating a key from it decrypts again.
			return (KeySpec)(new GPKIPrivateKeySpec(priv.getUseType(), priv.getEncoded(), priv.getPassword()));
		}
		
		throw new SGCryptoException("not PrivateKeyImpl: " + key.toString());
	}
	
	/**
	 * <pre>
	 * PrivateKeySpec로부터 PrivateKey객체를 생성한다.
	 * </pre>
	 * 
	 * @param keySpec
	 * @return
	 * @throws SGCryptoException
	 */
	public SGPrivateKey engineGeneratePrivate(PrivateKeySpec keySpec)
			throws SGCryptoException {
		return new GPKIPrivateKey(keySpec.getKeyBytes(), keySpec.getKeyUsage(), keySpec.getPassword());
	}
}

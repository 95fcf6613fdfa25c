/*
 * Contract for private-key factories: one method builds an SGPrivateKey from a KeySpec, the other
 * turns a Key back into a spec of the requested class.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.exception.SGCryptoException;

import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * The SPI of the private key factories.
 */
public interface KeyFactorySPI {
	public SGPrivateKey engineGeneratePrivate(KeySpec keySpec) throws SGCryptoException;

	public KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException, SGCryptoException;
}

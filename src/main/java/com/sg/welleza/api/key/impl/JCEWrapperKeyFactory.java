/*
 * Wraps a JCEPrivateKeySpec into JCEWrapperPrivateKey and rebuilds a spec from such a wrapper from
 * its use type, JCA private key and provider name.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.KeyFactorySPI;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.spec.JCEPrivateKeySpec;

import java.security.Key;
import java.security.spec.KeySpec;

public class JCEWrapperKeyFactory implements KeyFactorySPI {

	public SGPrivateKey engineGeneratePrivate(KeySpec keySpec)
			throws SGCryptoException {
		if(!(keySpec instanceof JCEPrivateKeySpec))	 {
			// Reports the spec's class name; a null spec fails with NullPointerException instead.
			throw new SGCryptoException("Not supported keyspec: " + keySpec.getClass().getName());
		}
		
		return new JCEWrapperPrivateKey((JCEPrivateKeySpec)keySpec);
	}

	public KeySpec engineGetKeySpec(Key key, Class keySpec)
			throws SGCryptoException {
		if(!(key instanceof JCEWrapperPrivateKey)) {
			throw new SGCryptoException("not PrivateKeyImpl: " + key.toString());
		}
		
		JCEWrapperPrivateKey priv = (JCEWrapperPrivateKey)key;
		// The requested spec class is ignored; a new spec is built from the wrapper's values.
		return new JCEPrivateKeySpec(priv.getUseType(), priv.getPrivateKey(), priv.getProviderName());
	}

}

/*
 * Creates HSMPrivateKey objects from HSMPrivateKeySpec and converts them back, copying use type,
 * alias, password and module configuration in both directions; any other spec or key type raises
 * SGCryptoException.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.KeyFactorySPI;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.spec.HSMPrivateKeySpec;

import java.security.Key;
import java.security.spec.KeySpec;

public class HSMKeyFactory implements KeyFactorySPI {

	public SGPrivateKey engineGeneratePrivate(KeySpec keySpec)
			throws SGCryptoException {
		if(keySpec instanceof HSMPrivateKeySpec) {
			HSMPrivateKeySpec ks = (HSMPrivateKeySpec)keySpec;
			// No key bytes are read or checked; the key object only records the values from the
			// spec.
			return new HSMPrivateKey(ks.getKeyUsage(), ks.getAlias(), ks.getPassword(), ks.getModuleConfig());
		}
		else {
			throw new SGCryptoException("KeySpec is invalided: " + keySpec.toString());
		}
	}

	public KeySpec engineGetKeySpec(Key key, Class keySpec)
			throws SGCryptoException {
		
		if (key instanceof HSMPrivateKey) {
			HSMPrivateKey priv = (HSMPrivateKey)key;
			// The requested spec class is ignored, and the encrypted-password flag of
			// HSMPrivateKey is not part of the spec.
			return (KeySpec)(new HSMPrivateKeySpec(priv.getUseType(), priv.getAlias(), priv.getPassword(), priv.getModuleConfig()));
		}
		
		throw new SGCryptoException("not PrivateKeyImpl: " + key.toString());
	}
}

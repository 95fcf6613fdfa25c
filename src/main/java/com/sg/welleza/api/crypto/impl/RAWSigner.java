/*
 * Signer that accepts only private keys whose getKeyType() equals "RAW", casts them to
 * RAWPrivateKey and hands the unwrapped key to the inherited engineInit; any other type raises
 * SGCryptoException.
 */
package com.sg.welleza.api.crypto.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.RAWPrivateKey;

/**
 * RAW 타입 PrivateKey를 사용하는 서명 구현체
 */
public class RAWSigner extends NPKISigner {

	public RAWSigner (String signingAlg) {
		super(signingAlg);
	}

	@Override
	public void engineInit (SGPrivateKey privateKey) throws SGCryptoException {
		if (!privateKey.getKeyType().equals("RAW")) {
			throw new SGCryptoException("invalid PrivateKey Object keyType: " + privateKey.getKeyType());
		}
		
		engineInit(((RAWPrivateKey)privateKey).getPrivateKey());
	}
	
}

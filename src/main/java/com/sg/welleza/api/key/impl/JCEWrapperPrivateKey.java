/*
 * Adapts a JCA private key carried by a JCEPrivateKeySpec to SGPrivateKey, reading key, encoding,
 * usage and provider from the spec on each call and reporting no password or random.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.spec.JCEPrivateKeySpec;

import java.security.PrivateKey;

public class JCEWrapperPrivateKey implements SGPrivateKey {

	/**
	 * The spec is kept as given, so every getter reflects its current contents.
	 */
	JCEPrivateKeySpec spec;
	
	public JCEWrapperPrivateKey(JCEPrivateKeySpec spec) throws SGCryptoException {
		this.spec = spec;
	}

	public byte[] getEncoded() {
		return spec.getPrivateKey().getEncoded();
	}
	
	public PrivateKey getPrivateKey() {
		return spec.getPrivateKey();
	}

	public int getUseType() {
		return spec.getKeyUsage();
	}

	public String getPassword() {
		return null;
	}

	public boolean getIsEncPassword() {
		return false;
	}

	public String getKeyType() {
		return "JCE";
	}
	
	public byte[] getRandom() {
		return null;
	}
	
	public String getProviderName() {
		return spec.getProviderName();
	}
}

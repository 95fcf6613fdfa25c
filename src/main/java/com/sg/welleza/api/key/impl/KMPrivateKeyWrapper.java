/*
 * Carries a KMPrivateKey with a use type for code that expects SGPrivateKey; the key is reachable
 * only through getKMPrivateKey, while the encoding, password, random and JCA views throw
 * IllegalStateException.
 */
package com.sg.welleza.api.key.impl;

import com.ellazo.km.KMPrivateKey;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PrivateKey;

public class KMPrivateKeyWrapper implements SGPrivateKey {
	
	KMPrivateKey key;
	/**
	 * Defaults to 0 but is always replaced by the constructor argument.
	 */
	int useType = 0;

	public KMPrivateKeyWrapper(KMPrivateKey key, int useType) {
		this.key = key;
		this.useType = useType;
	}
	
	public byte[] getEncoded() {
		throw new IllegalStateException("not supported with KMPrivateKey");
	}

	public String getKeyType() {
		return "KM";
	}

	public int getUseType() {
		return useType;
	}

	public String getPassword() {
		throw new IllegalStateException("not supported with KMPrivateKey");
	}

	public boolean getIsEncPassword() {
		return false;
	}
	
	public byte[] getRandom() {
		throw new IllegalStateException("not supported with KMPrivateKey");
	}
	
	public KMPrivateKey getKMPrivateKey()
	{
		return this.key;
	}

	@Override
	public PrivateKey getPrivateKey() {
		throw new IllegalStateException("Not supported");
	}
}

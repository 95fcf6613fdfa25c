/*
 * Wraps an already built JCE PrivateKey and the name of its provider under the "JCE" type tag,
 * with usage kept in the base spec.
 */
package com.sg.welleza.api.key.spec;

import java.security.PrivateKey;

/**
 *  JCE에서 사용할 PrivateKey를 Wrap하는 KeySpec
 */
public class JCEPrivateKeySpec extends SGKeySpec{

	PrivateKey privateKey = null;
	String providerName = null;


	/**
	 *  JCEPrivateKeySpec constructor
	 *
	 * @param keyUsage   Key/Certificate Usage
	 */
	public JCEPrivateKeySpec(int keyUsage, PrivateKey privateKey, String providerName) {
		// No encoded bytes are passed up, so getKeyBytes returns null and callers must use
		// getPrivateKey.
		super("JCE", null, keyUsage);

		this.privateKey = privateKey;
		this.providerName = providerName;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public String getProviderName()
	{
		return providerName;
	}

}

/*
 * Holds GPKI private key bytes, a usage value and the password kept with them, under the "GPKI"
 * type tag.
 */
package com.sg.welleza.api.key.spec;

/**
 *  GPKI Private Key Spec
 */
public class GPKIPrivateKeySpec extends SGKeySpec{

	private String password = null;

	public GPKIPrivateKeySpec(int keyUsage, byte[] keyBytes, String password) {
		super("GPKI", keyBytes, keyUsage);
		this.password = password;
	}

	public String getPassword()
	{
		return password;
	}

}

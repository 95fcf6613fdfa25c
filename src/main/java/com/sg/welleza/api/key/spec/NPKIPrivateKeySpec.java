/*
 * Holds NPKI private key bytes, a usage value and their password, under the "NPKI" type tag.
 */
package com.sg.welleza.api.key.spec;

/**
 *  NPKI Private Key Spec
 */
public class NPKIPrivateKeySpec extends SGKeySpec{

	private String password = null;

	public NPKIPrivateKeySpec(int keyUsage, byte[] keyBytes, String password) {
		super("NPKI", keyBytes, keyUsage);
		this.password = password;
	}

	public String getPassword()
	{
		return password;
	}
}

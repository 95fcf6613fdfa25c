/*
 * Holds private key bytes, usage and password under the type tag "ALL" rather than a specific PKI
 * name.
 */
package com.sg.welleza.api.key.spec;

public class PrivateKeySpec extends SGKeySpec {
	private String password = null;

	public PrivateKeySpec(int keyUsage, byte[] keyBytes, String password) {
		super("ALL", keyBytes, keyUsage);
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
}

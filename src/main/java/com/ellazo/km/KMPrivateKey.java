package com.ellazo.km;

/**
 * A reference to a private key held by the key manager: its alias is "certId_type".
 */
public class KMPrivateKey {
	private final String alias;

	public KMPrivateKey(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}
}

/*
 * Describes an HSM private key by alias, password and module configuration strings, each stored as
 * given and returned by its getter.
 */
package com.sg.welleza.api.key.spec;

/**
 *  HSM Private Key Spec
 */
public class HSMPrivateKeySpec extends SGKeySpec{

	private String password = null;
	private String alias = null;
	private String moduleConfig = null;

	public HSMPrivateKeySpec(int keyUsage, String alias, String password, String moduleConfig) {
		// Key bytes are null for this type, so the key is named only by alias and module
		// configuration.
		super("HSM", null, keyUsage);
		this.password = password;
		this.alias = alias;
		this.moduleConfig = moduleConfig;
	}

	public String getPassword()
	{
		return password;
	}

	public String getAlias() {
		return alias;
	}

	public String getModuleConfig() {
		return moduleConfig;
	}

}

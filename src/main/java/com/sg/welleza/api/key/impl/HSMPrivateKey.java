/*
 * Refers to a private key by alias, password and module configuration instead of holding key
 * bytes. The encoded and JCA views therefore throw IllegalStateException, getRandom returns null,
 * and the other getters return the values given to the constructor.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PrivateKey;

public class HSMPrivateKey implements SGPrivateKey {

	private int useType;
	private String password;
	private boolean encryptedPasswd = false;
	private String alias;
	private String moduleConfig = null;

	/**
	 * Stores the values without checking them; a null alias or configuration is accepted.
	 */
	public HSMPrivateKey(int useType, String alias, String password, String moduleConfig) throws SGCryptoException {
		this.useType = useType;
		this.password = password;
		this.alias = alias;
		this.moduleConfig = moduleConfig;
	}
	
	public HSMPrivateKey(int useType, String alias, String password, boolean encryptedPasswd, String moduleConfig) throws SGCryptoException {
		this(useType, alias, password, moduleConfig);
		// The flag is set after the delegated constructor, so it stays false for the four-argument
		// form.
		this.encryptedPasswd = encryptedPasswd;
	}
	
	public byte[] getEncoded() {
		throw new IllegalStateException("HSMPrivateKey is not supported key type!!");
	}
	
	public PrivateKey getPrivateKey() {
		throw new IllegalStateException("HSMPrivateKey is not supported key type!!");
	}

	public int getUseType() {
		return useType;
	}

	public String getPassword() {
		return password;
	}

	public boolean getIsEncPassword() {
		return encryptedPasswd;
	}

	public String getKeyType() {
		return "HSM";
	}
	
	public String getModuleConfig() {
		return this.moduleConfig;
	}
	
	public String getAlias() {
		return this.alias;
	}

	public byte[] getRandom() {
		return null;
	}
}

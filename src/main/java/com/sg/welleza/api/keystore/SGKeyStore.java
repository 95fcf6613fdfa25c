/*
 * Declares a key store that registers, replaces, looks up and removes certificate sets by alias
 * name, and lists the aliases it holds.
 */
package com.sg.welleza.api.keystore;

import com.sg.welleza.api.exception.SGKeyStoreException;
import com.sg.welleza.api.key.SGCertificateSet;

import java.util.List;

/**
 * SG SECURITY KEYSTORE
 */
public interface SGKeyStore {

	public boolean register(SGCertificateSet certSet, String aliasName) throws SGKeyStoreException;

	public boolean change(SGCertificateSet certSet, String aliasName) throws SGKeyStoreException;

	public SGCertificateSet search(String aliasName) throws SGKeyStoreException;

	public boolean delete(String aliasName) throws SGKeyStoreException;

	/**
	 * Returns a raw List whose element type is not declared.
	 */
	public List getAliasNames();

}

/*
 * Implements the key store with methods that do nothing: each mutation reports false, and search
 * and getAliasNames return null.
 */
package com.sg.welleza.api.keystore;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.exception.SGKeyStoreException;
import com.sg.welleza.api.key.SGCertificateSet;

import java.util.List;

/**
 * SG SECURITY KEYSTORE (no-op implementation)
 */
public class SGKeyStoreServerImpl implements SGKeyStore{

	private static Logger log = LoggerFactory.getInstance().getLogger(SGKeyStoreServerImpl.class);

	@Override
	public boolean register(SGCertificateSet certSet, String aliasName) throws SGKeyStoreException
	{

		// Nothing is stored, so a later search for the same alias still returns null.
		return false;

	}

	@Override
	public boolean change(SGCertificateSet certSet, String aliasName) throws SGKeyStoreException
	{

		return false;
	}

	@Override
	public SGCertificateSet search(String aliasName) throws SGKeyStoreException
	{
		// Callers get null for any alias and must check for it before using the result.
		return null;
	}

	@Override
	public boolean delete(String aliasName) throws SGKeyStoreException
	{

		return false;
	}

	@Override
	public List getAliasNames()
	{
		// Null rather than an empty list, so iterate only after a null check.
		return null;
	}

}

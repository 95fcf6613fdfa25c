/*
 * Hands out one shared key store, built once at class load as the server implementation.
 */
package com.sg.welleza.api.keystore;

/**
 * SGKeyStore Factory
 */
public class SGKeyStoreFactory {

	private static SGKeyStore instance = new SGKeyStoreServerImpl();

	/**
	 *  SGKeyStore 인스턴스 반환
	 */
	public synchronized static SGKeyStore getInstance()
	{
		return instance;
	}


}

/*
 * Triple-DES engine with an 8-byte block, so CBC and PKCS5 padding by default.
 */
package com.ellazo.security.crypto.engine;

/**
 * The DESede engine.
 */
public class DESedeEngine extends BlockCipher {
	public DESedeEngine() {
		super("DESede", 8);
	}
}

package com.ellazo.security.crypto.engine;

/**
 * The AES engine.
 */
public class AESEngine extends BlockCipher {
	public AESEngine() {
		super("AES", 16);
	}
}

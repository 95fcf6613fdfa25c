package com.ellazo.security.crypto.engine;

/**
 * The DES engine.
 */
public class DESEngine extends BlockCipher {
	public DESEngine() {
		super("DES", 8);
	}
}

package com.ellazo.security.crypto.engine;

/**
 * The RC2 engine.
 */
public class RC2Engine extends BlockCipher {
	public RC2Engine() {
		super("RC2", 8);
	}
}

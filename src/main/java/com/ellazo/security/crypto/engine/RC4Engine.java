package com.ellazo.security.crypto.engine;

/**
 * The ARCFOUR engine (RC4, a stream cipher: no mode or padding).
 */
public class RC4Engine extends BlockCipher {
	public RC4Engine() {
		super("ARCFOUR", 0);
	}
}
